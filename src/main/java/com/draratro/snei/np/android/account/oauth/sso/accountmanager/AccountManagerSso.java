/*
 * Provides the single sign-on handler that works through the platform account manager. The
 * constructor accepts only a spec whose type is ACCOUNT_MANAGER. checkAvailability runs the NPAM
 * compatibility check, and createSession builds an AccountManagerSession from the given handlers,
 * flags and callback. The check returns false when NPAM is absent, is not at status INSTALLED_3,
 * or does not speak protocol 3. It throws OAuthException when NPAM is installed but its capability
 * is too low, so callers see a missing install as false and an outdated one as an error carrying
 * info.errorCode. Sessions declare GET_ACCOUNTS as their required permission.
 */
package com.draratro.snei.np.android.account.oauth.sso.accountmanager;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.draratro.snei.np.android.account.oauth.ApkException;
import com.draratro.snei.np.android.account.oauth.NpamStatus;
import com.draratro.snei.np.android.account.oauth.OAuthException;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallback;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSession;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.util.NpamInstallCheck;
import com.draratro.snei.np.android.common.Logger;

import java.util.List;

/**
 * The SSO implementation that is based on the Account Manager API.
 */
public final class AccountManagerSso extends SsoHandler {

    private static final String TAG = AccountManagerSso.class.getSimpleName();

    /**
     * Checks the spec type after super has stored the spec, so a spec of another type makes
     * construction fail with IllegalArgumentException. No activity registry is passed to the base
     * handler.
     */
    public AccountManagerSso(Context context, SsoSpec spec) {
        super(spec, null);

        SsoType type = spec.getType();
        if (type != SsoType.ACCOUNT_MANAGER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    /**
     * Enumerates the requirements required for establishing SSO through NPAM 3.x, and check them.
     *
     * @param context
     *            the host application context object
     * @return {@code true} if NPAM 3.x can be used, otherwise {@code false}
     * @throws OAuthException
     *             if the installed NPAM does not meet the required capability version
     * @throws ApkException
     *             if an exception indicating critical APK packaging error detected
     */
    private boolean isNpamCompatible(Context context) throws OAuthException, ApkException {
        NpamInstallCheck.NpamInfo info;
        try {
            info = NpamInstallCheck.getInfo(context);
        } catch (ApkException e) {
            // A malformed APK is logged and rethrown rather than reported as simply unavailable.
            Logger.error(TAG, "Malformed NPAM APK has been detected.", e);
            throw e;
        }

        // With no install information this handler is unavailable, not in error.
        if (info == null) {
            return false;
        }

        if (!NpamStatus.INSTALLED_3.equals(info.status)) {
            // not installed
            Logger.warn(TAG, "NPAM 3.x not installed. (status=%s)", info.status);
            return false;
        }

        // verify protocol version
        if (info.protocolVersion != 3) {
            Logger.warn(TAG, "Protocol version mismatch. (required=%d, actual=%d)",
                        3, info.protocolVersion);
            return false;
        }

        // verify capability version
        final int requiredCapability = getSpec().getCapability();
        // Example: a spec capability of 4 against an installed capability of 3 throws
        // OAuthException with info.errorCode, unlike the status and protocol checks above, which
        // return false.
        if (requiredCapability > info.capabilityVersion) {
            Logger.warn(TAG, "Capability version is low. (required=%d, actual=%d)",
                        requiredCapability, info.capabilityVersion);
            throw new OAuthException(info.errorCode, SsoType.ACCOUNT_MANAGER);
        }

        // On API 23 and newer, an installed capability below 3 is rejected whatever the spec asks
        // for: a spec of 1 with an installed capability of 2 on SDK 23 throws.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            && (info.capabilityVersion < 3)) {
            Logger.warn(TAG,
                        "Capability version is low for the device. (required=%d, actual=%d, bottom=%d, sdk=%d)",
                        requiredCapability, info.capabilityVersion,
                        3, Build.VERSION.SDK_INT);
            throw new OAuthException(info.errorCode, SsoType.ACCOUNT_MANAGER);
        }

        return true;
    }

    @Override
    protected SsoSession createSession(Context context, List<SsoHandler> handlers, int flags,
                                       SsoCallback callback) {
        return new AccountManagerSession(context, handlers, flags, callback);
    }

    @Override
    public boolean isAccountManagerBased() {
        return true;
    }

    @Override
    protected boolean checkAvailability(Context context) throws OAuthException, ApkException {
        return isNpamCompatible(context);
    }

    @Override
    protected String[] getRequiredPermissions(Context context) {
        // A new array is built on each call, so callers may change it freely.
        return new String[] {
            Manifest.permission.GET_ACCOUNTS
        };
    }
}
