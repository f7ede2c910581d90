/*
 * Sets up Robolectric's AccountManager and PackageManager so the account app looks installed to
 * the SDK: an authenticator for TYPE owned by PACKAGE, a package whose versionName and meta-data
 * carry the protocol and capability numbers, and accounts with cached tokens. Tests call install
 * again with other values to change what the SDK sees.
 */
package com.draratro.snei.np.android.account.oauth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

/**
 * Stands in the account app (NPAM), another program, under Robolectric: its authenticator, account
 * and tokens in Robolectric's AccountManager, its package in Robolectric's PackageManager.
 */
final class AccountApp {

    static final String TYPE = "com.draratro.snei.np.android.account";
    static final String PACKAGE = "com.example.accountapp";

    private AccountApp() {
    }

    /** Installs the app; a null version leaves its meta-data out. The host is granted GET_ACCOUNTS. */
    static void install(Context context, String versionName, Integer protocol, Integer capability) {
        shadowOf(AccountManager.get(context)).addAuthenticator(new AuthenticatorDescription(TYPE, PACKAGE, 0, 0, 0, 0));
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        // The meta-data bundle always exists; a null protocol or capability only leaves its key
        // out, which the flow tests use to model an app lacking that number.
        info.applicationInfo.metaData = new Bundle();
        if (protocol != null) {
            info.applicationInfo.metaData.putInt(TYPE + ".protocolVersion", protocol);
        }
        if (capability != null) {
            info.applicationInfo.metaData.putInt(TYPE + ".capabilityVersion", capability);
        }
        shadowOf(context.getPackageManager()).installPackage(info);
        // Granted to the host application, which reads the accounts.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** The account the app holds, with a token it issued for the token type (none when null). */
    static Account addAccount(Context context, String name, String tokenType, String token) {
        Account account = new Account(name, TYPE);
        AccountManager manager = AccountManager.get(context);
        shadowOf(manager).addAccount(account);
        if (token != null) {
            // Cached under tokenType, where a later token request or peekAuthToken for that type
            // finds it.
            manager.setAuthToken(account, tokenType, token);
        }
        return account;
    }
}
