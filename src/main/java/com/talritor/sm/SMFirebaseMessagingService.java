/*
 * Turns incoming Firebase data messages into system notifications and handles push token changes.
 * onMessageReceived reads a JSON string from the message's "data" entry. It derives the text,
 * sound, vibration and whether the message concerns purchases, and passes them to
 * showNotification. When the repository is already initialized it also asks it to reload messages.
 * onNewToken subscribes to the "all" topic and stores the new token in the repository.
 */
package com.talritor.sm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SMFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Builds and posts one notification; tapping it opens SMMainActivity with in_purchases set,
     * which that activity uses to pick the purchases or messages page. Without a
     * NotificationManager nothing is shown.
     */
    private void showNotification(String messageBody, String soundTitle, boolean enableVibro, boolean isPurchases) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        Intent notificationIntent = new Intent(this, SMMainActivity.class);
        notificationIntent.putExtra("in_purchases", isPurchases);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap follows the page chosen by the latest notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // "no sound" gives a null URI, silent and with channel id SM_CHANNEL_null; "default" gives
        // the system notification sound; any other value is parsed as a URI.
        Uri defaultSoundUri = soundTitle.equals("no sound")?
                null:
                soundTitle.equals("default")?
                        Settings.System.DEFAULT_NOTIFICATION_URI:
                        Uri.parse(soundTitle);

        // From Android 8 a notification sounds and vibrates as its channel does, so each choice of
        // sound and vibration gets a channel of its own.
        String channelId = "SM_CHANNEL_" + defaultSoundUri + (enableVibro ? "_vibrate" : "");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = new android.app.NotificationChannel(channelId,
                    getString(R.string.title_activity_main), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(defaultSoundUri, new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(enableVibro);
            notificationManager.createNotificationChannel(channel);
        }
        // The builder's sound, and the defaults set below, govern versions before Android 8, which
        // have no channels.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.title_activity_main))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setTicker(messageBody)
                .setSound(defaultSoundUri);

        if (enableVibro) {
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        } else {
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        // A fixed id means each new notification replaces the previous one instead of stacking.
        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String,String> sourceMap = remoteMessage.getData();
        if (sourceMap.size() > 0) {
            try {
                String data = sourceMap.get("data");
                // A message without a "data" entry is ignored.
                if (data == null) return;
                JSONObject json = new JSONObject(data);
                // A missing "type" or "alert" throws JSONException, which is only printed, so no
                // notification appears; type "4" marks a purchases message.
                String type = json.getString("type");
                boolean isPurchases = type.equals("4");
                // Vibration is on when "vibrate" is absent or equals "1"; any other value turns it
                // off.
                boolean enableVibro = json.has("vibrate")? json.getString("vibrate").equals("1"):true;
                String soundTitle = json.has("sound")?json.getString("sound"):"default";
                String alert = json.getString("alert");
                showNotification(alert, soundTitle, enableVibro, isPurchases);
                // Reloads only once the repository has been initialized, as
                // SMMainActivity.onCreate does.
                if (DataRepository.getInstance().isInitialized()) {
                    DataRepository.getInstance().loadMessages(Integer.MAX_VALUE, true, isPurchases, true, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.i("com.talritor.sm", "New token received");
        // Each new token also renews the "all" topic subscription before the token is stored.
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        DataRepository.getInstance().setPushToken(token);

    }
}
