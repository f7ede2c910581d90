/*
 * NpamInstallCheck throws it when it cannot read the account app's versionName or version
 * meta-data.
 */
package com.draratro.snei.np.android.account.oauth;

/**
 * The installed account app is packaged wrongly; SSO handlers' availability checks may throw it.
 */
public class ApkException extends Exception {

    public ApkException(String message) {
        super(message);
    }
}
