/*
 * Runs the floating counter as a foreground service: it adds an OverlayView to the window manager
 * and drives it as either a count-up stopwatch or a countdown timer. Intents from the React module
 * arrive in onStartCommand, which switches mode, resizes the window or stops the service, while
 * taps, drags and long presses come back from the view as callbacks. Ticking uses two Runnables
 * posted once per second on a main-looper Handler; each is re-posted by its update method while
 * isRunning is true, and stopCounterCallbacks removes both. When the countdown reaches zero a
 * looping alarm plays until a tap, reset, mode change or exit stops it. Window position and size
 * live in one LayoutParams object that drag, resize and configuration changes all clamp to the
 * screen.
 */
package com.cyratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

public class OverlayService extends Service {

    private static final String CHANNEL_ID = "overlay_service_channel";
    private static final int NOTIFICATION_ID = 1;

    private static final String MODE_STOPWATCH = "STOPWATCH";
    private static final String MODE_TIMER = "TIMER";

    private static final int INITIAL_WIDTH = 200;
    private static final int INITIAL_HEIGHT = 100;

    private WindowManager windowManager;
    private OverlayView overlayView;
    private WindowManager.LayoutParams params;
    private Handler handler;

    private Dialog exitDialog;
    private MediaPlayer mediaPlayer;

    /**
     * Selects which counter tap, start and reset act on; only MODE_TIMER is compared against, so
     * any other value behaves as stopwatch.
     */
    private String mode = MODE_STOPWATCH;

    private int stopwatchSeconds = 0;
    private int timerInitialSeconds = 0;
    /**
     * Counts down from timerInitialSeconds; resetCurrentMode copies timerInitialSeconds back in.
     */
    private int timerRemainingSeconds = 0;

    private boolean isRunning = false;
    /**
     * Set once a countdown reaches zero; while it is true in timer mode a single tap does nothing,
     * so only a double tap or a new START_TIMER brings the timer back.
     */
    private boolean timerFinished = false;

    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Time of the previous counted tap in milliseconds; 0 means none, so the next tap cannot be
     * read as the second half of a double tap.
     */
    private long lastTapTime = 0;

    /**
     * True only while a player created by playAlarmSoundUntilUserStops is looping; handleTap
     * checks it first so the tap that silences the alarm does nothing else.
     */
    private boolean alarmPlaying = false;

    /**
     * Each tick adds one second, then updateStopwatch redraws and posts the next tick, so the
     * chain ends as soon as isRunning is false.
     */
    private final Runnable stopwatchRunnable = new Runnable() {
        @Override
        public void run() {
            stopwatchSeconds++;
            updateStopwatch();
        }
    };

    /**
     * Each tick subtracts one second; updateCountdown then redraws and either posts the next tick
     * or, at zero, stops and sounds the alarm.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            timerRemainingSeconds--;
            updateCountdown();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // The main looper runs ticks and view updates on the UI thread, the same thread that
            // delivers the touch callbacks.
            handler = new Handler(Looper.getMainLooper());
            updateScreenSize();

            overlayView = new OverlayView(this);
            overlayView.setTimeText("00:00");
            overlayView.setRunning(false);

            params = new WindowManager.LayoutParams(
                    INITIAL_WIDTH,
                    INITIAL_HEIGHT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.TOP | Gravity.LEFT;
            // Places the window 20 px from the right edge, for example x = 1080 - 200 - 20 = 860
            // on a 1080 px wide screen; the max keeps x at 0 on a narrower screen.
            params.x = Math.max(0, screenWidth - INITIAL_WIDTH - 20);
            params.y = 80;

            // The view fills its own window, so drag deltas move the window position; the null
            // check makes a drag do nothing once onDestroy has cleared these fields.
            overlayView.setOnDragListener((dx, dy) -> {
                if (params == null || windowManager == null || overlayView == null) {
                    return;
                }

                params.x += (int) dx;
                params.y += (int) dy;

                keepInsideScreen();

                try {
                    windowManager.updateViewLayout(overlayView, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            overlayView.setOnTapListener(() -> handleTap());

            overlayView.setOnLongPressListener(() -> {
                showExitDialog();
            });

            // The channel must exist before startForeground posts a notification on it from
            // Android O on; the whole setup shares one try, so a failure in any step skips the
            // rest, including adding the view.
            createNotificationChannel();
            startForeground(NOTIFICATION_ID, createNotification());
            windowManager.addView(overlayView, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Silences any alarm and cancels both tick chains before switching, so no leftover countdown
     * tick keeps running in stopwatch mode.
     */
    private void setStopwatchMode() {
        stopAlarmSound();
        stopCounterCallbacks();

        mode = MODE_STOPWATCH;
        isRunning = false;
        timerFinished = false;
        stopwatchSeconds = 0;
        lastTapTime = 0;

        if (overlayView != null) {
            overlayView.setRunning(false);
            overlayView.setTimeText("00:00");
        }
    }

