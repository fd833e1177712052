/*
 * Draws the text twice on each pass, first as a 2-pixel black stroke with round joins and then as
 * a normal fill in the view's own colour on top, which gives outlined glyphs. The paint's style,
 * join and stroke width are put back afterwards.
 */
package app.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

// TextView that draws a black outline around its glyphs.
public final class OutlinedTextView extends TextView {
    public OutlinedTextView(Context ctx) {
        super(ctx);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        Paint.Style savedStyle = paint.getStyle();
        Paint.Join savedJoin = paint.getStrokeJoin();
        float savedWidth = paint.getStrokeWidth();
        // The colour is saved before it is overwritten with black, so the fill pass can draw in
        // it.
        int savedColor = getCurrentTextColor();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2f);
        setTextColor(Color.BLACK);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        setTextColor(savedColor);
        super.onDraw(canvas);

        // Restores the TextView's own paint, so later measuring and drawing see the original
        // settings.
        paint.setStyle(savedStyle);
        paint.setStrokeJoin(savedJoin);
        paint.setStrokeWidth(savedWidth);
    }
}
