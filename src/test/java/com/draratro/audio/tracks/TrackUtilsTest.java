/*
 * Tests the label builders and track choosers in AudioTrackUtils and TrackUtils on hand-made
 * Format lists. Audio labels append localized channel and role suffixes to a language name.
 * selectTrackIndices returns an {audio, text} index pair chosen from a default pair, a wanted
 * channel count and two languages; findCaptionTrackIndex returns one text index or -1.
 */
package com.draratro.audio.tracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.google.android.exoplayer2.Format;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackUtilsTest {

    /**
     * Only language, role, kind and channel count vary; the other constructor arguments are the
     * same for every track.
     */
    private static Format track(String language, String role, String kind, int channels) {
        return new Format(null, 1, null, -1, -1, -1, channels, language, role, kind);
    }

    /**
     * Mutable ArrayList, the type the selectors take.
     */
    private static ArrayList<Format> list(Format... formats) {
        return new ArrayList<>(Arrays.asList(formats));
    }

    @Test
    public void labelsCarryTheLocalizedSuffixes() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("English Stereo Dubbed",
                AudioTrackUtils.buildAudioLabel("English", 2, "dub", null, res));
        assertEquals("English 5.1 Audio Description",
                AudioTrackUtils.buildAudioLabel("English", 6, "main", "audioDescription", res));
        // Neither one channel nor the role "Dub" adds a suffix here, whereas "dub" above adds
        // "Dubbed".
        assertEquals("English", AudioTrackUtils.buildAudioLabel("English", 1, "Dub", null, res));
        assertEquals("English Subtitles SDH",
                TrackUtils.buildTrackLabel("English", "subtitle", "sdh", res));
        assertEquals("English CC", TrackUtils.buildTrackLabel("English", null, "easyReader", res));
        // A forcedSubtitle role gives an empty label even with an SDH kind; an easyReader kind
        // without a role gives "CC".
        assertEquals("", TrackUtils.buildTrackLabel("English", "forcedSubtitle", "sdh", res));
    }

    @Test
    public void choosesMainAudioInTheLanguageWithTheWantedChannels() {
        ArrayList<Format> audio = list(track("en", "main", null, 2), track("fr", "main", null, 6),
                track("fr", "main", null, 2), track("de", "dub", null, 2));
        // Six channels wanted: the "fr" main track at 1 matches exactly; the text list is empty,
        // so text is -1.
        assertArrayEquals(new int[] {1, -1},
                AudioTrackUtils.selectTrackIndices(-1, -1, 6, audio, list(), "fr", "en"));
        // without that channel count the last main track in the language wins
        assertArrayEquals(new int[] {2, -1},
                AudioTrackUtils.selectTrackIndices(-1, -1, 8, audio, list(), "fr", "en"));
        // a caller's default wins
        assertArrayEquals(new int[] {3, 0},
                AudioTrackUtils.selectTrackIndices(3, 0, 2, audio, list(), "fr", "en"));
    }

    @Test
    public void subtitlesInTheLanguageComeWithTheMainAudio() {
        ArrayList<Format> audio = list(track("en", "main", null, 2), track("en", "commentary", null, 2));
        ArrayList<Format> text = list(track("fr", "caption", null, -1), track("es", "subtitle", null, -1),
                track("fr", "subtitle", null, -1));
        // No "es" audio, so the "en" main at 0 is chosen, while text takes the first language
        // first: the "es" subtitle at 1.
        assertArrayEquals(new int[] {0, 1},
                AudioTrackUtils.selectTrackIndices(-1, -1, 2, audio, text, "es", "fr"));
        // No "de" text, so the second language is used; "FR" matches "fr" regardless of case, and
        // the subtitle at 2 beats the caption at 0.
        assertArrayEquals(new int[] {0, 2},
                AudioTrackUtils.selectTrackIndices(-1, -1, 2, audio, text, "de", "FR"));
    }

    @Test
    public void dubbedAudioBringsForcedSubtitlesInItsLanguage() {
        ArrayList<Format> audio = list(track("en", "main", null, 2), track("de", "dub", null, 2));
        ArrayList<Format> text = list(track("en", "forcedSubtitle", null, -1),
                track("de", "forcedSubtitle", null, -1));
        // The "de" dub at 1 brings the "de" forcedSubtitle at 1.
        assertArrayEquals(new int[] {1, 1},
                AudioTrackUtils.selectTrackIndices(-1, -1, 2, audio, text, "de", "--"));
        // no track in the language: the main track and its forced subtitles
        assertArrayEquals(new int[] {0, 0},
                AudioTrackUtils.selectTrackIndices(-1, -1, 2, audio, text, "ja", "--"));
    }

    @Test
    public void outOfRangeAudioFallsBackToTheFirstTrack() {
        ArrayList<Format> audio = list(track("en", "commentary", null, 2), track("fr", null, null, 2));
        // Default 5 is past both tracks and neither track has the main role, so audio falls back
        // to 0.
        assertArrayEquals(new int[] {0, -1},
                AudioTrackUtils.selectTrackIndices(5, -1, 2, audio, list(), "fr", "fr"));
        assertArrayEquals(new int[] {0, -1},
                AudioTrackUtils.selectTrackIndices(-1, -1, 2, audio, list(), "fr", "fr"));
        // media without audio
        assertArrayEquals(new int[] {0, -1},
                AudioTrackUtils.selectTrackIndices(-1, -1, 2, list(), list(), "fr", "fr"));
    }

    @Test
    public void findsTheFirstCaptionTrackInEitherLanguage() {
        ArrayList<Format> text = list(track("en", "subtitle", null, -1), null,
                track("EN", "subtitle", "sdh", -1), track("fr", "caption", null, -1));
        // The null entry is skipped; for "en" the SDH track at 2 wins over the plain subtitle at
        // 0, "EN" matching regardless of case.
        assertEquals(2, TrackUtils.findCaptionTrackIndex(-1, true, text, "en", "fr"));
        assertEquals(3, TrackUtils.findCaptionTrackIndex(-1, true, text, "de", "fr"));
        assertEquals(-1, TrackUtils.findCaptionTrackIndex(-1, true, text, "de", "--"));
        // With false nothing is found; a default of 0 is returned as given.
        assertEquals(-1, TrackUtils.findCaptionTrackIndex(-1, false, text, "en", "fr"));
        assertEquals(0, TrackUtils.findCaptionTrackIndex(0, true, text, "fr", "fr"));
    }
}