    private void setTimerMode(int totalSeconds) {
        stopAlarmSound();
        stopCounterCallbacks();

        mode = MODE_TIMER;
        isRunning = false;
        timerFinished = false;

        // Durations below 1 become 1, so START_TIMER with 0 or a negative value gives a one-second
        // countdown rather than one that is already finished.
        timerInitialSeconds = Math.max(1, totalSeconds);
        timerRemainingSeconds = timerInitialSeconds;
        lastTapTime = 0;

        if (overlayView != null) {
            overlayView.setRunning(false);
            overlayView.setTimeText(formatTimer(timerRemainingSeconds));
        }
    }

    /**
     * Single taps toggle start and pause; a second tap within 300 ms of the last one resets
     * instead. Example: taps at 1000 and 1200 ms: the first starts the counter and stores 1000,
     * the second sees a 200 ms gap, resets to the start value and clears lastTapTime so a third
     * tap starts fresh. The first tap of a pair has already toggled, so a double tap passes
     * through a start or pause before the reset.
     */
    private void handleTap() {
        long now = System.currentTimeMillis();

        // While the alarm sounds a tap only silences it; storing the time here lets a quick second
        // tap count as a double tap and reset the timer.
        if (alarmPlaying) {
            stopAlarmSound();
            timerFinished = true;
            lastTapTime = now;
            return;
        }

        if (now - lastTapTime < 300) {
            resetCurrentMode();
            lastTapTime = 0;
        } else {
            lastTapTime = now;

            // A finished countdown ignores single taps, but the time was already stored, so a
            // follow-up tap within 300 ms still resets.
            if (MODE_TIMER.equals(mode) && timerFinished) {
                return;
            }

            if (isRunning) {
                pauseCurrentMode();
            } else {
                startCurrentMode();
            }
        }
    }

    /**
     * Calling the update method directly redraws the current value at once and starts the tick
     * chain without advancing the count.
     */
    private void startCurrentMode() {
        stopAlarmSound();

        if (MODE_TIMER.equals(mode) && timerFinished) {
            return;
        }

        isRunning = true;

        if (overlayView != null) {
            overlayView.setRunning(true);
        }

        if (MODE_TIMER.equals(mode)) {
            updateCountdown();
        } else {
            updateStopwatch();
        }
    }

    /**
     * Only the tick chains are cancelled; the counts keep their values, so startCurrentMode
     * resumes from the same second.
     */
    private void pauseCurrentMode() {
        isRunning = false;

        if (overlayView != null) {
            overlayView.setRunning(false);
        }

        stopCounterCallbacks();
    }

    /**
     * Unlike setTimerMode, this keeps the mode and the timer's start value, so a reset countdown
     * returns to the last START_TIMER duration.
     */
    private void resetCurrentMode() {
        stopAlarmSound();
        stopCounterCallbacks();

        isRunning = false;
        timerFinished = false;

        if (MODE_TIMER.equals(mode)) {
            timerRemainingSeconds = timerInitialSeconds;

            if (overlayView != null) {
                overlayView.setRunning(false);
                overlayView.setTimeText(formatTimer(timerRemainingSeconds));
            }
        } else {
            stopwatchSeconds = 0;

            if (overlayView != null) {
                overlayView.setRunning(false);
                overlayView.setTimeText("00:00");
            }
        }
    }

