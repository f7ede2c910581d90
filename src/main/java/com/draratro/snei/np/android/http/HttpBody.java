/*
 * Abstract message body that writes its bytes to an output stream or opens them as an input
 * stream, with a content type that stays null until set.
 */
package com.draratro.snei.np.android.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class HttpBody {
    private String contentType = null;

    public String getContentType() {
        return contentType;
    }

    public abstract void writeTo(OutputStream out) throws IOException;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public abstract InputStream openStream();
}
