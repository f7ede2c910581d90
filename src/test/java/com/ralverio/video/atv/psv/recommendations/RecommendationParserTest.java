/*
 * Feeds hand-written JSON to RecommendationParser and pins down three of its choices. These are
 * which hub link gives the leftmost leaf for a country, which image becomes an item's picture, and
 * which field becomes the subtitle.
 */
package com.ralverio.video.atv.psv.recommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralverio.video.atv.AppStart;
import com.ralverio.video.atv.psv.recommendations.query.Recommendation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendationParserTest {
  private final RecommendationParser parser = new RecommendationParser();

  /**
   * Lets the JSON be written with single quotes: every single quote becomes a double quote, so no
   * text value may contain one.
   */
  private static String json(String text) {
    return text.replace('\'', '"');
  }

  @Test
  public void usTakesTheFirstLinkWithoutTemplateDefOthersTheFirstLink() {
    String hub = json("{'links':[{'template_def':{},'leftmost_leaf':'tv'},{'leftmost_leaf':'movies'}]}");
    // For "US" the link carrying template_def is skipped and "movies" wins, while any other
    // country takes the first link. A US hub whose links all carry template_def gives null.
    assertEquals("movies", parser.parseLeftmostLeaf(hub, "US"));
    assertEquals("tv", parser.parseLeftmostLeaf(hub, "DE"));
    assertNull(parser.parseLeftmostLeaf(json("{'links':[{'template_def':{},'leftmost_leaf':'tv'}]}"),
        "US"));
  }

  @Test
  public void imageType6ThenLastType8AndReleaseYearOverProviderName() throws Exception {
    List<Recommendation> items = parser.parseRecommendations(json("{'links':["
        + "{'images':[{'type':'8','url':'a'},{'type':'6','url':'b'},{'type':'6','url':'c'}],"
        + "'provider_name':'Studio','release_year':'2001'},"
        + "{'images':[{'type':'8','url':'a'},{'type':'8','url':'d'},{'type':'1','url':'e'}],"
        + "'provider_name':'Studio'},"
        + "{'images':[{'type':'1','url':'e'}]}]}"));

    assertEquals(3, items.size());
    // The first type 6 image wins over a later type 6 and over type 8. Without type 6 the last
    // type 8 is taken ("d" over "a"). With neither, the URL is null but the item is still kept.
    assertEquals("b", items.get(0).getImageUrl());
    // release_year wins over provider_name as the subtitle, and with neither the subtitle is null.
    assertEquals("2001", AppStart.field(items.get(0), "subtitle"));
    assertEquals("d", items.get(1).getImageUrl());
    assertEquals("Studio", AppStart.field(items.get(1), "subtitle"));
    assertNull(items.get(2).getImageUrl());
    assertNull(AppStart.field(items.get(2), "subtitle"));
  }
}