    /**
     * Removing any queued tick first keeps at most one pending tick, so calls from both start and
     * tick cannot make the counter run at double speed.
     */
    private void updateStopwatch() {
        if (handler != null) {
            handler.removeCallbacks(stopwatchRunnable);
        }

        if (!isRunning || overlayView == null || handler == null) {
            return;
        }

        String time = String.format(
                "%02d:%02d",
                stopwatchSeconds / 60,
                stopwatchSeconds % 60
        );

        overlayView.setTimeText(time);
        // Only the tick increments, so starting from 0 shows 00:00 immediately and 00:01 a second
        // later, and resuming shows the paused value again. Minutes are not capped: 6000 s shows
        // 100:00.
        handler.postDelayed(stopwatchRunnable, 1000);
    }

    private void updateCountdown() {
        if (handler != null) {
            handler.removeCallbacks(countdownRunnable);
        }

        if (!isRunning || overlayView == null || handler == null) {
            return;
        }

        overlayView.setTimeText(formatTimer(timerRemainingSeconds));

        // The zero check comes after drawing, so 00:00:00 shows before the alarm starts; no tick
        // is posted, so the count stops at zero.
        if (timerRemainingSeconds <= 0) {
            isRunning = false;
            timerFinished = true;
            overlayView.setRunning(false);
            playAlarmSoundUntilUserStops();
            return;
        }

        handler.postDelayed(countdownRunnable, 1000);
    }

    private String formatTimer(int totalSeconds) {
        // Negative input prints as 00:00:00. Example: 3725 s gives 3725 / 3600 = 1 hour, 125 / 60
        // = 2 minutes and 3725 % 60 = 5 seconds, shown as 01:02:05; hours are not capped, so
        // 360000 s shows 100:00:00.
        int safeSeconds = Math.max(0, totalSeconds);
        int hours = safeSeconds / 3600;
        int minutes = (safeSeconds % 3600) / 60;
        int seconds = safeSeconds % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    private void stopCounterCallbacks() {
        if (handler != null) {
            handler.removeCallbacks(stopwatchRunnable);
            handler.removeCallbacks(countdownRunnable);
        }
    }

    /**
     * Any earlier player is released first so only one alarm loops; if MediaPlayer.create returns
     * null, alarmPlaying stays false and the finished timer is silent.
     */
    private void playAlarmSoundUntilUserStops() {
        try {
            stopAlarmSound();

            mediaPlayer = MediaPlayer.create(this, R.raw.alarm_suave_repetitivo);

            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
                alarmPlaying = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            alarmPlaying = false;
        }
    }

    /**
     * The flag is cleared before the release attempt, and the reference is dropped even if stop or
     * release throws, so later calls never reuse a failed player.
     */
    private void stopAlarmSound() {
        alarmPlaying = false;

        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer = null;
        }
    }

