package com.dravabex.sylvain.pimpmywall.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.cropandset.CropAndSetWallpaperActivity;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.RestoreWallpaperService;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.SaveWallpaperService;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;

/**
 * <p>
 * Utility used when we create notifications.
 * </p>
 */

public final class NotificationUtils {

    /**
     * On API 26+ the system keeps channels by these ids. Renaming one creates a new channel and
     * leaves the old one in the user's settings.
     */
    private static final String WALLPAPER_CHANNEL_ID = "WALLPAPER_CHANNEL_ID";
    private static final String FRIENDS_CHANNEL_ID = "FRIENDS_CHANNEL_ID";
    private static final String PIMP_COMING_ID = "PIMP_COMING_ID";

    private NotificationUtils() {}

    /**
     * Display a notification to warn the user that a new era of pimped ultra random image is
     * available to be used as his/her new wallpaper !
     *
     * @param description is the description of the image
     * @param imageUrl is the url of the pimped wallpaper to apply
     * @param senderName is the friend name who sent it to the user
     */
    public static void displayWallpaperNotification(@NonNull Context context, @NonNull String imageUrl, @NonNull String senderName,
                                                    @NonNull String description, @NonNull String imageUrlAndName) {

        // On API 26+ a notification posted to a channel that does not exist is not shown, so the
        // channel is created first. Once it exists, this call does nothing.
        createWallReceivedChannel(context);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Auto-cancel dismisses the notification only when its body is tapped. Tapping an action
        // button does not dismiss it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, WALLPAPER_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_image)
                .setColor(context.getResources().getColor(R.color.primary))
                .setContentTitle(context.getString(R.string.notif_pimped, senderName))
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(getLauncherIntent(context, false))
                .addAction(new NotificationCompat.Action(R.drawable.ic_photo_album_white_24dp,
                        context.getString(R.string.notification_restore), getRestoreWallpaperIntent(context)))
                .addAction(new NotificationCompat.Action(R.drawable.ic_crop_rotate_white_24dp,
                        context.getString(R.string.wallpaper_crop), getCropWallpaperIntent(context, imageUrl)));

        // Only display the save button if option has not been activate (or already save image)
        boolean autoSave = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferencesManager.PREF_SAVE_ALL_IMAGES, false);
        // The save action shows only while the save-all preference is off, which is also its
        // default when unset. Actions appear in this order: restore, crop, then save.
        if(!autoSave) {
            notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_file_download_white_24dp,
                    context.getString(R.string.notification_save), getSaveWallpaperIntent(context, imageUrl)));
        }

        // Get an instance of NotificationManager//
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id comes from imageUrlAndName. A later notification with the same string replaces
        // this one, and so does any other string with the same hash.
        notificationManager.notify(imageUrlAndName.hashCode(), notificationBuilder.build());
    }

    /**
     * Display a notification to warn the user that he/she received a friend request from someone.
     *
     * @param context application ctx
     * @param senderName is the name of the sender displayed to the user
     */
    public static void displayFriendRequestNotification(@NonNull Context context, @NonNull String senderName) {

        // Friend requests and friend answers share this channel, so muting it silences both.
        createFriendsChannel(context);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, FRIENDS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_image)
                .setColor(context.getResources().getColor(R.color.primary))
                .setContentTitle(context.getString(R.string.notif_friend_request_title) + " " + senderName)
                .setContentText(context.getString(R.string.notif_friend_request_message, senderName))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(getLauncherIntent(context, true))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notif_friend_request_message, senderName))
                );

        // Get an instance of NotificationManager//
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Friend answers post under this same id for the same sender. An answer from a sender
        // therefore replaces a pending request notification from them.
        notificationManager.notify(senderName.hashCode(), notificationBuilder.build());
    }

    /**
     * Display a notification to warn the user that we got an answer on a friend request!
     *
     * @param context application ctx
     * @param senderName is the name of the sender displayed to the user
     */
    public static void displayFriendAnswerNotification(@NonNull Context context, @NonNull String senderName) {

        createFriendsChannel(context);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, FRIENDS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_image)
                .setColor(context.getResources().getColor(R.color.primary))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notif_friend_request_accepted, senderName))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(getLauncherIntent(context, false))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notif_friend_request_accepted, senderName))
                );

        // Get an instance of NotificationManager//
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This id matches the friend request id for this sender, so the request notification is
        // replaced rather than shown next to it.
        notificationManager.notify(senderName.hashCode(), notificationBuilder.build());
    }

    /**
     * Warn the user that a new pimped wallpaper is coming (as a notification).
     * The notification shows an indeterminate progress and a cancel action.
     *
     * @return {@link Notification} to display
     */
    public static Notification getPimpComingNotification(@NonNull Context context, @NonNull String senderName,
                                                         @NonNull PendingIntent cancelIntent) {

        // This only builds the notification; the caller posts it. The channel is created here so
        // it already exists at that point.
        createPimpComingChannel(context);

        // At the click on the notification I want to launch the app to get to our image view.

        return new NotificationCompat.Builder(context, PIMP_COMING_ID)
                .setSmallIcon(R.drawable.ic_notif_image)
                .setColor(context.getResources().getColor(R.color.primary))
                .setContentTitle(context.getString(R.string.notif_pimpe_coming_title))
                .setContentText(context.getString(R.string.notif_pimpe_coming_message, senderName))
                .setAutoCancel(true)
                .setContentIntent(getLauncherIntent(context, false))
                .setProgress(0, 0, true)
                .addAction(0, context.getString(R.string.notif_pimpe_cancel_action),
                        cancelIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        context.getString(R.string.notif_pimpe_coming_message, senderName)))
                .build();
    }

    /**
     * Create a notification channel for the notification we want to create about receiving a pimped
     * wallpaper.
     *
     * @param context application ctx
     */
    private static void createWallReceivedChannel(Context context) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel is created, the app can no longer change its importance, vibration or
            // lights. Creation runs only while the channel is missing, so editing these values
            // reaches only installs that never had the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // If channel not existing create it.
            if (notificationManager.getNotificationChannel(WALLPAPER_CHANNEL_ID) == null) {

                // Channel Name
                String name = context.getString(R.string.wallpaper_channel_name);
                // Channel Description
                String description = context.getString(R.string.wallpaper_channel_description);

                NotificationChannel channel = new NotificationChannel(WALLPAPER_CHANNEL_ID, name, importance);
                channel.setDescription(description);

                // Customisation
                channel.enableVibration(true);
                channel.enableLights(true);

                // Register the channel with the system.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Builds the channel for friend requests and answers. It follows the same create-once rule as
     * the wallpaper channel.
     */
    private static void createFriendsChannel(Context context) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // If channel not existing create it.
            if (notificationManager.getNotificationChannel(FRIENDS_CHANNEL_ID) == null) {

                // Channel Name
                String name = context.getString(R.string.friends_channel_name);
                // Channel Description
                String description = context.getString(R.string.friends_channel_description);

                NotificationChannel channel = new NotificationChannel(FRIENDS_CHANNEL_ID, name, importance);
                channel.setDescription(description);

                // Customisation
                channel.enableVibration(true);
                channel.enableLights(true);

                // Register the channel with the system.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Builds the channel for the in-progress notification. It follows the same create-once rule as
     * the other channels.
     */
    private static void createPimpComingChannel(@NonNull Context context) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Minimum importance keeps the progress notification silent and low in the shade.
            // Vibration and lights are off to match.
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // If channel not existing create it.
            if (notificationManager.getNotificationChannel(PIMP_COMING_ID) == null) {

                // Creates the functionality group with a name.
                String name = context.getString(R.string.wallpaper_coming_channel_name);
                String description = context.getString(R.string.wallpaper_coming_channel_description);

                NotificationChannel channel = new NotificationChannel(PIMP_COMING_ID, name, importance);
                channel.setDescription(description);

                // Customisation
                channel.enableVibration(false);
                channel.enableLights(false);

                // Register the channel with the system.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Get the pending that is used when the user hit the notification.
     *
     * @return {@link PendingIntent} of the app !
     */

    private static PendingIntent getLauncherIntent(@NonNull Context context, boolean showNotification) {

        // At the click on the notification I want to launch the app to get to our image view.
        Intent intent = new Intent(context, SplashScreenActivity.class);

        // If SplashScreenActivity is already in the task, CLEAR_TOP closes the activities above it
        // rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Show notifications ?
        if (showNotification) {
            // The extra is only put when true. Otherwise the receiver finds it missing, not false.
            intent.putExtra(SplashScreenActivity.EXTRA_SHOW_NOTIFICATIONS, showNotification);
        }

        // Extras are ignored when matching, so each kind of launcher intent has its own request
        // code. Earlier notifications of that kind keep sharing the same, still valid, intent.
        return PendingIntent.getActivity(context, showNotification ? 1 : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Return the intent that will restore the new wallpaper to the original.
     *
     * @param context valid {@link Context}
     * @return a {@link PendingIntent} that will start a {@link com.dravabex.sylvain.pimpmywall.service.wallpaper.RestoreWallpaperService}
     */
    private static PendingIntent getRestoreWallpaperIntent(@NonNull Context context) {
        Intent serviceIntent = new Intent (context, RestoreWallpaperService.class);
        // Request code 1 keeps the restore intent apart; the save and crop intents use their
        // image URL's hash, so each notification keeps its own image.
        return PendingIntent.getService(
                context,
                1,
                serviceIntent,
                PendingIntent.FLAG_ONE_SHOT); // Can only be used once.
    }

    /**
     * Return the intent that will save the new pimped wallpaper on the user's device.
     *
     * @param context valid {@link Context}
     * @param imageUrl is the url of the image that has to be saved
     * @return a {@link PendingIntent} that will start a {@link SaveWallpaperService}
     */
    private static PendingIntent getSaveWallpaperIntent(@NonNull Context context, @NonNull String imageUrl) {
        Intent serviceIntent = new Intent (context, SaveWallpaperService.class);
        Bundle extras = new Bundle();
        extras.putString(SaveWallpaperService.EXTRA_IMAGE_URL, imageUrl);
        serviceIntent.putExtras(extras);
        return PendingIntent.getService(
                context,
                imageUrl.hashCode(),
                serviceIntent,
                PendingIntent.FLAG_ONE_SHOT); // Can only be used once.
    }

    /**
     * Start an activity that allows the user to crop the applied pimped wallpaper
     *
     * @param context valid {@link Context}
     * @param imageUrl is the url of the pimped wall
     * @return a {@link PendingIntent} that will start a {@link CropAndSetWallpaperActivity}
     */
    private static PendingIntent getCropWallpaperIntent (@NonNull Context context, @NonNull String imageUrl) {

        // The activity's own factory builds the intent, so its flags and extras are decided there,
        // not here.
        return PendingIntent.getActivity(
                context,
                imageUrl.hashCode(),
                CropAndSetWallpaperActivity.getNewTaskIntent(context, imageUrl),
                0); // No flags because we create a new task each time
    }
}
