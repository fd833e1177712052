/*
 * Keeps a label TextView and its value TextView together in two final fields.
 */
package app.input;

import android.widget.TextView;

public final class LabelPair {
    public final TextView labelView;
    public final TextView valueView;

    public LabelPair(TextView textView, TextView textView2) {
        this.labelView = textView;
        this.valueView = textView2;
    }
}
