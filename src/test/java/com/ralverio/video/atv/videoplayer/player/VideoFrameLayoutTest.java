/*
 * Measures a VideoFrameLayout with exact width and height specs to check how setAspectRatio
 * reshapes it. Without adjustInside the frame keeps its width and shrinks its height. With
 * adjustInside it keeps its height and widens. A near match or a zero ratio leaves the frame as
 * given.
 */
package com.ralverio.video.atv.videoplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoFrameLayoutTest {

    private static VideoFrameLayout measure(float ratio, boolean adjustInside, int width, int height) {
        VideoFrameLayout frame = new VideoFrameLayout(RuntimeEnvironment.getApplication());
        frame.setAspectRatio(ratio, adjustInside);
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return frame;
    }

    @Test
    public void fitsOrFillsSixteenByNineInAWiderFrame() {
        // 1920 by 1200 is 1.6, narrower than 16/9. The width stays 1920, the height becomes 1920 ×
        // 9 / 16 = 1080, and a mismatch is reported.
        VideoFrameLayout fit = measure(16f / 9f, false, 1920, 1200);
        assertEquals(1920, fit.getMeasuredWidth());
        assertEquals(1080, fit.getMeasuredHeight());
        assertTrue(fit.isRatioMismatch());

        VideoFrameLayout fill = measure(16f / 9f, true, 1920, 1200);
        // With adjustInside the height stays 1200 and the width becomes 1200 × 16 / 9 = 2133.33,
        // cut to 2133.
        assertEquals(2133, fill.getMeasuredWidth());
        assertEquals(1200, fill.getMeasuredHeight());
    }

    @Test
    public void keepsTheFrameWhenRatiosNearlyMatchOrNoRatioIsSet() {
        // 1920 / 1090 is about 1.76, within about 1% of 16/9 (about 1.78). So even with
        // adjustInside the frame keeps its size and no mismatch is reported.
        VideoFrameLayout near = measure(16f / 9f, true, 1920, 1090);
        assertEquals(1920, near.getMeasuredWidth());
        assertEquals(1090, near.getMeasuredHeight());
        assertFalse(near.isRatioMismatch());

        VideoFrameLayout none = measure(0, false, 1920, 1200);
        assertEquals(1200, none.getMeasuredHeight());
    }
}
