/*
 * Polls the page for its newest post about once an hour and posts a notification when that post
 * changes. scheduleAlarms sets a repeating alarm whose broadcast comes back to onReceive.
 * onReceive fetches the feed, and isNewPost compares the first item's id with the one kept in the
 * default shared preferences. A new post goes through loadPictureAndNotify to showNotification.
 * The broadcast is held open with goAsync, and each path through the shown callbacks ends in one
 * finish call; the picture load relies on the ImageLoader singleton having been initialized by the
 * application.
 */
package com.dorriren.fbapptemplate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.dorriren.fbapptemplate.activities.SplashActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.network.FBFeedGetter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Checks the page for a new post on each alarm and tells the user about it with a notification.
 */
public class FeedReceiver extends BroadcastReceiver {

    private static final String LAST_FEED_ID = "last_feed_id";
    private static final String CHANNEL_ID = "new_posts";
    /**
     * One fixed id, so a later new post replaces the earlier notification rather than adding a
     * second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The same PendingIntent each time, so scheduling again replaces the alarm.
     */
    public static void scheduleAlarms(Context context, String action) {
        // The component, the action and request code 0 are the same each time, so getBroadcast
        // returns the existing PendingIntent and setInexactRepeating replaces that alarm instead
        // of adding another.
        Intent intent = new Intent(context, FeedReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. When called at elapsed time T, the first
        // check comes near T + 1 h and later ones come roughly hourly, because the system may
        // batch inexact alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    /**
     * Fetches only the newest post. The first check only remembers its id; later a new id gives
     * one notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver's own context must not be kept past onReceive, but the callbacks below run
        // later.
        final Context appContext = context.getApplicationContext();
        // Keeps the receiver alive until the fetch and the picture are done.
        final PendingResult result = goAsync();

        new FBFeedGetter(appContext).getFeed(false, true, new FBFeedGetter.Listener() {
            @Override
            public void onFeedGet(List<FeedItem> feed) {
                // Only the newest post counts. An empty or null feed ends the broadcast with no
                // notification.
                FeedItem item = (feed == null || feed.isEmpty()) ? null : feed.get(0);
                if (item != null && isNewPost(appContext, item)) {
                    loadPictureAndNotify(appContext, item, result);
                } else {
                    finish(result);
                }
            }
        }, false);
    }

    /**
     * Remembers the post's id; true only when another id was remembered before.
     */
    private static boolean isNewPost(Context context, FeedItem item) {
        // Trace: on the first run lastId is null, so id A is stored and false is returned. A later
        // check on A returns false. Then B is stored and true is returned.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastId = prefs.getString(LAST_FEED_ID, null);
        if (item._id.equals(lastId)) {
            return false;
        }
        // commit writes before returning, so the next alarm's check sees this id.
        prefs.edit().putString(LAST_FEED_ID, item._id).commit();
        return lastId != null;
    }

    /**
     * The picture loads off the main thread; the notification goes out with or without it.
     */
    private static void loadPictureAndNotify(final Context context, final FeedItem item, final PendingResult result) {
        // With no picture, the notification goes out at once as text only.
        String picture = item.getPictureFromNotification();
        if (picture == null) {
            showNotification(context, item, null, result);
            return;
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Each of the three outcomes calls showNotification, so the broadcast is finished whether
        // or not the image loads.
        imageLoader.loadImage(picture, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showNotification(context, item, loadedImage, result);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showNotification(context, item, null, result);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                showNotification(context, item, null, result);
            }
        });
    }

    private static void showNotification(Context context, FeedItem item, Bitmap picture, PendingResult result) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = context.getString(R.string.app_name);

        Notification.Builder builder;
        // Notification channels are required from Android O. Creating the channel again on each
        // notification keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Intent open = new Intent(context, SplashActivity.class);
        // Needed to start an activity from a context that is not an activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.drawable.ic_launcher_appicon)
                .setContentTitle(appName)
                .setContentText(item._message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A picture is shown both as the large icon and in the expanded view, where the message
        // becomes the summary.
        if (picture != null) {
            builder.setLargeIcon(picture)
                    .setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(item._message));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
        finish(result);
    }

    /**
     * result is null when onReceive is called directly rather than through a broadcast.
     */
    private static void finish(PendingResult result) {
        if (result != null) {
            result.finish();
        }
    }
}
