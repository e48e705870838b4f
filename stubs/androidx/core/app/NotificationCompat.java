// Stand-in for androidx.core.app.NotificationCompat.Builder: builds a platform Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, String channelId) {
            // Wraps the platform builder that takes a channel id, which exists only from API 26.
            // AndroidX also builds notifications on older releases.
            b = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setLargeIcon(Bitmap icon) { b.setLargeIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }
        public Builder setChannelId(String channelId) { b.setChannelId(channelId); return this; }
        public Builder setGroup(String group) { b.setGroup(group); return this; }
        public Builder setGroupSummary(boolean summary) { b.setGroupSummary(summary); return this; }
        public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) { b.addAction(icon, title, intent); return this; }
        public Notification build() { return b.build(); }
    }
}
