/*
 * Looks up which package serves the account type in AccountManager's authenticator list and loads
 * that package's info with its meta-data. It then grades the package as missing, a pre-3 app, or a
 * 3.x app whose two integer versions are read from its application meta-data. The answer is an
 * NpamInfo value, and a malformed package throws ApkException instead.
 */
package com.draratro.snei.np.android.account.oauth.internal.util;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.ApkException;
import com.draratro.snei.np.android.account.oauth.NpamStatus;

/**
 * Finds the installed account app (NPAM): the package whose authenticator serves the SDK's
 * account type. Its generation comes from the major number of its versionName; a 3.x app also
 * declares its protocol and capability versions as integer meta-data.
 */
public final class NpamInstallCheck {

    private static final String ACCOUNT_TYPE = "com.draratro.snei.np.android.account";
    static final String PROTOCOL_VERSION = ACCOUNT_TYPE + ".protocolVersion";
    /**
     * Meta-data keys under the account type; a 3.x app must declare both as integers.
     */
    static final String CAPABILITY_VERSION = ACCOUNT_TYPE + ".capabilityVersion";

    /** The SDK code reported when the installed app cannot serve a request: it must be updated. */
    static final int UPDATE_REQUIRED = 0x80F00007;

    /**
     * What is installed. errorCode is the code to report when the app falls short.
     */
    public static final class NpamInfo {
        public final NpamStatus status;
        public final int protocolVersion;
        public final int capabilityVersion;
        /**
         * 0 when nothing is installed, otherwise UPDATE_REQUIRED. It is chosen here, but reporting
         * it is left to the caller.
         */
        public final int errorCode;

        NpamInfo(NpamStatus status, int protocolVersion, int capabilityVersion, int errorCode) {
            this.status = status;
            this.protocolVersion = protocolVersion;
            this.capabilityVersion = capabilityVersion;
            this.errorCode = errorCode;
        }
    }

    private NpamInstallCheck() {
    }

    /**
     * @throws ApkException when the app serving the account type has no readable versionName, or
     *             is a 3.x app without integer protocol and capability versions
     */
    public static NpamInfo getInfo(Context context) throws ApkException {
        String packageName = null;
        // Only the first authenticator of the account type is used.
        for (AuthenticatorDescription authenticator : AccountManager.get(context).getAuthenticatorTypes()) {
            if (ACCOUNT_TYPE.equals(authenticator.type)) {
                packageName = authenticator.packageName;
                break;
            }
        }
        PackageInfo info = null;
        if (packageName != null) {
            try {
                // GET_META_DATA is needed for applicationInfo.metaData to be filled in.
                info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                // removed since the authenticator was listed
            }
        }
        // No authenticator, and a package removed after the listing, both end here as
        // NOT_INSTALLED with zero versions.
        if (info == null) {
            return new NpamInfo(NpamStatus.NOT_INSTALLED, 0, 0, 0);
        }
        if (majorVersion(info) < 3) {
            // A pre-3 app carries no version meta-data, so both versions are 0.
            return new NpamInfo(NpamStatus.INSTALLED_2, 0, 0, UPDATE_REQUIRED);
        }
        Bundle metaData = info.applicationInfo != null ? info.applicationInfo.metaData : null;
        return new NpamInfo(NpamStatus.INSTALLED_3, readVersion(info, metaData, PROTOCOL_VERSION),
                readVersion(info, metaData, CAPABILITY_VERSION), UPDATE_REQUIRED);
    }

    private static int majorVersion(PackageInfo info) throws ApkException {
        String name = info.versionName;
        int end = name != null ? name.indexOf('.') : -1;
        try {
            // Examples: 3.1.0 gives 3 and 10.2 gives 10, both INSTALLED_3, while 2 without a dot
            // gives 2. A null name becomes the text null, which fails to parse just as an empty
            // name or 3-beta does, and throws ApkException.
            return Integer.parseInt(end >= 0 ? name.substring(0, end) : String.valueOf(name));
        } catch (NumberFormatException e) {
            throw new ApkException("Bad versionName in " + info.packageName + ": " + name);
        }
    }

    private static int readVersion(PackageInfo info, Bundle metaData, String key) throws ApkException {
        Object value = metaData != null ? metaData.get(key) : null;
        // A missing key, null meta-data and a value of another type all throw, so one bad key
        // fails the whole lookup. The protocol version is read first.
        if (!(value instanceof Integer)) {
            throw new ApkException("No " + key + " in " + info.packageName);
        }
        return (Integer) value;
    }
}
