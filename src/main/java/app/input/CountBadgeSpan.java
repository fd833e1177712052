package app.input;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Draws its text in a fixed colour and can add a badge glyph at 46% of the text size.
 */
public final class CountBadgeSpan extends ReplacementSpan {
    public final int badgeColor;
    public final boolean showBadge;

    public CountBadgeSpan(int i, boolean z) {
        this.badgeColor = i;
        this.showBadge = z;
    }

    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence charSequence, int i, int i2, float f, int i3, int i4, int i5, Paint paint) {
        // The paint is shared with the rest of the line, so its colour is restored after drawing.
        int color = paint.getColor();
        paint.setColor(this.badgeColor);
        canvas.drawText(charSequence, i, i2, f, i4, paint);
        paint.setColor(color);
        if (!this.showBadge) {
            return;
        }
        // The badge uses a copy so its size and colour never leak into the shared paint.
        Paint paint2 = new Paint(paint);
        paint2.setTextSize(paint.getTextSize() * 0.46f);
        paint2.setColor(-11742085);
        // Small badge glyph slightly overlapping the top-right corner of the text.
        canvas.drawText("\uf058", (f + paint.measureText(charSequence, i, i2)) - (paint2.measureText("\uf058") * 0.35f), (paint.ascent() + i4) - paint2.ascent(), paint2);
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence charSequence, int i, int i2, Paint.FontMetricsInt fontMetricsInt) {
        float width = paint.measureText(charSequence, i, i2);
        if (this.showBadge) {
            Paint paint2 = new Paint(paint);
            paint2.setTextSize(paint.getTextSize() * 0.46f);
            paint2.setColor(-11742085);
            // Only 65% of the badge width is reserved, because the other 35% overlaps the text in
            // draw().
            width += paint2.measureText("\uf058") * 0.65f;
        }
        return Math.round(width);
    }
}
