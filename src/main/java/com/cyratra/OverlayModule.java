/*
 * Exposes a React Native native module that lets JavaScript start, resize and stop the floating
 * counter service, and read or set a tutorial flag. Each start or resize call first checks the
 * draw-over-other-apps permission. Without it, start calls open the system settings page for this
 * package and return without starting anything, while resize returns silently. With it, the call
 * builds an explicit Intent for OverlayService with an action string and extras that
 * OverlayService.onStartCommand dispatches on, using startForegroundService from Android O onward
 * and startService below. The tutorial flag lives in a private SharedPreferences file and reads
 * false until markTutorialSeen writes true.
 */
package com.cyratra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OverlayModule extends ReactContextBaseJavaModule {

    /**
     * Both tutorial methods open this same file and key, so renaming either makes a previously
     * stored flag read back as false.
     */
    private static final String PREFS_NAME = "CronometroPrefs";
    private static final String KEY_TUTORIAL_SEEN = "tutorialSeen";

    private final ReactApplicationContext reactContext;

    public OverlayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact name, so changing it breaks every caller on
        // the JS side.
        return "OverlayModule";
    }

    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(reactContext);
    }

    private void openOverlayPermissionScreen() {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + reactContext.getPackageName())
        );

        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; without it
        // startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
    }

    @ReactMethod
    public void startOverlay() {
        if (!hasOverlayPermission()) {
            openOverlayPermissionScreen();
            return;
        }

        Intent intent = new Intent(reactContext, OverlayService.class);
        // The action string must match the constant OverlayService.onStartCommand compares
        // against; it puts the service into stopwatch mode at 00:00, stopped.
        intent.setAction("START_STOPWATCH");

        // From Android O a background-started service must be started as foreground;
        // OverlayService calls startForeground in onCreate to meet that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.startForegroundService(intent);
        } else {
            reactContext.startService(intent);
        }
    }

    @ReactMethod
    public void startTimer(double totalSeconds) {
        if (!hasOverlayPermission()) {
            openOverlayPermissionScreen();
            return;
        }

        Intent intent = new Intent(reactContext, OverlayService.class);
        intent.setAction("START_TIMER");
        // JavaScript numbers arrive as double; the cast truncates toward zero, so 90.9 becomes 90,
        // and the service raises anything below 1 to 1.
        intent.putExtra("totalSeconds", (int) totalSeconds);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.startForegroundService(intent);
        } else {
            reactContext.startService(intent);
        }
    }

    @ReactMethod
    public void stopOverlay() {
        // No action is set: stopService ends the service directly, which runs
        // OverlayService.onDestroy to remove the view and release the alarm.
        Intent intent = new Intent(reactContext, OverlayService.class);
        reactContext.stopService(intent);
    }

    @ReactMethod
    public void setOverlaySize(double width, double height) {
        if (!hasOverlayPermission()) {
            return;
        }

        Intent intent = new Intent(reactContext, OverlayService.class);
        intent.setAction("RESIZE_OVERLAY");
        // Sizes are truncated to whole pixels here; the service clamps them between its initial
        // size and the screen size.
        intent.putExtra("width", (int) width);
        intent.putExtra("height", (int) height);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.startForegroundService(intent);
        } else {
            reactContext.startService(intent);
        }
    }

    @ReactMethod
    public void hasSeenTutorial(Promise promise) {
        try {
            SharedPreferences prefs = reactContext.getSharedPreferences(
                    PREFS_NAME,
                    Context.MODE_PRIVATE
            );

            // Resolves false when the key has never been written.
            promise.resolve(prefs.getBoolean(KEY_TUTORIAL_SEEN, false));
        } catch (Exception e) {
            promise.reject("TUTORIAL_ERROR", e);
        }
    }

    @ReactMethod
    public void markTutorialSeen() {
        SharedPreferences prefs = reactContext.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        // apply writes asynchronously and reports no failure, unlike hasSeenTutorial, which
        // rejects its promise on an exception.
        prefs.edit().putBoolean(KEY_TUTORIAL_SEEN, true).apply();
    }
}
