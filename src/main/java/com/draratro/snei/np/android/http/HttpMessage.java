/*
 * Base for requests and responses, holding an ordered list of headers. Date headers are stored as
 * a private subclass that carries a parsed long, which getLongHeader reads back.
 */
package com.draratro.snei.np.android.http;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpMessage {

    private final List<HttpHeader> headers = new ArrayList<HttpHeader>();

    /**
     * Returns the first header whose name matches ignoring case, or null. Later entries with the
     * same name are never returned here.
     */
    public HttpHeader getHeader(String key) {
        for(HttpHeader x : headers) {
            if (x.getName().equalsIgnoreCase(key)) {
                return x;
            }
        }
        return null;
    }

    /**
     * Returns defaultValue when the header is missing or was added as a plain string, even if its
     * text is numeric.
     */
    public long getLongHeader(String key, long defaultValue) {
        HttpHeader h = getHeader(key);
        return h instanceof LongHeader ?
                ((LongHeader)h).getValue() :
                    defaultValue;
    }

    public void addDateHeader(String key, String value, long date) {
        LongHeader header = new LongHeader(key, value, date);
        headers.add(header);
    }

    /**
     * Returns a new list, so callers cannot change the stored list, but the header objects
     * themselves are shared.
     */
    public List<HttpHeader> getHeaders() {
        return new ArrayList<HttpHeader>(headers);
    }

    public void addHeader(String key, String value) {
        HttpHeader header = new HttpHeader(key, value);
        headers.add(header);
    }

    public void addHeader(HttpHeader header) {
        headers.add(header);
    }

    /**
     * Package-private no-op, called once a message has been fully built.
     */
    final void finish() {
        // Does nothing
    }

    private static class LongHeader extends HttpHeader {
        private final long value;

        public LongHeader(String key, String value, long n) {
            super(key, value);
            this.value = n;
        }

        public long getValue() {
            return value;
        }
    }
}
