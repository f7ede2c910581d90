/*
 * Converts a completed HttpResponse into a result of type T; HttpClient.send returns that result
 * and lets any IOException propagate.
 */
package com.draratro.snei.np.android.http;

import java.io.IOException;

public interface ResponseHandler<T> {
    T parse(HttpResponse response) throws IOException;
}
