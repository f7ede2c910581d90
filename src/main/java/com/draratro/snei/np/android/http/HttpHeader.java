/*
 * Holds a header's name and value exactly as given, with no parsing or case folding.
 */
package com.draratro.snei.np.android.http;

/**
 * An HTTP header: its name and its value as sent or received.
 */
public class HttpHeader {

    private final String name;
    private final String rawValue;

    public HttpHeader(String name, String rawValue) {
        this.name = name;
        this.rawValue = rawValue;
    }

    public String getName() {
        return name;
    }

    public String getRawValue() {
        return rawValue;
    }
}