    /**
     * Returning while a dialog is showing keeps repeated long presses from stacking dialogs.
     */
    private void showExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this,
                android.R.style.Theme_Material_Dialog_Alert
        );

        String message = MODE_TIMER.equals(mode)
                ? "Deseja sair da contagem regressiva?"
                : "Deseja sair do cron\u00f4metro flutuante?";

        builder.setTitle("Sair?")
                .setMessage(message)
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Sair", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stopAlarmSound();
                        // stopSelf leads to onDestroy, which removes the overlay view and clears
                        // the fields.
                        stopSelf();
                    }
                }).setCancelable(false);

        exitDialog = builder.create();

        // A service has no activity window, so the dialog window is given an overlay type to
        // appear on screen; TYPE_APPLICATION_OVERLAY does not exist below Android O, hence
        // TYPE_PHONE there.
        Window window = exitDialog.getWindow();
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_PHONE);
            }
        }

        // Clearing the field on dismiss lets the next long press build a new dialog.
        exitDialog.setOnDismissListener(dialog -> {
            exitDialog = null;
        });

        exitDialog.show();
    }

    /**
     * Keeps the window centred while resizing. Example: at x 860 with width 200 the centre is 960,
     * so resizing to width 300 gives x = 960 - 150 = 810, which keepInsideScreen then clamps.
     * Width and height are raised to at least 200 and 100 and lowered to at most the screen size.
     */
    public void applyResize(int newWidth, int newHeight) {
        if (params == null || windowManager == null || overlayView == null) {
            return;
        }

        updateScreenSize();

        newWidth = Math.max(INITIAL_WIDTH, newWidth);
        newHeight = Math.max(INITIAL_HEIGHT, newHeight);

        newWidth = Math.min(newWidth, screenWidth);
        newHeight = Math.min(newHeight, screenHeight);

        int centerX = params.x + params.width / 2;
        int centerY = params.y + params.height / 2;

        params.width = newWidth;
        params.height = newHeight;
        params.x = centerX - newWidth / 2;
        params.y = centerY - newHeight / 2;

        keepInsideScreen();

        try {
            windowManager.updateViewLayout(overlayView, params);
            overlayView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The screen size is re-read first so the clamp uses the current orientation; width and height
     * are capped before the limits are computed, so maxX and maxY are not negative and x and y
     * land between 0 and them.
     */
    private void keepInsideScreen() {
        updateScreenSize();

        if (params == null) {
            return;
        }

        if (params.width > screenWidth) {
            params.width = screenWidth;
        }

        if (params.height > screenHeight) {
            params.height = screenHeight;
        }

        int maxX = screenWidth - params.width;
        int maxY = screenHeight - params.height;

        params.x = Math.max(0, Math.min(params.x, maxX));
        params.y = Math.max(0, Math.min(params.y, maxY));
    }

    private void updateScreenSize() {
        if (windowManager == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (windowManager == null || overlayView == null || params == null) {
            return;
        }

        updateScreenSize();
        keepInsideScreen();

        try {
            windowManager.updateViewLayout(overlayView, params);
            overlayView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service receives a null intent when the system recreates it; nothing is
        // changed, so the overlay keeps the stopwatch defaults from onCreate.
        if (intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();

        // Only this branch returns START_NOT_STICKY, so the system does not recreate a service
        // stopped this way.
        if ("STOP_OVERLAY".equals(action)) {
            stopAlarmSound();
            stopSelf();
            return START_NOT_STICKY;
        }

        if ("START_STOPWATCH".equals(action)) {
            setStopwatchMode();
            return START_STICKY;
        }

        if ("START_TIMER".equals(action)) {
            // 30 is used only when the intent lacks the extra.
            int totalSeconds = intent.getIntExtra("totalSeconds", 30);
            setTimerMode(totalSeconds);
            return START_STICKY;
        }

        if ("RESIZE_OVERLAY".equals(action)) {
            int width = intent.getIntExtra("width", INITIAL_WIDTH);
            int height = intent.getIntExtra("height", INITIAL_HEIGHT);
            // Resize changes no mode and falls through to START_STICKY, so a running counter keeps
            // ticking.
            applyResize(width, height);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ticks and the alarm stop before the view is removed; the fields are then nulled, which
        // turns the null checks in the drag, resize and update paths into no-ops.
        stopCounterCallbacks();
        stopAlarmSound();

        if (overlayView != null && windowManager != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }

        exitDialog = null;
        overlayView = null;
        windowManager = null;
        params = null;
        handler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Contador Flutuante")
                .setContentText("Contador em execução")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true);
    }

    private Notification createNotification() {
        return getNotificationBuilder().build();
    }

    /**
     * Notification channels exist from Android O on; IMPORTANCE_LOW shows the ongoing notification
     * without sound.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Overlay Service",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager =
                    getSystemService(NotificationManager.class);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
