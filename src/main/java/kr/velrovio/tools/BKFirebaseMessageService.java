/*
 * Handles Firebase Cloud Messaging callbacks. onNewToken sends a refreshed token to MainActivity's
 * registration task, or stores it in strPendingToken when no MainActivity instance exists yet.
 * onMessageReceived turns each incoming message into a notification on the "push" channel, and
 * tapping that notification launches BKSplashActivity.
 */
package kr.velrovio.tools;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.velrovio.iclooplayer.BKSplashActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

/**
 * Push messages: a new token is registered with the server through MainActivity (its handler gets
 * message 500), at once or when it starts; a received message is shown as a notification that
 * opens the app.
 */
public class BKFirebaseMessageService extends FirebaseMessagingService {
    private static final String TAG = BKFirebaseMessageService.class.getSimpleName();
    static final String CHANNEL_ID = "push";
    /** A token that came before MainActivity ran; MainActivity registers it when it starts. */
    public static String strPendingToken = null;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken :" + token);
        // g_main is checked at call time. If several tokens arrive before it is set, each one
        // overwrites the pending one, so only the latest is kept.
        if (MainActivity.g_main != null)
            MainActivity.g_main.new RegAuthKeyTask(token).execute();
        else
            strPendingToken = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The data-payload keys are read first as a fallback. When a notification payload is
        // present, it replaces both values, even if its title or body is null.
        String strTitle = remoteMessage.getData().get("title");
        String strBody = remoteMessage.getData().get("body");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            strTitle = notification.getTitle();
            strBody = notification.getBody();
        }
        Log.d(TAG, "onMessageReceived :" + strTitle + ", " + strBody);

        Intent intent = new Intent(this, BKSplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // The channel is created for every message. When a channel with this id already exists,
        // the system keeps it and may only update its name. Before Android 8 the compat call does
        // nothing.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getString(R.string.app_name)).build());
        // The id is the current millisecond count truncated to int, so messages get separate
        // notifications instead of replacing one another.
        manager.notify((int) System.currentTimeMillis(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(strTitle != null ? strTitle : getString(R.string.app_name))
                .setContentText(strBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build());
    }
}
