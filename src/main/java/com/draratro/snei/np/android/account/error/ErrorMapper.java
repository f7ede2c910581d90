/*
 * Moves a code from the sign-in server into the SDK's code space.
 */
package com.draratro.snei.np.android.account.error;

/**
 * Maps an error code of the sign-in server into the SDK's code space.
 */
public final class ErrorMapper {

    private ErrorMapper() {
    }

    /**
     * The server's code in the low 16 bits of the base code.
     */
    public static int mapError(int base, int code) {
        // Only the code's low 16 bits are kept, so 0x12345 gives base | 0x2345.
        return base | (code & 0xFFFF);
    }
}
