/*
 * Builds one recommendation card as a Notification from values stored by chained setters. build
 * downloads the card image through a new KamajiClient and picks a row group and sort key from the
 * id. It then wraps everything in a BigPictureStyle notification in the fast-lane color. Nothing
 * is reset after build, so a builder reused for several cards carries over any field that a later
 * card does not set.
 */
package com.ralverio.video.atv.psv.recommendations;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ralverio.util.DebugLog;
import com.ralverio.video.atv.R;

import java.io.File;

public class RecommendationBuilder {
  private int id;
  private int priority;
  private Context context;
  private int smallIcon;
  private String imageUrl;
  private String title;
  private String description;
  private String scaleFactor;
  private Bitmap bitmap;
  private String backgroundUri;
  private String rowName;
  private PendingIntent intent;

  /**
   * Only names the file, "tmp" plus the id plus ".png", in the cache directory; id 4 gives
   * tmp4.png. Nothing is read or written.
   */
  private static File getCacheFile(Context context, int id) {
    return new File(context.getCacheDir(), "tmp" + Integer.toString(id) + ".png");
  }

  public RecommendationBuilder() {

  }

  /**
   * setContext must be called first, because the cache file name, the client and the color lookup
   * all dereference context.
   */
  public Notification build() {
    Notification notification;
    Bundle bundle = new Bundle();

    DebugLog.debug ("RecommendationBuilder", "mID = " + id);

    if (getCacheFile(context, id) == null) {
      DebugLog.debug ("RecommendationBuilder", "bitmapFile is null on getNotificaiton");
    }

    // backgroundUri only decides whether this extra is added. The URI itself is built from the
    // app's authority and the id.
    if (backgroundUri != null) {
      bundle.putString(Notification.EXTRA_BACKGROUND_IMAGE_URI,
        Uri.parse("content://com.ralverio.video.atv/" +
          Integer.toString(id)).toString());
    }

    // Ids below 3 go to Top with sort key "1.0", ids 3 and 4 to Middle with "0.7", and ids of 5 or
    // more to Bottom with "0.3". For example, id 4 gives Middle and "0.7". Negative ids also land
    // in Top.
    if (id < 3) {
      rowName = "Top";
      scaleFactor = "1.0";
    }
    else if (id < 5) {
      rowName = "Middle";
      scaleFactor = "0.7";
    }
    else {
      rowName = "Bottom";
      scaleFactor = "0.3";
    }

    // The image is downloaded here, per card. A failed download, or a throw in this block, gives a
    // null bitmap.
    try {
      // Each build constructs a new client, which reloads both certificates from assets before
      // downloading.
      KamajiClient client = new KamajiClient(context);
      bitmap = client.fetchBitmap(imageUrl);
    }
    catch (Exception e) {
      bitmap = null;
      DebugLog.debug ("RecommendationBuilder", "Exception caught writing bitmap to file!" + e.toString());
    }

    // The row name becomes the group and the scale string the sort key. A failed download passes a
    // null bitmap to setLargeIcon.
    notification = new NotificationCompat.BigPictureStyle(
            new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setPriority(priority)
                    .setLocalOnly(true)
                    .setOngoing(true)
                    .setGroup(rowName)
                    .setSortKey(scaleFactor)
                    .setColor(context.getResources().getColor(R.color.fastlane_background))
                    .setCategory("recommendation")
                    .setLargeIcon(bitmap)
                    .setSmallIcon(smallIcon)
                    .setContentIntent(intent)
                    .setExtras(bundle))
                    .build();

    DebugLog.debug ("RecommendationBuilder", "Building notification - " + toString());
    return notification;
  }


  /**
   * Each setter returns this so calls chain, as the service does for every card.
   */
  public RecommendationBuilder setId(final int id) {
    this.id = id;
    return this;
  }

  public RecommendationBuilder setIntent(final PendingIntent intent) {
    this.intent = intent;
    return this;
  }

  public RecommendationBuilder setContext(final Context context) {
    this.context = context;
    return this;
  }

  public RecommendationBuilder setTitle(final String title) {
    this.title = title;
    return this;
  }

  public RecommendationBuilder setPriority(final int priority) {
    this.priority = priority;
    return this;
  }

  public RecommendationBuilder setDescription(final String description) {
    this.description = description;
    return this;
  }

  public RecommendationBuilder setSmallIcon(final int smallIcon) {
    this.smallIcon = smallIcon;
    return this;
  }

  public RecommendationBuilder setImageUrl(final String imageUrl) {
    this.imageUrl = imageUrl;
    return this;
  }

  @Override
  public String toString() {
    return "RecommendationBuilder{" +
      ", mId=" + id +
      ", mPriority=" + priority +
      ", mSmallIcon=" + smallIcon +
      ", mTitle='" + title +
      "', mDescription='" + description +
      "', mBitmap='" + bitmap +
      "', mBackgroundUri='" + backgroundUri +
      "', mIntent=" + intent +
      '}';
  }




}
