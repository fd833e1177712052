/*
 * Holds a primary and a secondary TextView together as one pair, set once at construction.
 */
package app.input;

import android.widget.TextView;

public final class TextPair {
    public final TextView primaryView;
    public final TextView secondaryView;

    public TextPair(TextView textView, TextView textView2) {
        this.primaryView = textView;
        this.secondaryView = textView2;
    }
}
