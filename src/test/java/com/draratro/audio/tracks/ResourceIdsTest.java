/*
 * Checks that the constants in ResourceIds.StringIds equal the generated R.string ids and that
 * looking them up through Resources gives the expected labels, so code using the fixed ids loads
 * the same strings as code using R.
 */
package com.draratro.audio.tracks;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void fixedIdsLoadTheirLabels() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals(R.string.bf_audio_channel_5_1, ResourceIds.StringIds.bf_audio_channel_5_1);
        assertEquals(R.string.bf_text_role_subtitle, ResourceIds.StringIds.bf_text_role_subtitle);
        assertEquals(R.string.exo_controls_stop_description,
                ResourceIds.StringIds.exo_controls_stop_description);
        assertEquals("Stereo", resources.getString(ResourceIds.StringIds.bf_audio_channel_stereo));
        assertEquals("Pause", resources.getString(ResourceIds.StringIds.exo_controls_pause_description));
    }
}
