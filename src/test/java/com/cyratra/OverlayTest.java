/*
 * Checks the overlay feature through the same paths the app uses: the package and module as React
 * Native calls them, the service started from the module's intents through a Robolectric
 * ServiceController, and the floating view through synthetic touches, looper time and canvas
 * output. Before each test, setUp grants the overlay permission, registers the alarm tone's media
 * info and records each player created. The helpers share the controller and view fields that
 * startService() sets, so a module call that starts the service must come first. The default
 * screen is 320x470 pixels, as the resize and drag clamps show.
 */
package com.cyratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private Application app;
    private OverlayModule module;
    private ServiceController<OverlayService> controller;
    private OverlayView view;
    /**
     * Every MediaPlayer created during a test, in order; the alarm tests expect exactly one.
     */
    private final List<MediaPlayer> alarms = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // ShadowMediaPlayer needs media info for the exact data source the app sets: here 500 ms
        // long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.cyratra/" + R.raw.alarm_suave_repetitivo),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarms.add(player));
        // Takes the package's first module; the package test checks that there is only one.
        module = (OverlayModule) modules().get(0);
    }

    private List<NativeModule> modules() {
        return new OverlayPackage().createNativeModules(new ReactApplicationContext(app));
    }

    /** Starts the service from the intent that the module sent, as Android does. */
    private OverlayService startService() {
        // Calling create() and then startCommand(0, 1) mirrors Android calling onCreate and then
        // onStartCommand with start id 1.
        controller = Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The first view in the window manager is the overlay, which the draw and touch helpers
        // use.
        view = (OverlayView) windowViews().get(0);
        return controller.get();
    }

    /** Delivers the next intent that the module sent to the running service. */
    private void deliver() {
        // Start id 2 marks a later command to the same service, as a second startService would.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private List<View> windowViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    private void assertWindow(int width, int height, int x, int y) {
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) view.getLayoutParams();
        // Compares the four values as one list, so a failure shows them all together.
        assertEquals(List.of(width, height, x, y), List.of(window.width, window.height, window.x, window.y));
    }

    private String shown() {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Uses only the most recent drawText of this draw pass.
        return drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text;
    }

    private void touch(int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
    }

    /** Two single taps need real time between them: the service times taps by the wall clock. */
    private void tapLater() throws InterruptedException {
        // Taps 350 ms apart are expected to count as two single taps, while tap() straight after
        // tapLater() forms a double tap.
        Thread.sleep(350);
        tap();
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void longPress() {
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        // 700 ms of looper time with no UP is enough for the exit dialog to appear.
        advance(700);
    }

    @Test
    public void packageHandsReactNativeTheOverlayModule() {
        assertEquals(1, modules().size());
        assertEquals("OverlayModule", modules().get(0).getName());
        assertTrue(new OverlayPackage().createViewManagers(new ReactApplicationContext(app)).isEmpty());
    }

    @Test
    public void startOverlayRunsInForegroundWithStoppedStopwatchNearTopRight() {
        module.startOverlay();
        OverlayService service = startService();

        // The service must run in the foreground with this notification on this channel.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Contador Flutuante", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Contador em execução", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("overlay_service_channel", notification.getChannelId());
        // 320 - 220 puts the 200-pixel window's right edge 20 pixels inside the 320-pixel screen.
        assertWindow(200, 100, 320 - 220, 80);
        assertEquals("00:00", shown());
        // Two seconds pass with no tap and the stopwatch still reads zero, because it waits for a
        // tap.
        advance(2000);
        assertEquals("00:00", shown());
    }

    @Test
    public void withoutPermissionStartsOpenSettingsAndResizeIsIgnored() {
        ShadowSettings.setCanDrawOverlays(false);

        module.startOverlay();
        module.startTimer(10);
        module.setOverlaySize(300, 300);

        // Two settings screens open, one each from startOverlay and startTimer; setOverlaySize
        // opens nothing, and no service starts.
        for (int i = 0; i < 2; i++) {
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
            assertEquals("package:com.cyratra", settings.getDataString());
            assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startTimerShowsWholeSecondsWithOneSecondFloorAndThirtySecondDefault() {
        // 90.9 drops to 90 whole seconds, shown as 00:01:30, and 0.5 is raised to the one-second
        // floor.
        module.startTimer(90.9);
        startService();
        assertEquals("00:01:30", shown());

        module.startTimer(0.5);
        deliver();
        assertEquals("00:00:01", shown());

        // A bare START_TIMER intent with no extras falls back to 30 seconds.
        controller.withIntent(new Intent("START_TIMER")).startCommand(0, 3);
        assertEquals("00:00:30", shown());
    }

    @Test
    public void stopOverlayRemovesWindowReleasesAlarmAndDismissesDialog() {
        module.startTimer(1);
        startService();
        // A tap plus one second runs out the 1-second countdown, so the alarm player exists before
        // the stop.
        tap();
        advance(1000);
        longPress();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Robolectric only records the stop request; destroy() runs onDestroy, where the window,
        // the player and the dialog must all go.
        module.stopOverlay();
        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();

        assertTrue(windowViews().isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarms.get(0)).getState());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void stopOverlayActionStopsAndNullRestartKeepsStopwatch() {
        module.startOverlay();
        OverlayService service = startService();

        // Android passes a null intent when it restarts a sticky service; the service must keep
        // its state and not stop itself.
        assertEquals(OverlayService.START_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals("00:00", shown());
        assertFalse(shadowOf(service).isStoppedBySelf());

        assertEquals(OverlayService.START_NOT_STICKY, service.onStartCommand(new Intent("STOP_OVERLAY"), 0, 3));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void setOverlaySizeClampsEachSideAndKeepsCentreInsideScreen() {
        module.startOverlay();
        startService();

        // The resize keeps the default window's centre, 200,130, so x is 200 - 110 and y is 130 -
        // 100.
        module.setOverlaySize(220, 200);
        deliver();
        assertWindow(220, 200, 200 - 110, 130 - 100);

        // Sizes below 200x100 are raised to it, which puts the window back at 100,80 around the
        // same centre.
        module.setOverlaySize(50, 50);
        deliver();
        assertWindow(200, 100, 100, 80);

        // 1000 is cut to the 320x470 screen; the centred position, 200 - 160 and 130 - 235, falls
        // off-screen and is pulled in to 0,0.
        module.setOverlaySize(1000, 1000);
        deliver();
        assertWindow(320, 470, 0, 0);
    }

    @Test
    public void tutorialIsSeenOnlyAfterMarkTutorialSeen() {
        List<Object> resolved = new ArrayList<>();
        // Records the first argument of any call on the proxy, so both resolve values land in call
        // order.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[] {Promise.class}, (proxy, method, args) -> resolved.add(args[0]));

        module.hasSeenTutorial(promise);
        module.markTutorialSeen();
        module.hasSeenTutorial(promise);

        assertEquals(List.of(false, true), resolved);
        // The flag is kept in the CronometroPrefs shared preferences under tutorialSeen.
        assertTrue(app.getSharedPreferences("CronometroPrefs", 0).getBoolean("tutorialSeen", false));
    }

    @Test
    public void stopwatchTapStartsTapPausesDoubleTapResets() throws InterruptedException {
        module.startOverlay();
        startService();

        // The first tap starts from 00:00, and looper time alone then moves it on one second at a
        // time.
        tap();
        assertEquals("00:00", shown());
        advance(1000);
        assertEquals("00:01", shown());
        advance(1000);
        assertEquals("00:02", shown());

        // A single tap pauses the stopwatch, so three more seconds leave 00:02, and a further
        // single tap still shows 00:02.
        tapLater();
        advance(3000);
        assertEquals("00:02", shown());
        tapLater();
        assertEquals("00:02", shown());

        // tap() straight after tapLater() lands as a double tap, which resets to 00:00 and leaves
        // the stopwatch stopped.
        tapLater();
        tap();
        assertEquals("00:00", shown());
        advance(2000);
        assertEquals("00:00", shown());
    }

    @Test
    public void countdownRingsLoopingAtZeroThenOnlyDoubleTapRestarts() throws Exception {
        module.startTimer(2);
        startService();

        tap();
        assertEquals("00:00:02", shown());
        advance(1000);
        assertEquals("00:00:01", shown());
        // No player exists before zero; the tone is expected only when the countdown ends.
        assertTrue(alarms.isEmpty());
        // Two single taps pause and then resume, so the remaining second is kept.
        tapLater();
        tapLater();
        assertEquals("00:00:01", shown());
        advance(1000);
        assertEquals("00:00:00", shown());
        // At zero the tone is playing and looping until a tap.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(alarms.get(0)).getState());
        assertTrue(alarms.get(0).isLooping());

        // One tap at zero releases the player.
        tapLater();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarms.get(0)).getState());

        // A further single tap neither restarts the countdown nor creates a second player.
        tapLater();
        advance(2000);
        assertEquals("00:00:00", shown());
        assertEquals(1, alarms.size());

        // Only a double tap brings back the original 2 seconds.
        tapLater();
        tap();
        assertEquals("00:00:02", shown());
    }

    @Test
    public void alarmToneOpensByItsRId() throws Exception {
        // setUp builds the tone URI with this package name written in, so the two must match.
        assertEquals("com.cyratra", app.getPackageName());
        try (AssetFileDescriptor tone = app.getResources().openRawResourceFd(R.raw.alarm_suave_repetitivo)) {
            assertTrue(tone.getLength() > 0);
        }
    }

    @Test
    public void longPressAsksToExitWithModeMessage() {
        module.startOverlay();
        OverlayService service = startService();

        // Shows the stopwatch-mode message; the negative button must close the dialog without
        // stopping the service.
        longPress();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sair?", shadowOf(dialog).getTitle().toString());
        assertEquals("Deseja sair do cronômetro flutuante?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        advance(0);
        assertFalse(dialog.isShowing());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Ends the held press before the next long press.
        touch(MotionEvent.ACTION_UP, 50, 50);

        // In countdown mode the message changes, and the positive button stops the service.
        module.startTimer(5);
        deliver();
        longPress();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja sair da contagem regressiva?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dragMovesWindowInsideScreenWithoutTapButWobbleStillTaps() {
        module.startOverlay();
        OverlayService service = startService();

        // The window starts at 100,80. The expected 90,100 is that start moved by the step from
        // 66,50 to 56,70 (-10, +20), so the drag is measured from the first move, not from the
        // down point.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 66, 50);
        touch(MotionEvent.ACTION_MOVE, 56, 70);
        assertWindow(200, 100, 90, 100);
        // A far move is clamped to 320 - 200 and 470 - 100; holding for a second while dragged
        // shows no dialog, and the release counts as no tap.
        touch(MotionEvent.ACTION_MOVE, 1000, 1000);
        advance(1000);
        touch(MotionEvent.ACTION_UP, 1000, 1000);
        assertWindow(200, 100, 120, 370);
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
        advance(1000);
        assertEquals("00:00", shown());

        // Landscape makes the screen 470x320, so y is pulled up to 320 - 100 while x 120 still
        // fits.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertWindow(200, 100, 120, 220);

        // A 15-pixel step on each axis still counts as a tap and starts the stopwatch.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 65, 35);
        touch(MotionEvent.ACTION_UP, 65, 35);
        advance(1000);
        assertEquals("00:01", shown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsLightBoxWithRedTextWhenStoppedAndDarkBlueWithWhiteWhenRunning() {
        module.startOverlay();
        startService();

        assertBox(0xFFF0F0F0, 0xFFFF0000);
        tap();
        assertBox(0xFF001F4D, 0xFFFFFFFF);
    }

    private void assertBox(int background, int text) {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The corner pixel stays transparent, while a pixel 2 down from the top middle already has
        // the box colour.
        assertEquals(0, bitmap.getPixel(0, 0));
        assertEquals(background, bitmap.getPixel(100, 2));
        // More than 100 pixels of the exact text colour shows the time was drawn, not a stray
        // pixel.
        int textPixels = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                if (bitmap.getPixel(x, y) == text) {
                    textPixels++;
                    // Shrunk to fit: the text keeps clear of the box's edges.
                    assertTrue(x > 5 && x < 194 && y > 4 && y < 95);
                }
            }
        }
        assertTrue(textPixels > 100);
    }
}
