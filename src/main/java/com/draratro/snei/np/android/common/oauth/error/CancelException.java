package com.draratro.snei.np.android.common.oauth.error;

/**
 * A sign-in step given up; a sign-out that ends with it counts as a plain false.
 */
public class CancelException extends Exception {
}
