// Stand-in for ViewPager's OnPageChangeListener (androidx.viewpager).
package widget;

public interface ProgressListener {
    void onProgress(int position, float offset);

    void onSelected(int position);

    void onStateChanged(int state);
}
