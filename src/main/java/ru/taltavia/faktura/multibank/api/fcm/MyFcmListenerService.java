/*
 * Receives Firebase Cloud Messaging token changes and push messages, and turns them into system
 * notifications. A new token is reported to the server at once with a synchronous ChangePushId
 * request. An incoming message is logged, parsed into a Message, acknowledged by its messageId,
 * and shown through sendNotification if notifications are enabled. Every notification path goes
 * through createBuilder and then publish, and all of them share the channel IDs set up by
 * createChannels. On Android O and later, createChannels must run before anything is posted,
 * because a notification on a channel that does not exist is not shown.
 */
package ru.taltavia.faktura.multibank.api.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.listener.EmptyRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.AcceptedPushMessage;
import ru.taltavia.faktura.multibank.api.datadroid.request.ChangePushId;
import ru.taltavia.faktura.multibank.api.datadroid.request.LogErrorRequest;
import ru.taltavia.faktura.multibank.api.fcm.message.Message;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.network.service.RequestService;
import ru.taltavia.faktura.utils.FakturaLog;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * These channel IDs are used both to create the channels and to address notifications, so the
     * two must stay identical. High-priority posts go to "1" and local ones go to "2".
     */
    public static final String DEFAULT_CHANNEL_ID = "1";
    /**
     * The local and chat notifications use fixed IDs, so a new one replaces the one already shown.
     * Push notifications use random IDs instead, so they pile up.
     */
    public static final int LOCAL_NOTIFICATION_ID = 1;
    public static final int CHAT_NOTIFICATION_ID = 3;

    public static final String TAG = MyFcmListenerService.class.getSimpleName();
    public static final String LOW_PRIORITY_CHANNEL_ID = "2";

    /**
     * The request runs synchronously on the service's thread. Connection, data and custom request
     * failures are logged and recorded, not rethrown, so a failed token update is not retried
     * here.
     */
    @Override
    public  void onNewToken(String token) {
        super.onNewToken(token);
        try {
            FakturaApp.crashlytics.log("DROID-10274, MyFcmListenerService: 58");
            RequestService.syncCall(new ChangePushId());
        } catch(ConnectionException | DataException | CustomRequestException e) {
            FakturaLog.e("MyInstanceIDListenerService", "onTokenRefresh error", e);
            FakturaApp.crashlytics.recordException(e);
        }
    }

    /**
     * getMessage runs before the enabled check, so the acknowledgement request still goes out when
     * the user has turned notifications off. Only the display is skipped. A null data map is
     * logged as "null" and yields no message.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        FakturaLog.i(TAG, "From: " + from);
        FakturaLog.i(TAG, "Received: " + (data == null ? "null" : data.toString()));
        Analytics.logEventPush("push_received", data != null ? data.get("messageId") : "null");

        Context appContext = FakturaApp.getContext();
        if (appContext != null) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(appContext);
            Message message = getMessage(data);
            if (notificationManagerCompat.areNotificationsEnabled()) {
                sendNotification(getBaseContext(), message);
            }
        }
    }

    /**
     * Returns null when the body is null, when parsing throws DataException, or when the message
     * is marked as sent another way. The acknowledgement is queued before that last check, so such
     * messages are still acknowledged. An empty messageId skips the acknowledgement. On a
     * decryption failure, the error stack is sent to the server and a push_decrypt_error event is
     * logged with the raw messageId.
     */
    @Nullable
    private static Message getMessage(Map<String, String> body) {
        if (body == null) {
            return null;
        }
        RequestManager rm = RequestManager.from();
        try {
            Message message = Message.newInstanceFromMap(body);
            if (!TextUtils.isEmpty(message.getMessageId())) {
                rm.execute(new AcceptedPushMessage(message.getMessageId()).
                        addListener(new AcceptedPushListener(message.getMessageId())));
            }
            return message.isSendByOtherWay() ? null : message;
        } catch (DataException ex) {
            FakturaApp.crashlytics.recordException(ex);
            FakturaLog.e(TAG, "decrypt error", ex);
            rm.execute(new LogErrorRequest(LogErrorRequest.getDecryptPushErrorStack(ex)));
            Analytics.logEventPush("push_decrypt_error", body.get("messageId"));
        }
        return null;
    }

    /**
     * The random id serves as both the notification id and the PendingIntent request code. Each
     * push therefore gets its own entry and its own intent extras. If two ids ever collide,
     * FLAG_UPDATE_CURRENT overwrites the older intent's extras with the newer ones.
     */
    public static void sendNotification(Context context, Message message) {
        if (context == null || message == null) {
            return;
        }
        int id = NumberUtils.getRndInt();
        Intent pushIntent = getPushIntent(context, message);
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), id, pushIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = createBuilder(context, contentIntent, message.getText(),
                NotificationCompat.PRIORITY_HIGH, DEFAULT_CHANNEL_ID);
        publish(context, id, builder);
    }

    /**
     * The action marks which case the activity is opened for. For example, a deep link "x" gives
     * action "deep_link" with extra "deep_link"="x". A null or empty link gives action "n_p". The
     * text extra is set in both cases.
     */
    private static Intent getPushIntent(Context context, Message message) {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("text", message.getText());
        if (message.getDeepLink() != null && !message.getDeepLink().isEmpty()) {
            intent.setAction("deep_link")
                    .putExtra("deep_link", message.getDeepLink());
        } else {
            intent.setAction("n_p");
        }
        return intent;
    }

    /**
     * Request code 0 and the fixed LOCAL_NOTIFICATION_ID mean each call replaces the previous
     * local notification. It is posted on the low-priority channel at default priority, and a null
     * context does nothing.
     */
    public static void sendLocalNotification(Context context, String message) {
        if (context != null) {
            Intent intent = new Intent(context, MainActivity.class)
                    .setAction("r_p");
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent,
                    0);
            NotificationCompat.Builder builder = createBuilder(context, contentIntent, message, NotificationCompat.PRIORITY_DEFAULT, LOW_PRIORITY_CHANNEL_ID);
            publish(context, LOCAL_NOTIFICATION_ID, builder);
        }
    }

    /**
     * Uses the fixed CHAT_NOTIFICATION_ID, so repeated chat alerts collapse into a single entry.
     * The text always comes from a string resource, not from the message itself.
     */
    public static void showChatMessage(Context context) {
        if(context != null) {
            Intent intent = new Intent(context, MainActivity.class)
                    .setAction("p_ch");
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,
                    intent, 0);

            String message = context.getString(R.string.chat_you_have_received_message);

            NotificationCompat.Builder builder = createBuilder(context, contentIntent, message, NotificationCompat.PRIORITY_HIGH, DEFAULT_CHANNEL_ID);
            publish(context, CHAT_NOTIFICATION_ID, builder);
        }
    }

    /**
     * The same text fills the ticker, the collapsed content and the expanded BigTextStyle.
     * setLights asks for gray at 500 ms on and 1500 ms off. The priority only matters before
     * Android O; from O on, the channel's importance governs. A title is set only below Android N
     * (API 24).
     */
    private static NotificationCompat.Builder createBuilder(Context context, PendingIntent contentIntent, String message,
                                                            int priority, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setLargeIcon(UiUtils.getAppIcon(context))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setTicker(message)
                .setContentText(message)
                .setLights(Color.GRAY, 500, 1500)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_small_push);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentTitle(context.getString(R.string.ab_title));
        }

        builder.setPriority(priority);
        return builder;
    }

    /**
     * The first attempt plays the default notification sound. If notify throws a RuntimeException,
     * the error is recorded and the same builder is posted again with the sound removed, keeping
     * the same id.
     */
    private static void publish(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) {
            return;
        }
        try {
            notificationManager.notify(id, builder.setSound(RingtoneManager.
                    getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).build());
        } catch(RuntimeException e) {
            FakturaApp.crashlytics.recordException(e);
            notificationManager.notify(id, builder.setSound(null).build());
        }
    }

    /**
     * Does nothing below API 26 or when no NotificationManager is available. Channel "1" gets high
     * importance with vibration and lights in the toolbar color. Channel "2" gets default
     * importance and no extra settings.
     */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                    context.getString(R.string.default_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            defaultChannel.enableVibration(true);
            defaultChannel.enableLights(true);
            defaultChannel.setLightColor(context.getColor(R.color.toolbar_bg));

            NotificationChannel lowPriotityChannel = new NotificationChannel(LOW_PRIORITY_CHANNEL_ID,
                    context.getString(R.string.low_priority_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(defaultChannel);
            notificationManager.createNotificationChannel(lowPriotityChannel);
        }
    }

    /**
     * Holds the messageId only so that a connection failure of the acknowledgement can be reported
     * to analytics under that id. All other callbacks keep the EmptyRequestListener behaviour.
     */
    public static class AcceptedPushListener extends EmptyRequestListener {

        private String messageId;

        AcceptedPushListener(String messageId) {
            this.messageId = messageId;
        }

        @Override
        public void onRequestConnectionError(Request request, String message) {
            Analytics.logEventPush("push_accepted_error", messageId);
        }
    }

}
