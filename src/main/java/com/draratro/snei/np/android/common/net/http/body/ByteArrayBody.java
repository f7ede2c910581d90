/*
 * A request body whose bytes come from one array, written whole by writeTo and readable again
 * through a fresh stream from openStream; AuthApi sends its encoded token forms this way.
 */
package com.draratro.snei.np.android.common.net.http.body;

import com.draratro.snei.np.android.http.HttpBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An HTTP body held in a byte array.
 */
public class ByteArrayBody extends HttpBody {

    /**
     * The caller's array is kept, not copied, so changes made to it later show in what is sent.
     */
    private final byte[] data;

    public ByteArrayBody(byte[] data) {
        this.data = data;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(data);
    }

    @Override
    public InputStream openStream() {
        // A new stream on each call, so the body can be read more than once.
        return new ByteArrayInputStream(data);
    }
}
