/*
 * Keeps the set of tags whose debug output is on; setTags replaces the whole set and isLoggable
 * asks it.
 */
package com.draratro.video.player.core.log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The player's debug-log switch: a tag is loggable once it has been set.
 */
public final class DebugLog {
    /**
     * A new set is built and then published through the volatile field, so a reader sees either
     * the old or the new set in full.
     */
    private static volatile Set<String> tags = Collections.emptySet();

    private DebugLog() {
    }

    /**
     * Replaces the loggable tags.
     */
    public static void setTags(String[] newTags) {
        // Duplicate tags collapse into one; a null array throws NullPointerException from
        // Arrays.asList.
        tags = new HashSet<>(Arrays.asList(newTags));
    }

    public static boolean isLoggable(String tag) {
        return tags.contains(tag);
    }
}
