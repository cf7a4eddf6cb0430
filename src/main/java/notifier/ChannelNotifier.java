/*
 * Each sendNotification call makes sure the channel exists, builds an intent for the notification
 * type, and posts an auto-cancelling notification whose tap starts that intent.
 * NotificationChannel is an API 26 class, so this runs only on Android O and later.
 */
package notifier;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.view.activity.SplashActivity;
import com.project.xenotictracker.view.fragment.FragmentDetailNotificationActivity;

import com.project.xenotictracker.R;
import util.AppSettings;

/** Posts push notifications on Android O and later, in one channel; a tap opens the screen the type aims at. */
public class ChannelNotifier {
    private static final String CHANNEL = "messages";
    private final Context context;

    public ChannelNotifier(Context context) {
        this.context = context;
    }

    /** type 0 news, 1 alarm, 2 ticket; targetId is the news, alarm or ticket id. */
    public void sendNotification(int type, String body, String title, String targetId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does no harm, so calling this on every post keeps
        // the channel in place without separate setup.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        Intent intent;
        // Any type other than 0 or 1 falls through to the ticket branch.
        if (type == 0) {
            intent = new Intent(context, FragmentDetailNotificationActivity.class).putExtra("newsId", targetId);
        } else if (type == 1) {
            // Alarms open the Google map or the Neshan detail screen, depending on the stored map
            // choice.
            intent = new Intent(context, AppSettings.isGoogleMapEnabled(context) ? NotificationDetailActivity.class : NotificationDetailNeshanActivity.class).putExtra("id", targetId);
        } else {
            // a ticket opens in MainActivity, which SplashActivity reaches with these extras
            intent = new Intent(context, SplashActivity.class).putExtra("ticket", targetId).putExtra("subject", title);
        }
        // Set for every type, so the opened screen can tell it came from a notification. NEW_TASK
        // is required because the context need not be an activity.
        intent.putExtra("isFromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The time, cut to int, serves as both notification id and request code. Each post
        // therefore gets its own id and does not replace an earlier notification or its extras.
        int id = (int) System.currentTimeMillis();
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. UPDATE_CURRENT refreshes
        // the extras if a request code repeats.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
