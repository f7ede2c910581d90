/*
 * Static helpers for text tracks that keep no state. findCaptionTrackIndex picks a default caption
 * track, using isCaptionRole and a case-insensitive language match. getCaptionLanguage reads the
 * language from the system captioning settings. buildTrackLabel appends localized role and kind
 * suffixes to a display label.
 */
package com.draratro.audio.tracks;

import android.content.Context;
import android.content.res.Resources;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contains utility methods for track management.
 *
 */
public class TrackUtils {
    /**
     * Returns captionTrackIndex unchanged unless it is -1 and captionsEnabled is set. In that case
     * it returns the first caption-role track whose language matches either given language,
     * ignoring case, or keeps -1 when none matches.
     */
    public static int findCaptionTrackIndex(int captionTrackIndex, boolean captionsEnabled, ArrayList<Format> activeCaptionTracks, String language, String systemCCLanguage) {
        // The size is read before the guard, so activeCaptionTracks must be non-null even when no
        // search is needed.
        final int trackCount = activeCaptionTracks.size();

        // Any index other than -1 is returned as given, including one that is out of range for the
        // list.
        if (captionTrackIndex == -1 && captionsEnabled) {
            for (int i = 0; i < trackCount; i++) {
                final Format track = activeCaptionTracks.get(i);
                // Example: for tracks [en subtitle, en caption] and language "EN", index 1 is
                // returned, because the first track has no caption role; null entries and tracks
                // without a language are skipped.
                if (track != null && isCaptionRole(track.role, track.kind)
                        && track.language != null && (track.language.equalsIgnoreCase(language)
                        || track.language.equalsIgnoreCase(systemCCLanguage))) {
                    return i;
                }
            }
        }

        return captionTrackIndex;
    }

    /**
     * Returns the language code of the user's caption locale, or "--" when the captioning settings
     * have no locale set.
     */
    public static String getCaptionLanguage(Context context) {
        CaptioningManager manager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        Locale locale = manager.getLocale();
        return locale != null ? locale.getLanguage() : "--";
    }

    /**
     * The role suffix is applied to the label first and the kind suffix is appended after it, so
     * "English" with role commentary and kind sdh gets both suffixes in that order. Role
     * forcedSubtitle returns "" whatever the kind, and null role and kind return the label
     * unchanged. Matching here is case-sensitive, unlike isCaptionRole.
     */
    public static String buildTrackLabel(String label, String role, String kind, Resources resources) {
        String ret = label;

        if (role != null) {
            switch (role) {
                case "forcedSubtitle":
                    return "";

                case "subtitle":
                case "defaultEnabled":
                    ret = label + " " + resources.getString(R.string.bf_text_role_subtitle);
                    break;

                case "commentary":
                    ret = label + " " + resources.getString(R.string.bf_text_role_commentary);
                    break;
            }
        }

        if (kind != null) {
            switch (kind) {
                case "audioDescription":
                    ret = ret + " " + resources.getString(R.string.bf_text_audio_description);
                    break;

                case "easyReader":
                case "caption":
                    ret = ret + " " + resources.getString(R.string.bf_text_role_caption);
                    break;

                case "sdh":
                    ret = ret + " " + resources.getString(R.string.bf_text_role_deaf_and_hard_of_hearing);
                    break;
            }
        }

        return ret;
    }

    /**
     * True when either role or kind equals caption, easyReader or sdh, ignoring case; for example
     * role "subtitle" with a null kind gives false.
     */
    public static boolean isCaptionRole(String role, String kind) {
        return (role != null && (role.equalsIgnoreCase("caption") || role.equalsIgnoreCase("easyReader") || role.equalsIgnoreCase("sdh")))
                || (kind != null && (kind.equalsIgnoreCase("caption") || kind.equalsIgnoreCase("easyReader") || kind.equalsIgnoreCase("sdh")));
    }

}
