/*
 * Draws a rounded progress bar with a centered label below it and eases the drawn progress toward
 * a target that only grows. setProgress clamps and raises the target and schedules a frame. onDraw
 * then moves progress by a frame-rate-independent share of the remaining gap and keeps scheduling
 * frames until the bar settles.
 */
package app.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Live download progress rendering performed with bounded frame intervals. */
public final class ProgressView extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public String text = "";
    public float progress;
    public float targetProgress;
    /**
     * Zero means no easing is under way, so the first animated frame only records a timestamp.
     */
    public long lastFrameNanos;

    public ProgressView(final Context context) {
        super(context);
        final float d = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0xFF202A3A);
        fillPaint.setColor(0xFF168BFF);
        textPaint.setColor(0xFFB7C2D8);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16f*d);
        textPaint.setTypeface(DeviceUtils.getRegularTypeface(context));
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setText(final String value) {
        // Null becomes an empty label so onDraw always has a string to draw.
        text = value == null ? "" : value;
        invalidate();
    }

    public void setProgress(final float value, final String label) {
        // Never allow the progress to move backwards.
        targetProgress = Math.max(targetProgress, Math.max(0f, Math.min(1f, value)));
        text = label == null ? "" : label;
        postInvalidateOnAnimation();
    }

    @Override public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float d = getResources().getDisplayMetrics().density;
        final float barHeight = 12f*d;
        final float radius = barHeight/2f;
        final float top = 8f*d;
        bounds.set(0f, top, getWidth(), top + barHeight);
        canvas.drawRoundRect(bounds, radius, radius, trackPaint);

        final float remaining = targetProgress - progress;
        // Within 0.0005 the bar snaps to the target and stops scheduling frames, which ends the
        // animation loop.
        if (Math.abs(remaining) < 0.0005f) {
            progress = targetProgress;
            lastFrameNanos = 0L;
        } else {
            final long now = System.nanoTime();
            if (lastFrameNanos == 0L) {
                lastFrameNanos = now;
            } else {
                // Gaps are capped at 50 ms so a stalled frame cannot jump far; catchUp is 1 -
                // 0.5^(ms/55), about 0.47 at the cap, which shrinks a 0.4 gap by about 0.19 in one
                // frame.
                final float elapsedMilliseconds = Math.min(50f, (now - lastFrameNanos)/1_000_000f);
                lastFrameNanos = now;
                // Halves the remaining distance every 55 ms, independent of frame rate.
                final float catchUp = (float) (1d - Math.pow(0.5d, elapsedMilliseconds/55f));
                progress += remaining*catchUp;
            }
            postInvalidateOnAnimation();
        }

        if (progress > 0f) {
            bounds.set(0f, top, getWidth()*progress, top + barHeight);
            canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        }
        final Paint.FontMetrics metrics = textPaint.getFontMetrics();
        final float baseline = 57f*d - (metrics.ascent + metrics.descent)/2f;
        canvas.drawText(text, getWidth()/2f, baseline, textPaint);
    }
}
