/*
 * Draws the counter as a rounded rectangle with centred time text and turns raw touches into three
 * gestures for the service: drag, tap and long press. The service sets the text and running state,
 * each setter invalidates, and onDraw picks colours by state and shrinks the font until the text
 * fits. A touch sequence begins at ACTION_DOWN, which records the point and schedules a long-press
 * check. Moving past the threshold switches to dragging and cancels that check, and ACTION_UP
 * reports a tap only if neither a drag nor a long press happened.
 */
package com.cyratra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

public class OverlayView extends View {

    public interface OnDragListener {
        void onDrag(float dx, float dy);
    }

    public interface OnTapListener {
        void onTap();
    }

    public interface OnLongPressListener {
        void onLongPress();
    }

    /**
     * Pixels of movement from the down point, on either axis, before a touch counts as a drag;
     * smaller jitter still ends as a tap.
     */
    private static final int DRAG_THRESHOLD = 15;
    /**
     * Milliseconds a still touch must be held before the long-press listener fires.
     */
    private static final long LONG_PRESS_DURATION = 700;

    private Paint backgroundPaint;
    private Paint textPaint;

    private String timeText = "00:00";
    private boolean isRunning = false;

    private float downX = 0;
    private float downY = 0;
    private float lastX = 0;
    private float lastY = 0;

    private boolean isDragging = false;
    private boolean longPressTriggered = false;

    private OnDragListener dragListener;
    private OnTapListener tapListener;
    private OnLongPressListener longPressListener;

    private Handler longPressHandler;
    private Runnable longPressRunnable;

    public OverlayView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setClickable(true);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);

        longPressHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int bgColor;
        int textColor;

        // Colours switch with the running state, so start and pause are visible without reading
        // the digits.
        if (isRunning) {
            bgColor = 0xFF001F4D;
            textColor = 0xFFFFFFFF;
        } else {
            bgColor = 0xFFF0F0F0;
            textColor = 0xFFFF0000;
        }

        backgroundPaint.setColor(bgColor);
        textPaint.setColor(textColor);

        float radius = 20;
        canvas.drawRoundRect(
                0,
                0,
                getWidth(),
                getHeight(),
                radius,
                radius,
                backgroundPaint
        );

        // The size is recomputed on every draw because both the text and the window size can
        // change between draws.
        adjustTextSizeToFit();

        Paint.FontMetrics metrics = textPaint.getFontMetrics();

        float textX = getWidth() / 2f;
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // down until the glyphs' vertical middle sits at the view's centre. Example: ascent -40
        // and descent 10 in a 100 px view give 50 + 15 = 65.
        float textY = (getHeight() / 2f) - ((metrics.ascent + metrics.descent) / 2f);

        canvas.drawText(timeText, textX, textY, textPaint);
    }

    /**
     * Starts at the full view height and steps down 1 px at a time until the text bounds fit
     * within 94% of the width and 82% of the height. Example: a 100 px high view tries 100, 99, 98
     * and so on; if nothing fits above 8, the paint is left at 9, the last size tried.
     */
    private void adjustTextSizeToFit() {
        // Before layout the view has no size, so the paint keeps whatever size it had.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        float maxTextWidth = getWidth() * 0.94f;
        float maxTextHeight = getHeight() * 0.82f;

        float textSize = getHeight();

        Rect bounds = new Rect();

        while (textSize > 8) {
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(timeText, 0, timeText.length(), bounds);

            if (bounds.width() <= maxTextWidth && bounds.height() <= maxTextHeight) {
                return;
            }

            textSize -= 1;
        }
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
        invalidate();
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
        invalidate();
    }

    public void setOnDragListener(OnDragListener listener) {
        this.dragListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        this.tapListener = listener;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        this.longPressListener = listener;
    }

    /**
     * Any earlier check is cancelled first so only one runnable is pending per touch.
     */
    private void scheduleLongPressCheck() {
        cancelLongPressCheck();

        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // Rechecked when it fires, so a press that became a drag or already fired does
                // nothing.
                if (isDragging || longPressTriggered) {
                    return;
                }

                longPressTriggered = true;

                if (longPressListener != null) {
                    longPressListener.onLongPress();
                }
            }
        };

        longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_DURATION);
    }

    private void cancelLongPressCheck() {
        if (longPressHandler != null && longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
        }

        longPressRunnable = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the window itself moves during a drag;
                // view-relative coordinates would shift with it.
                downX = event.getRawX();
                downY = event.getRawY();
                lastX = downX;
                lastY = downY;
                isDragging = false;
                longPressTriggered = false;
                scheduleLongPressCheck();
                return true;

            case MotionEvent.ACTION_MOVE:
                float currentX = event.getRawX();
                float currentY = event.getRawY();

                float totalDx = currentX - downX;
                float totalDy = currentY - downY;

                if (!isDragging) {
                    // Once the threshold is crossed the last point is reset to here, so the first
                    // reported delta is zero and the window does not jump by the threshold
                    // distance.
                    if (Math.abs(totalDx) > DRAG_THRESHOLD || Math.abs(totalDy) > DRAG_THRESHOLD) {
                        isDragging = true;
                        cancelLongPressCheck();

                        lastX = currentX;
                        lastY = currentY;
                    }
                }

                if (isDragging) {
                    // Deltas are measured from the previous move event, not from the down point,
                    // because the listener adds each one to the window position.
                    float dx = currentX - lastX;
                    float dy = currentY - lastY;

                    lastX = currentX;
                    lastY = currentY;

                    if (dragListener != null) {
                        dragListener.onDrag(dx, dy);
                    }
                }

                return true;

            case MotionEvent.ACTION_UP:
                cancelLongPressCheck();

                // A press that already fired the long press does not also count as a tap when
                // released.
                if (!isDragging && !longPressTriggered) {
                    if (tapListener != null) {
                        tapListener.onTap();
                    }
                }

                isDragging = false;
                longPressTriggered = false;

                return true;

            case MotionEvent.ACTION_CANCEL:
                cancelLongPressCheck();
                isDragging = false;
                longPressTriggered = false;
                return true;
        }

        // Returning true for every action keeps the view receiving the rest of each touch
        // sequence.
        return true;
    }
}
