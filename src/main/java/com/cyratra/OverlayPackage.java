/*
 * Registers a single native module, OverlayModule, built on the given React context, and no view
 * managers, so JavaScript gets the overlay calls but no native components.
 */
package com.cyratra;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands OverlayModule to React Native, which reaches native modules only through a package.
 */
public class OverlayPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Builds a new module for each context. React Native then finds it by the name it reports,
        // "OverlayModule".
        return Collections.singletonList(new OverlayModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
