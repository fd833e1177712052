/*
 * Replaces a run of text with the same text drawn in badgeColor, optionally followed by a small
 * glyph at 46% of the text size. getSize reserves exactly the width that draw uses, so the layout
 * leaves room for the overhanging glyph.
 */
package app.input;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class CountBadgeSpan extends ReplacementSpan {
    public final int badgeColor;
    public final boolean showBadge;

    public CountBadgeSpan(int badgeColor, boolean showBadge) {
        this.badgeColor = badgeColor;
        this.showBadge = showBadge;
    }

    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        int color = paint.getColor();
        paint.setColor(this.badgeColor);
        canvas.drawText(text, start, end, x, y, paint);
        // The passed-in paint belongs to the caller, so its color is put back; the badge is drawn
        // with a copy instead.
        paint.setColor(color);
        if (!this.showBadge) {
            return;
        }
        Paint paint2 = new Paint(paint);
        paint2.setTextSize(paint.getTextSize() * 0.46f);
        paint2.setColor(-11742085);
        // Small badge glyph slightly overlapping the top-right corner of the text.
        canvas.drawText("\uf058",
                (x + paint.measureText(text, start, end)) - (paint2.measureText("\uf058") * 0.35f),
                (paint.ascent() + y) - paint2.ascent(), paint2);
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        float width = paint.measureText(text, start, end);
        if (this.showBadge) {
            Paint paint2 = new Paint(paint);
            paint2.setTextSize(paint.getTextSize() * 0.46f);
            paint2.setColor(-11742085);
            // The glyph starts 35% of its width left of the text end, so 65% extends past it; for
            // example, text of 100 px and a glyph of 20 px gives a size of 113.
            width += paint2.measureText("\uf058") * 0.65f;
        }
        return Math.round(width);
    }
}
