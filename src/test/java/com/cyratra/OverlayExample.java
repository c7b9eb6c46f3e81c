/*
 * Runs one scripted session from start to end. It first fakes the overlay permission and the alarm
 * tone's media, then finds the module by name, and follows each module call with deliver() so the
 * service receives its intent. Touches and looper time then drive the window. The service
 * controller and the window are shared fields that the first deliver() sets and later calls reuse,
 * so startTimer or startOverlay must come before any touch. Output goes to standard out, and
 * nothing is asserted.
 */
package com.cyratra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * Plays the JavaScript side, which can't run here: it calls OverlayModule as React Native would,
 * lets Robolectric start OverlayService from the module's intents, touches the floating window and
 * prints what happens. Run with: mvn test -Dtest=OverlayExample
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayExample {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<OverlayService> service;
    private OverlayView window;
    /**
     * Stays null until the create listener sees a player, which the tests expect only when a
     * countdown reaches zero.
     */
    private MediaPlayer alarm;

    @Test
    public void run() {
        // The person grants "display over other apps" in Settings.
        ShadowSettings.setCanDrawOverlays(true);
        // The alarm's sound device: media info for the alarm's data source, as a device has it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm_suave_repetitivo),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // Keeps the player that gets created so its playing, looping and release state can be
        // printed later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarm = player);

        OverlayModule overlay = null;
        // Finds the module by the name React Native uses, the way the JavaScript side reaches it.
        for (NativeModule module : new OverlayPackage().createNativeModules(new ReactApplicationContext(app))) {
            if ("OverlayModule".equals(module.getName())) {
                overlay = (OverlayModule) module;
            }
        }
        // Stands in for the JavaScript promise: every call on it, resolve or reject, prints the
        // method name and its first argument.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    System.out.println("hasSeenTutorial -> " + method.getName() + " " + args[0]);
                    return null;
                });

        // Expected to print resolve false, then resolve true once markTutorialSeen has stored the
        // flag.
        overlay.hasSeenTutorial(promise);
        overlay.markTutorialSeen();
        overlay.hasSeenTutorial(promise);

        // The first deliver() builds the service from this intent, so the window field is set only
        // after it.
        overlay.startTimer(3);
        deliver();
        overlay.setOverlaySize(260, 120);
        deliver();
        // The resize keeps the default window's centre, 200,130, taken from 200x100 at 100,80, so
        // this should print 260x120 at 70,70.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        System.out.println("window " + params.width + "x" + params.height + " at " + params.x + "," + params.y);

        tap();
        // Prints before each one-second step, so the four lines read 00:00:03 down to 00:00:00,
        // and the alarm starts once zero is reached.
        for (int second = 0; second <= 3; second++) {
            System.out.println("countdown " + shown());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("alarm playing " + alarm.isPlaying() + ", looping " + alarm.isLooping());
        // A single tap while the alarm rings releases the player, which prints as END.
        tap();
        System.out.println("tap: alarm silenced, player " + shadowOf(alarm).getState());

        // Switches the running service to stopwatch mode; this deliver() hands the intent over
        // instead of creating a service.
        overlay.startOverlay();
        deliver();
        tap();
        for (int second = 0; second <= 3; second++) {
            System.out.println("stopwatch " + shown());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        // Holding down for 700 ms of looper time brings up the exit dialog; the negative button
        // keeps the overlay, and the later UP ends the press.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("long press: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();

        overlay.stopOverlay();
        // Robolectric only records the stop request, so the example destroys the service itself,
        // which is expected to leave no windows.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        System.out.println("service stopped, windows left: " + windowManager.getViews().size());
    }

    /** Android starts the service from the module's intent, or hands the intent to it. */
    private void deliver() {
        if (service == null) {
            // Reads the window straight after create(), before any start command reaches the
            // service.
            service = Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService()).create();
            ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
            window = (OverlayView) windowManager.getViews().get(0);
        } else {
            service.withIntent(shadowOf(app).getNextStartedService());
        }
        // Uses start id 1 on every call; flags 0 means a normal start, not a redelivery.
        service.startCommand(0, 1);
    }

    private void tap() {
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /**
     * Draws the view onto a recording canvas and returns the most recent text it drew, which is
     * the time shown.
     */
    private String shown() {
        Canvas canvas = new Canvas();
        window.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        return drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text;
    }
}
