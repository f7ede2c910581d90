// Stand-in for the support library's notification builder (NotificationCompat.Builder) and its
// big-picture style (NotificationCompat.BigPictureStyle), with only the members
// RecommendationBuilder calls. Each call hands on to the platform's Notification.Builder and
// Notification.BigPictureStyle, which build the notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

public class NotificationCompat {

  /** The big-picture style over a builder. */
  public static class BigPictureStyle {
    private final Notification.BigPictureStyle style;

    public BigPictureStyle(Builder builder) {
      style = new Notification.BigPictureStyle(builder.builder);
    }

    /** Builds the notification. */
    public Notification build() {
      return style.build();
    }
  }

  /** The notification builder. */
  public static class Builder {
    /**
     * This stub hands every setter straight to the platform builder, so calls such as setGroup,
     * setColor, setCategory or setExtras need a platform level that has them; the support
     * library's builder keeps the values itself and applies only what the device supports.
     */
    final Notification.Builder builder;

    @SuppressWarnings("deprecation")
    public Builder(Context context) {
      builder = new Notification.Builder(context);
    }

    /** Auto-cancel. */
    public Builder setAutoCancel(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    /** Local only. */
    public Builder setLocalOnly(boolean localOnly) {
      builder.setLocalOnly(localOnly);
      return this;
    }

    /** Ongoing. */
    public Builder setOngoing(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    /** Title. */
    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    /** Text. */
    public Builder setContentText(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    /** Priority. */
    @SuppressWarnings("deprecation")
    public Builder setPriority(int priority) {
      builder.setPriority(priority);
      return this;
    }

    /** Group: the row the card goes to. */
    public Builder setGroup(String group) {
      builder.setGroup(group);
      return this;
    }

    /** Sort key within the group. */
    public Builder setSortKey(String sortKey) {
      builder.setSortKey(sortKey);
      return this;
    }

    /** Accent colour. */
    public Builder setColor(int color) {
      builder.setColor(color);
      return this;
    }

    /** Category. */
    public Builder setCategory(String category) {
      builder.setCategory(category);
      return this;
    }

    /** Large icon: the card's image. */
    public Builder setLargeIcon(Bitmap icon) {
      builder.setLargeIcon(icon);
      return this;
    }

    /** Small icon resource. */
    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    /** Intent sent when the card is chosen. */
    public Builder setContentIntent(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    /** Extras of the notification. */
    public Builder setExtras(Bundle extras) {
      builder.setExtras(extras);
      return this;
    }
  }
}
