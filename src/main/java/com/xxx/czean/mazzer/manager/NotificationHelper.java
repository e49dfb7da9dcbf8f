/*
 * Builds notifications through NotificationCompat after making sure both channels exist on O and
 * up; both kinds open an activity through pendingActivity. The resident notification always uses
 * RESIDENT_ID, so posting it again replaces it, and the monitor service passes the same id to
 * startForeground. Prompts use the caller's id for both the notification and the PendingIntent
 * request code, so prompts with different ids keep separate intents. The singleton has no fields,
 * so every call behaves the same.
 */
package com.xxx.czean.mazzer.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.xxx.czean.mazzer.MainActivity;
import com.xxx.czean.mazzer.R;

/**
 * Posts the resident notification (also the monitor service's foreground notification) and the
 * one-off prompts, each on its channel on Android O and up.
 */
public class NotificationHelper {

    /**
     * Shared with startForeground in the monitor service; a later notify with this id updates that
     * foreground notification in place.
     */
    public static final int RESIDENT_ID = 100;
    /**
     * Channel ids; after first creation the system keeps each channel's user settings under its
     * id, so renaming an id creates a new channel.
     */
    static final String CHANNEL_RESIDENT = "resident";
    static final String CHANNEL_PROMPT = "prompt";

    private static NotificationHelper instance;

    /**
     * Lazy creation is synchronized so concurrent first calls get one instance.
     */
    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Shows (show true) or removes the ongoing notification that opens the home screen.
     */
    public void showResidentNotification(Context context, boolean show) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (show) {
            // Builds the notification again each time, so every call refreshes the boost percent
            // in the text.
            manager.notify(RESIDENT_ID, buildResidentNotification(context));
        } else {
            manager.cancel(RESIDENT_ID);
        }
    }

    public Notification buildResidentNotification(Context context) {
        ensureChannels(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("NOTIFICATION_NAME", "resident");
        // The current percent from CleanPolicy.getBoostPercent is formatted into the resource
        // string.
        String text = context.getString(R.string.notify_resident_text, CleanPolicy.getBoostPercent(context));
        return new NotificationCompat.Builder(context, CHANNEL_RESIDENT)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingActivity(context, RESIDENT_ID, intent))
                .build();
    }

    /**
     * Posting again with the same id replaces the earlier prompt; auto-cancel removes it when
     * tapped, and a null text leaves the body line empty.
     */
    public void showNotification(Context context, int id, CharSequence title, CharSequence text, Intent intent) {
        ensureChannels(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_PROMPT)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingActivity(context, id, intent));
        if (text != null) {
            builder.setContentText(text);
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    private static PendingIntent pendingActivity(Context context, int requestCode, Intent intent) {
        // FLAG_UPDATE_CURRENT puts the new intent's extras into an existing PendingIntent with the
        // same request code; FLAG_IMMUTABLE is only defined from M on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /**
     * Called before every post; creating a channel that already exists does not reset the
     * importance the user chose, so repeating it is cheap.
     */
    private static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no manager no channel is created, and the method returns quietly.
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_RESIDENT,
                context.getString(R.string.notify_channel_resident), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_PROMPT,
                context.getString(R.string.notify_channel_prompt), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
