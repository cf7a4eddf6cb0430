/*
 * Receives Firebase Cloud Messaging messages, including ones rebuilt from raw intent extras, and
 * handles those that carry a notification payload. The message type comes from which id key its
 * data holds: "alarmId", then "newsId", then "ticket". The id is saved through AppSettings and a
 * notification is shown. State passes through instance fields: onMessageReceived sets data,
 * handleMessage sets title, body, targetId and notificationType, and storeTargetId and
 * showNotification then read those fields, so they must run in that order. Below Android O the
 * notification is built here with its own tap intent; from O on it is handed to ChannelNotifier.
 */
package com.project.xenotictracker.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.view.fragment.AddTicketFragment;
import com.project.xenotictracker.view.fragment.FragmentDetailNotificationActivity;

import java.util.Map;

import org.json.JSONObject;

import notifier.ChannelNotifier;

import util.AppSettings;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Type codes stored in notificationType and passed as the first argument to
     * ChannelNotifier.sendNotification.
     */
    private static final int News_Type = 0;
    private static final int Alarm_Type = 1;
    private static final int Ticket_Type = 2;

    private JSONObject data;
    /**
     * -1 means no type has been chosen yet. These fields are not reset between messages, so they
     * keep the last message's values.
     */
    private int notificationType = -1;
    private String targetId = "";
    private String title = "", body = "";

    private ChannelNotifier channelNotifier;

    /**
     * Keys are tested in a fixed order, so a message with both "alarmId" and "newsId" is treated
     * as an alarm. A message with none of the three keys stores nothing and shows nothing.
     * notificationType must be set before storeTargetId, because that method branches on the
     * field.
     */
    private void handleMessage(RemoteMessage message) {
        if (data.has("alarmId")) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
            targetId = message.getData().get("alarmId");
            notificationType = Alarm_Type;
            storeTargetId(targetId);
            showNotification();
        } else if (data.has("newsId")) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
            targetId = message.getData().get("newsId");
            notificationType = News_Type;
            storeTargetId(targetId);
            showNotification();
        } else if (data.has("ticket")) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
            targetId = message.getData().get("ticket");
            notificationType = Ticket_Type;
            storeTargetId(targetId);
            showNotification();
        }
    }

    /**
     * News and ticket ids are parsed as ints, while alarm ids are stored as strings. A non-numeric
     * news or ticket id throws NumberFormatException here, which handleMessage does not catch, so
     * showNotification is never reached.
     */
    private void storeTargetId(String targetId) {
        if (notificationType == News_Type) {
            AppSettings.setNewsId(MyFirebaseMessagingService.this, Integer.parseInt(targetId));
        } else if (notificationType == Alarm_Type) {
            AppSettings.setAlarmId(MyFirebaseMessagingService.this, targetId);
        } else if (notificationType == Ticket_Type) {
            AppSettings.setTicketId(MyFirebaseMessagingService.this, Integer.parseInt(targetId));
        }
    }

    private void showNotification() {
        try {

            // The current time in milliseconds is narrowed to int to give a per-message id. The
            // same value is reused below as the PendingIntent request code.
            final int notificationId = (int) System.currentTimeMillis();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(body);


                // dismiss the notification once it is tapped
                mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

                Intent resultIntent;
                // A tap target is attached only when this setting is on; otherwise the
                // notification has no content intent.
                if (AppSettings.shouldOpenDetail(MyFirebaseMessagingService.this)) {
                    if (notificationType == News_Type) {

                        resultIntent = new Intent(MyFirebaseMessagingService.this, FragmentDetailNotificationActivity.class);
                        resultIntent.putExtra("isFromNotification", true);
                        resultIntent.putExtra("id", Integer.valueOf(targetId));

                    } else if (notificationType == Alarm_Type) {
                        // The alarm detail screen is chosen by the map setting.
                        if (AppSettings.isGoogleMapEnabled(this)) {
                            resultIntent = new Intent(MyFirebaseMessagingService.this, NotificationDetailActivity.class);
                        } else {
                            resultIntent = new Intent(MyFirebaseMessagingService.this, NotificationDetailNeshanActivity.class);
                        }
                        resultIntent.putExtra("isFromNotification", true);
                        resultIntent.putExtra("id", targetId);
                    } else if (notificationType == Ticket_Type) {

                        resultIntent = new Intent(MyFirebaseMessagingService.this, AddTicketFragment.class);
                        resultIntent.putExtra("isFromNotification", true);
                        resultIntent.putExtra("subject", title);
                        resultIntent.putExtra("ticketId", Integer.valueOf(targetId));

                    }
                    else {
                        resultIntent = null;
                    }
                    // Because the request code is the per-notification id, FLAG_UPDATE_CURRENT
                    // does not overwrite the extras of an earlier notification's pending intent.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(resultPendingIntent);

                    mBuilder.setAutoCancel(true);

                }
                Notification notif = mBuilder.build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(notificationId, notif);
            } else {

                // The same call is made for each of the three known types. When notificationType
                // is still -1, nothing is sent.
                channelNotifier = new ChannelNotifier(this);
                if (notificationType == News_Type) {
                    channelNotifier.sendNotification(notificationType, body, title, targetId);
                } else if (notificationType == Alarm_Type) {
                    channelNotifier.sendNotification(notificationType, body, title, targetId);
                } else if (notificationType == Ticket_Type) {
                    channelNotifier.sendNotification(notificationType, body, title, targetId);
                }

            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When the intent has extras, each extra is read as a string and added as data to a new
     * RemoteMessage, which goes straight to onMessageReceived instead of through the superclass.
     * Intents without extras, and any exception while rebuilding, fall back to the default
     * handling.
     */
    @Override
    public void handleIntent(Intent intent) {
        try {
            if (intent.getExtras() != null) {
                RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
                for (String key : intent.getExtras().keySet()) {
                    builder.addData(key, intent.getExtras().getString(key));
                }
                onMessageReceived(builder.build());
            } else {
                super.handleIntent(intent);
            }

        } catch (Exception e) {
            super.handleIntent(intent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        System.out.println("RemoteMessage: " + message);
        if (message == null) return;
        Map<String, String> params;
        params = message.getData();
        // handleMessage tests keys on this JSONObject, which is built from the data map, so it
        // must be assigned before handleMessage runs.
        data = new JSONObject(params);

        // only messages carrying a notification payload are handled
        if (message.getNotification() != null) {
            // The new-notification flag is set before the type is checked, so it is set even when
            // handleMessage finds no known key.
            AppSettings.setNewNotification(this, true);
            this.handleMessage(message);
        }
    }


}
