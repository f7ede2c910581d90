// Stand-in for the analytics service the player screen reports to: keeps the events it is given
// in memory; nothing is sent.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public final class Answers {
    private static final Answers INSTANCE = new Answers();
    private final List<CustomEvent> events = new ArrayList<>();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public synchronized void logCustom(CustomEvent event) {
        events.add(event);
    }
}
