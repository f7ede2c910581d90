// Stand-in for an analytics event: a name and its attributes, kept in memory (see Answers).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomEvent {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
