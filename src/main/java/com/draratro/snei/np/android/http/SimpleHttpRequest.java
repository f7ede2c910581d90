/*
 * A request whose method is fixed at construction; it reports input always and output only when a
 * body is set.
 */
package com.draratro.snei.np.android.http;

/**
 * A request with the given method; it sends its body when it has one.
 */
public class SimpleHttpRequest extends HttpRequest {

    private final String method;

    public SimpleHttpRequest(String method, String url) {
        super(url);
        this.method = method;
    }

    @Override
    protected String getMethod() {
        return method;
    }

    @Override
    protected boolean doInput() {
        return true;
    }

    @Override
    protected boolean doOutput() {
        // A GET with no body reports no output; setting a body turns output on.
        return getBody() != null;
    }
}
