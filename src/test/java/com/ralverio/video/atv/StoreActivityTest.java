/*
 * Drives the store activity through AppStart and checks what each kind of launch sets up. A MAIN
 * launch makes the activity the singleton, puts a PlayerFragment in the player container, loads
 * only STORE_URL into the page and starts UpdateRecommendationsService. A VIEW launch loads its
 * own URL instead.
 */
package com.ralverio.video.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ralverio.video.atv.psv.recommendations.UpdateRecommendationsService;
import com.ralverio.video.atv.videoplayer.PlayerFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class StoreActivityTest {

    @Test
    public void showsTheStoreOverThePlayerOrTheRecommendedPage() throws Exception {
        StoreActivity store = AppStart.start(new Intent(Intent.ACTION_MAIN)).get();
        assertSame(store, StoreActivity.getInstance());
        assertTrue(store.getFragmentManager().findFragmentById(R.id.player_container) instanceof PlayerFragment);
        assertEquals(List.of(StoreActivity.STORE_URL), AppStart.Page.urls);
        assertEquals(UpdateRecommendationsService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());

        // The AppStart.Page URL list is static and still holds the first launch's load, so it is
        // cleared first. That way the assertion sees only what the VIEW launch loads.
        AppStart.Page.urls.clear();
        AppStart.start(new Intent(StoreActivity.ACTION_VIEW, Uri.parse("https://#productDetailView/X1")));
        assertEquals(List.of("https://#productDetailView/X1"), AppStart.Page.urls);
    }
}
