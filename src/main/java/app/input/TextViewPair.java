/*
 * Pairs two TextViews, first and second, in final fields assigned only by the constructor.
 */
package app.input;

import android.widget.TextView;

public final class TextViewPair {
    public final TextView firstView;
    public final TextView secondView;

    public TextViewPair(TextView textView, TextView textView2) {
        this.firstView = textView;
        this.secondView = textView2;
    }
}
