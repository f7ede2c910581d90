// Stand-in for the support library's notification builder (ab.d) and its big-picture style
// (ab.b), with only the members RecommendationBuilder calls. Each call hands on to the platform's
// Notification.Builder and Notification.BigPictureStyle, which build the notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

public class ab {

  /** The big-picture style over a builder. */
  public static class b {
    private final Notification.BigPictureStyle style;

    public b(d builder) {
      style = new Notification.BigPictureStyle(builder.builder);
    }

    /** Builds the notification. */
    public Notification a() {
      return style.build();
    }
  }

  /** The notification builder. */
  public static class d {
    final Notification.Builder builder;

    @SuppressWarnings("deprecation")
    public d(Context context) {
      builder = new Notification.Builder(context);
    }

    /** Auto-cancel. */
    public d b(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    /** Local only. */
    public d c(boolean localOnly) {
      builder.setLocalOnly(localOnly);
      return this;
    }

    /** Ongoing. */
    public d a(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    /** Title. */
    public d a(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    /** Text. */
    public d b(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    /** Priority. */
    @SuppressWarnings("deprecation")
    public d b(int priority) {
      builder.setPriority(priority);
      return this;
    }

    /** Group: the row the card goes to. */
    public d b(String group) {
      builder.setGroup(group);
      return this;
    }

    /** Sort key within the group. */
    public d c(String sortKey) {
      builder.setSortKey(sortKey);
      return this;
    }

    /** Accent colour. */
    public d c(int color) {
      builder.setColor(color);
      return this;
    }

    /** Category. */
    public d a(String category) {
      builder.setCategory(category);
      return this;
    }

    /** Large icon: the card's image. */
    public d a(Bitmap icon) {
      builder.setLargeIcon(icon);
      return this;
    }

    /** Small icon resource. */
    public d a(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    /** Intent sent when the card is chosen. */
    public d a(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    /** Extras of the notification. */
    public d a(Bundle extras) {
      builder.setExtras(extras);
      return this;
    }
  }
}
