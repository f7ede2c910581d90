/*
 * IOException subtype for HTTP failures, so any code that catches IOException also catches it.
 */
package com.draratro.snei.np.android.http;

import java.io.IOException;

public class HttpException extends IOException {
    public HttpException() {
    }

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }
}
