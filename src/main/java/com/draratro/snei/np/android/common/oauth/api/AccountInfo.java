/*
 * Holds the account name and user id that AuthApi.fetchAccount reads from the account answer.
 */
package com.draratro.snei.np.android.common.oauth.api;

/**
 * The signed-in account as the sign-in server reports it.
 */
public class AccountInfo {

    public final String accountName;
    public final String userId;

    public AccountInfo(String accountName, String userId) {
        this.accountName = accountName;
        this.userId = userId;
    }
}
