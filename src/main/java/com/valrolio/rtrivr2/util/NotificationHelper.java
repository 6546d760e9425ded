/*
 * Prepares one notification at a time and posts it through the system NotificationManager. Each
 * build method replaces the shared builder, and on API 26 and up it first registers a channel
 * under the helper's channelId. showNotification then posts whichever builder was built last. The
 * order matters: showNotification does nothing until a build method has run, and a second build
 * before showing throws away the first. The helper wraps the given context, so system services and
 * the application context come from it.
 */
package com.valrolio.rtrivr2.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class NotificationHelper  extends ContextWrapper {

    /**
     * Looked up on first use by getNotificationManager and kept for the helper's lifetime.
     */
    private NotificationManager notificationManager;
    /**
     * The notification prepared by the latest build call. It is null until one runs, and
     * showNotification and getBuilder read it.
     */
    private Notification.Builder builder;
    /**
     * Every channel this helper creates uses this id and name, so on API 26 and up all of its
     * build methods share one channel.
     */
    private String channelId, channelName;

    /**
     * The same context passed to ContextWrapper; it supplies string resources and the package
     * name.
     */
    private Context context;

    public NotificationHelper(Context context, String channelId, String channelName) {
        super(context);
        this.context = context;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    private NotificationManager getNotificationManager() {
        // Fetched once and cached, so later calls reuse the same manager.
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return this.notificationManager;
    }

    /**
     * Prepares, but does not post, a notification with no sound; showNotification shows it. title is a
     * string resource ID and message is plain text. importance is used only on API 26+, where it
     * goes to the channel.
     */
    public void buildSilentNotification(int title, String message, int importance) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setShowBadge(false);
            // On API 26 and up the channel's sound is what counts, so clearing it here is what
            // makes the notification silent.
            notificationChannel.setSound(null, null);
            // If a channel with this id already exists, creating it again does not change its
            // sound or vibration. The settings of the first channel made under channelId therefore
            // stay in force for later build calls.
            getNotificationManager().createNotificationChannel(notificationChannel);
            // Auto-cancel removes the notification when tapped. setWhen stamps the build time, not
            // the time showNotification posts it.
            builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(context.getResources().getString(title))
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
        } else {
            // Below API 26 there are no channels, so setSound(null) on the builder itself keeps it
            // silent.
            builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(context.getResources().getString(title))
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setSound(null);
        }
    }

    /**
     * Prepares an alert with the default notification sound and vibration. Nothing is shown until
     * showNotification.
     */
    public void buildAlertNotification(int title, String message, int importance) {
        // The system's default notification sound, used for both the channel and the pre-26
        // builder.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Tags the sound as a notification sound for the channel's audio playback.
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(soundUri, attributes);
            // Pattern in milliseconds: wait 0, vibrate 300, pause 500, vibrate 700.
            notificationChannel.setVibrationPattern(new long[] { 0, 300, 500, 700 });
            // The channel needs vibration enabled as well as a pattern before it vibrates.
            notificationChannel.enableVibration(true);
            getNotificationManager().createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(context.getResources().getString(title))
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
        } else {
            // Below API 26 there is no channel, so the same sound and vibration pattern go
            // straight on the builder.
            builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(context.getResources().getString(title))
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setSound(soundUri)
                    .setVibrate(new long[] { 0, 300, 500, 700 });
        }
    }

    /**
     * Prepares an alert like buildAlertNotification, with a raw resource as its sound and the
     * channel name as its title. Nothing is shown until showNotification.
     */
    public void buildSoundNotification(int sound, String message, int importance) {
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setShowBadge(false);
            // Unlike buildAlertNotification, this channel gets no vibration setting.
            notificationChannel.setSound(soundUri, attributes);
            getNotificationManager().createNotificationChannel(notificationChannel);
            // Only the constructor differs between API paths here; the shared content is applied
            // below for both.
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            // Below API 26 the raw-resource sound goes on the builder.
            builder = new Notification.Builder(getApplicationContext()).setSound(soundUri);
        }
        // The title is the channel name rather than a string resource.
        builder.setContentTitle(channelName)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
    }

    /**
     * Prepares a notification whose title and message are both string resource IDs. No sound or
     * vibration is set, so on API 26 and up the new channel's defaults apply, and below that the
     * builder's defaults. Nothing is shown until showNotification.
     */
    public void buildNotification(int title, int message, int importance) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setShowBadge(false);
            getNotificationManager().createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(context.getResources().getString(title))
                    .setContentText(context.getResources().getString(message))
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
        } else {

            // Below API 26 the content is the same, with no channel.
            builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(context.getResources().getString(title))
                    .setContentText(context.getResources().getString(message))
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
        }
    }

    /**
     * Returns the last built builder, or null before any build call. Changes made to it appear in
     * the next showNotification.
     */
    public Notification.Builder getBuilder() {
        return builder;
    }

    /**
     * Posts the last built notification under id; posting again with the same id replaces the one
     * already shown. Nothing happens if no build method has run.
     */
    public void showNotification(int id) {
        if (builder != null) {
            // build() runs at each post, so the same builder can be shown again after it is
            // adjusted.
            getNotificationManager().notify(id, builder.build());
        }
    }
}
