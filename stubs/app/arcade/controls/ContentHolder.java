// Stand-in for AndroidX's ContentInfoCompat (androidx.core.view).
package app.arcade.controls;

public class ContentHolder {
    public final ContentInfoAccessor info;

    public ContentHolder(ContentInfoAccessor info) {
        this.info = info;
    }
}
