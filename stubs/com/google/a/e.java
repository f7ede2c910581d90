// Stand-in for the JSON writer the QoS reporter imports under this short name: hands on to Gson.
package com.google.a;

import com.google.gson.Gson;

public class e {
    private final Gson gson = new Gson();

    /** The object as JSON. */
    public String a(Object src) {
        return gson.toJson(src);
    }
}
