/*
 * Sorts an SDK error code by its high 16 bits. Only codes under the server base are SERVER or
 * MALFORMED, and only SERVER is recoverable.
 */
package com.draratro.snei.np.android.account.error;

/**
 * The kind of an SDK error code ("9qz"): whether signing in again through the sign-in page can
 * recover from it.
 */
public enum ErrorKind {
    /** The sign-in server's answer (codes mapped under -2147287040): it refused a grant or a token. */
    SERVER(true),
    /** The sign-in server's answer could not be read (its code 2). */
    MALFORMED(false),
    /** Bad arguments or state, no activity, network and local failures. */
    LOCAL(false);

    private final boolean recoverable;

    ErrorKind(boolean recoverable) {
        this.recoverable = recoverable;
    }

    public static ErrorKind fromCode(int code) {
        // Example: mapError(-2147287040, 2) keeps the base in the high bits and has low bits 2, so
        // it is MALFORMED. Low bits 5 would make it SERVER.
        if ((code & 0xFFFF0000) != -2147287040) {
            return LOCAL;
        }
        return (code & 0xFFFF) == 2 ? MALFORMED : SERVER;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
