/*
 * Receives request results and notice that an asset was compressed.
 */
package app.arcade.callbacks;

public interface StateCallback {
    void onResult(int requestId, Object payload);

    void onAssetCompressed();
}
