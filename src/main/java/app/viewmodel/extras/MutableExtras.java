/*
 * Holder that copies another holder's extras mappings into its own map at construction.
 */
package app.viewmodel.extras;

public final class MutableExtras extends ActivityHolder {
    public MutableExtras(ActivityHolder initialExtras) {
        super();
        extras.putAll(initialExtras.extras);
    }
}
