// Stand-in for LibretroDroid's KtUtils (com.swordfish.libretrodroid): runs a Kotlin callback.
package com.swordfish.libretrodroid;

import kotlin.jvm.functions.Function0;

public final class KtUtils {
    private KtUtils() {
    }

    public static void a(Function0<?> callback) {
        callback.invoke();
    }
}
