/*
 * Builds display labels for audio tracks and picks default audio and subtitle indices from
 * ExoPlayer Format lists. selectTrackIndices tries the audio sources in a fixed order. It takes
 * the caller's default, then a "main" track in the wanted language, then the last "main" paired
 * with a matching subtitle, then a "dub" in the language, then the last "main", and finally index
 * 0. If no subtitle is chosen by then, it looks for a forced subtitle in the chosen audio's
 * language. All methods are static and share no state.
 */
package com.draratro.audio.tracks;

import android.content.Context;
import android.content.res.Resources;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.Locale;

public class AudioTrackUtils {

    /**
     * Returns the language code of the user's system captioning locale, or "--" when that locale
     * is null.
     */
    public static String getCaptionLanguage(Context context) {
        String lang = "--";

        CaptioningManager captioningManager =
            (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        Locale locale = captioningManager.getLocale();

        if (locale != null) {
            lang = locale.getLanguage();
        }
        return lang;
    }

    /**
     * Appends up to three suffixes to the label, each after a space, in this order: channel
     * layout, role, accessibility role. For example, label "English" with 6 channels and role
     * "commentary" becomes "English", a space, the 5.1 string, a space and the commentary string.
     * Channel counts other than 2, 6, 7 and 8 add nothing.
     */
    public static String buildAudioLabel(
        String label,
        int channelCount,
        String role,
        String accessibilityRole,
        Resources resources
    ) {

        switch (channelCount) {
            case 2:
                label += " " + resources.getString(R.string.bf_audio_channel_stereo);
                break;
            case 6:
                label += " " + resources.getString(R.string.bf_audio_channel_5_1);
                break;
            case 7:
                label += " " + resources.getString(R.string.bf_audio_channel_6_1);
                break;
            case 8:
                label += " " + resources.getString(R.string.bf_audio_channel_7_1);
                break;
        }

        if (role != null) {
            // Unlike selectTrackIndices, these role switches match case-sensitively. Unknown roles
            // and "main" add nothing.
            switch (role) {
                case "main":
                    break;
                case "commentary":
                    label += " " + resources.getString(R.string.bf_audio_role_commentary);
                    break;
                case "dub":
                    label += " " + resources.getString(R.string.bf_audio_role_dub);
                    break;
                case "audioDescription":
                    label += " " + resources.getString(R.string.bf_audio_description);
                    break;
            }
        }

        if (accessibilityRole != null) {
            switch (accessibilityRole) {
                case "audioDescription":
                    label += " " + resources.getString(R.string.bf_audio_description);
                    break;
            }
        }
        return label;
    }

    /**
     * Returns {audioIndex, subtitleIndex}. With a non-empty audio list, the audio index is always
     * within range. The subtitle index stays -1 when no subtitle is chosen. Only -1 counts as an
     * unset default here.
     */
    public static int[] selectTrackIndices(
        int defaultAudioIndex,
        int defaultTextIndex,
        int maximumAudioChannelCount,
        ArrayList<Format> audioFormats,
        ArrayList<Format> textFormats,
        String language,
        String userLanguage
    ) {

        Format format;
        // Both lists are read straight away, so neither may be null.
        int audioFormatNb = audioFormats.size();
        int textFormatNb = textFormats.size();

        // select audio track
        String audioLanguageToSelect = "";
        int audioMainDefaultIndex = -1;
        int preferredAudioIndex = -1;
        // Leaves audioMainDefaultIndex at the last "main" entry and preferredAudioIndex at the
        // last "main" entry whose language matches. The scan stops early at a match whose
        // channelCount equals maximumAudioChannelCount.
        for (int audioIndex = 0; audioIndex < audioFormatNb; audioIndex++) {
            format = audioFormats.get(audioIndex);
            if (
                format != null
                 && format.role != null
                 && format.role.equalsIgnoreCase("main")
            ) {
                audioMainDefaultIndex = audioIndex;
                if (
                    format.language != null
                     && format.language.equalsIgnoreCase(language)
                ) {
                    preferredAudioIndex = audioIndex;
                    // Channel counts are compared by exact equality. For example, with [main en
                    // 2ch, main en 6ch, main fr 2ch], language "en" and maximum 6, the scan stops
                    // at index 1 with both indices at 1. With maximum 8 it runs on, leaving
                    // preferred at 1 and the main default at 2.
                    if (format.channelCount == maximumAudioChannelCount) {
                        break;
                    }
                }
            }
        }

        int audioIndex;
        // Any explicit default wins. A preferred main only replaces a default of -1.
        if (defaultAudioIndex == -1 && preferredAudioIndex != -1) {
            audioIndex = preferredAudioIndex;
        } else {
            audioIndex = defaultAudioIndex;
        }

        // select subtitle track
        int subtitleIndex;
        // Starts from the caller's subtitle default. The forced-subtitle search below runs only
        // while this is still -1.
        subtitleIndex = defaultTextIndex;

        // Runs only with no caller defaults; the first "subtitle" entry whose language matches
        // or userLanguage is chosen, together with the main audio.
        if (audioIndex == -1 && defaultTextIndex == -1 && audioMainDefaultIndex != -1) {
            for (int subtitleTrackIndex = 0; subtitleTrackIndex < textFormatNb; subtitleTrackIndex++) {
                format = textFormats.get(subtitleTrackIndex);
                if (format != null && format.role != null && format.role.equalsIgnoreCase("subtitle")) {
                    if (format.language != null) {
                        // Each entry is tested against both languages, so the first entry matching
                        // either one wins. An earlier userLanguage entry therefore beats a later
                        // entry in the main language.
                        if (format.language.equalsIgnoreCase(language)) {
                            // No main track matched the language here, so the pairing uses the
                            // last "main" entry seen.
                            audioIndex = audioMainDefaultIndex;
                            subtitleIndex = subtitleTrackIndex;
                            break;
                        }
                        if (format.language.equalsIgnoreCase(userLanguage)) {
                            audioIndex = audioMainDefaultIndex;
                            subtitleIndex = subtitleTrackIndex;
                            break;
                        }
                    }
                }
            }
        }


        // Reached only without a default, a preferred main or a subtitle pairing.
        if (audioIndex == -1) {
            int audioDubLatestIndex = -1;
            // Follows the same rule as the "main" scan: the last matching "dub" entry wins, unless
            // an entry with channelCount equal to maximumAudioChannelCount stops the scan.
            for (int audioDubIndex = 0; audioDubIndex < audioFormatNb; audioDubIndex++) {
                format = audioFormats.get(audioDubIndex);
                if (format != null && format.role != null && format.role.equalsIgnoreCase("dub")) {
                    if (format.language != null) {
                        if (format.language.equalsIgnoreCase(language)) {
                            audioDubLatestIndex = audioDubIndex;
                            if (format.channelCount == maximumAudioChannelCount) {
                                break;
                            }
                        }
                    }
                }
            }
            if (audioDubLatestIndex != -1) {
                audioIndex = audioDubLatestIndex;
            }
        }

        // Fall back to the main track, then to the first track
        if (
            audioIndex == -1
             && audioMainDefaultIndex != -1
        ) {
            audioIndex = audioMainDefaultIndex;
        }

        // Out-of-range indices fall back to 0, e.g. a defaultAudioIndex of 5 with three formats;
        // with no audio formats there is no format at 0.
        if (audioIndex < 0) {
            // A default such as -2 ends up here, because the searches above only run for exactly
            // -1.
            audioIndex = 0;
        }

        if (audioIndex >= audioFormatNb) {
            audioIndex = 0;
        }

        // An empty audio list leaves audioIndex at 0 with no format. Format is then null, which
        // also skips the forced-subtitle search.
        format = audioFormatNb > 0 ? audioFormats.get(audioIndex) : null;
        if (format != null && format.language != null) {
            audioLanguageToSelect = format.language;
        }

        // Forced subtitles in the selected audio language, for main and dub tracks
        if (
            (
                subtitleIndex == -1
                 && format != null
                 && format.role != null
                 && (
                    format.role.equalsIgnoreCase("main")
                     || format.role.equalsIgnoreCase("dub")
                )
                 && (
                    subtitleIndex == -1
                )
            )
        ) {
            // Picks the first "forcedSubtitle" entry whose language matches the chosen audio's.
            for (
                int subtitleTrackIndex = 0;
                subtitleTrackIndex < textFormatNb;
                subtitleTrackIndex++
            ) {
                // Reuses format for the text tracks. The audio choice is already held in
                // audioIndex and audioLanguageToSelect.
                format = textFormats.get(subtitleTrackIndex);
                if (
                    format != null
                     && format.role != null
                     && format.role.equalsIgnoreCase("forcedSubtitle")
                     && format.language != null
                     && format.language.equalsIgnoreCase(audioLanguageToSelect)
                ) {
                    subtitleIndex = subtitleTrackIndex;
                    break;
                }
            }
        }
        // Any forced subtitle found above replaces the -1 left by the earlier steps.
        return new int[] {audioIndex, subtitleIndex};
    }

}
