package com.draratro.snei.np.android.account.oauth;

/**
 * Whether the account app (NPAM), whose authenticator serves the SDK's account type, is installed,
 * and which generation it is.
 */
public enum NpamStatus {
    /** No installed app serves the account type. */
    NOT_INSTALLED,
    /** An app before 3.x, which carries no protocol or capability versions. */
    INSTALLED_2,
    /** A 3.x app (or a later one, whose protocol version then decides). */
    INSTALLED_3
}
