/*
 * Copies bundles so SDK code can add keys without changing a bundle the caller passed in.
 */
package com.draratro.snei.np.android.account.oauth.internal.util;

import android.os.Bundle;

/**
 * Bundle helpers.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    /**
     * A copy of the bundle, so the caller may add to it; null gives an empty bundle.
     */
    public static Bundle toBundle(Bundle bundle) {
        return bundle != null ? new Bundle(bundle) : new Bundle();
    }
}
