/*
 * Refreshes the recommendation cards each time the service handles an intent. A chain of requests
 * feeds each response into the next: the geo lookup gives the country, which opens the session;
 * the stores response gives the hub URL, the hub gives the feed link, and the feed gives the list.
 * Descriptions are then fetched one by one. Each item is posted as a notification from one shared
 * RecommendationBuilder.
 */
package com.ralverio.video.atv.psv.recommendations;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralverio.util.DebugLog;
import com.ralverio.video.atv.R;
import com.ralverio.video.atv.StoreActivity;
import com.ralverio.video.atv.psv.recommendations.query.Recommendation;
import com.ralverio.video.atv.psv.recommendations.query.RecommendationQuery;

import java.util.List;

public class UpdateRecommendationsService extends IntentService {
  private NotificationManager notificationManager;
  private KamajiClient client;
  private RecommendationParser parser = new RecommendationParser();
  private List<Recommendation> recommendations;

  public UpdateRecommendationsService() {
    super("RecommendationService");
  }

  /**
   * The data URI carries the content id, so different ids get separate PendingIntents despite
   * request code 0. A repeated id updates its existing PendingIntent.
   */
  private PendingIntent buildDetailIntent(final String contentId) {
    String url = "https://#productDetailView/" + contentId;
    Intent intent = new Intent("com.ralverio.video.atv.VIEW", Uri.parse(url));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
    taskStackBuilder.addParentStack(StoreActivity.class);
    taskStackBuilder.addNextIntent(intent);

    return taskStackBuilder.getPendingIntent(
      0,
      PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private String fetchStores() {
    String stores = client.fetchStores();
    DebugLog.debug("UpdateRecommendationsService", "Movie feed result:" + stores);
    return stores;
  }

  private String fetchSession(String countryCode) {
    String data = client.fetchSession(countryCode);
    DebugLog.debug("UpdateRecommendationsService", "Movie feed result:" + data);
    return data;
  }

  /**
   * Makes one blocking request per item, in list order. A failed request or parse gives a query
   * with no text, which is still copied into the item.
   */
  private void loadDescriptions() {
    for (int i=0; i<recommendations.size(); i++) {
      String url = recommendations.get(i).getUrl();
      String data = client.request(url, null, false);
      RecommendationQuery query = parser.parseDescription(data);

      recommendations.get(i).setDescription(query.getQuery());
    }
  }

  private String fetchUrl(String urlLink) {
    String result = client.fetchUrl(urlLink);
    DebugLog.debug("UpdateRecommendationsService", "Movie feed result:" + result);
    return result;
  }

  private String fetchFeed(String urlLink) {
    String data = client.fetchFeed(urlLink);
    DebugLog.debug("UpdateRecommendationsService", "Movie feed result:" + data);
    return data;
  }

  /**
   * IntentService runs this on its worker thread, so the blocking network calls stay off the main
   * thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      client = new KamajiClient(getApplicationContext());
      String country_code = parser.parseDataField(client.fetchGeoLocation());
      // The session request goes out with cookie assignment on before any store call; its parsed
      // locale is not kept.
      parser.parseLocale(fetchSession(country_code));
      String stores = fetchStores();
      String baseUrlLink = parser.parseHubBaseUrl(stores);

      DebugLog.debug("UpdateRecommendationsService", "Updating recommendation cards");

      String hubResponse = fetchUrl(baseUrlLink);
      String movieFeedUrl = parser.parseLeftmostLeaf(hubResponse, country_code);
      String feed = fetchFeed(movieFeedUrl);
      recommendations = parser.parseRecommendations(feed);

      if (recommendations != null) {
        DebugLog.debug("UpdateRecommendationsService", "got product list and is parsed");
        loadDescriptions();
      }

      if (notificationManager == null) {
        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
      }

      RecommendationBuilder builder = new RecommendationBuilder()
              .setContext(getApplicationContext())
              .setSmallIcon(R.drawable.ic_launcher);

      int id = 0;
      // id advances with i, so cards get ids 1 to n and priorities n down to 1. With three items,
      // ids 1, 2 and 3 get priorities 3, 2 and 1, which puts ids 1 and 2 in Top and id 3 in
      // Middle.
      for (int i = 0; i < recommendations.size(); ++i) {
        client.fetchBitmap(recommendations.get(i).getImageUrl());

        Notification notification = builder.
                setId(id + 1).
                setPriority(recommendations.size() - id).
                setTitle(recommendations.get(i).getTitle()).
                setSmallIcon(R.drawable.ic_launcher).
                setImageUrl(recommendations.get(i).getImageUrl()).
                setDescription(recommendations.get(i).getDescription()).
                setIntent(buildDetailIntent(recommendations.get(i).getId())).build();

        // Posting with an id already in use replaces that card, so each run overwrites cards 1 to
        // n.
        notificationManager.notify(id + 1, notification);
        ++id;
      }
    } catch (Exception e) {
      // Any exception ends the run at that point; cards already posted stay.
      Log.e("UpdateRecommendationsService", "Unable to update recommendation", e);
    }
  }
}
