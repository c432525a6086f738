/*
 * Receives push messages and token refreshes for a logged-in customer. A message with a
 * notification body posts a system notification, copies status, image, order id and order type
 * from its data into fields, sets the shared MockupData.checkpickup flag, and for some statuses
 * opens a screen directly. A message without a body posts a notification built from the data
 * "message" entry. A new token is saved locally and uploaded along with the user id and the
 * location and country held in BaseActivity statics. The fields belong to the service instance, so
 * their values can carry over between messages.
 */
package com.talvirix.mealtemple.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.ServiceAPI;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.order.OrderDetailActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private String status, image;

    /**
     * Stays "-1" until a message supplies an "order_id" key, and is passed on as the order detail
     * "orderId" extra.
     */
    private String orderId = "-1";

    private String typeOrder;

    private Bitmap urlBitmap;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Util.logDebug(TAG, "From: " + remoteMessage.getFrom());
        // While no "token" value is saved, nothing is shown or recorded, so messages that arrive
        // before login are dropped.
        if (Util.getString("token",getBaseContext()).isEmpty()){
            return;
        }

        if (remoteMessage.getData().size() > 0) {
            Util.logDebug(TAG, "Message data payload: " + remoteMessage.getData());
            // This branch covers data-only messages and notifications without a body. The app name
            // becomes the title and no image is used, and the status and order fields are left as
            // they were.
            if (remoteMessage.getNotification() == null || remoteMessage.getNotification().getBody() == null) {
                sendNotification(remoteMessage.getData().get("message"),
                        getString(R.string.app_name), "");
            } else {
                String title = remoteMessage.getNotification().getTitle();
                String message = remoteMessage.getNotification().getBody();
                // Each field is overwritten only when its key is present. A later message handled
                // by the same instance that lacks a key keeps the earlier message's value.
                if (remoteMessage.getData().containsKey("status")) {
                    this.status = remoteMessage.getData().get("status");
                }
                if (remoteMessage.getData().containsKey("image")) {
                    this.image = remoteMessage.getData().get("image");
                }
                if (remoteMessage.getData().containsKey("order_id")) {
                    this.orderId = remoteMessage.getData().get("order_id");
                }
                if (remoteMessage.getData().containsKey("order_type")) {
                    this.typeOrder = remoteMessage.getData().get("order_type");
                }

                sendNotification(message, title, this.image);
                // The flag is false when there is no status or the status is ACCEPTED in any
                // letter case, and true for every other status. For example, "DELIVERED" sets it
                // to true.
                if ((this.status == null) || (this.status.equalsIgnoreCase("ACCEPTED"))) {
                    MockupData.checkpickup = false;
                } else {
                    MockupData.checkpickup = true;
                }
                // The order detail screen opens only for an ACCEPTED status whose order type is
                // "service" or "send", compared case-insensitively. FAILED reopens the main
                // screen, and every other combination only shows the notification.
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context rather than from an activity.
                if ((this.typeOrder != null && this.status != null && this.status.equalsIgnoreCase("ACCEPTED") && this.typeOrder.equalsIgnoreCase("service")) || (this.typeOrder != null && this.typeOrder.equalsIgnoreCase("send") && this.status != null && this.status.equalsIgnoreCase("ACCEPTED") )) {
                    Intent intent = new Intent(getBaseContext(), OrderDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("status", this.status);
                    intent.putExtra("typeOrder", this.typeOrder);
                    intent.putExtra("orderId", this.orderId);
                    startActivity(intent);
                } else if (this.status != null && this.status.equalsIgnoreCase("FAILED")) {
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }

        if (remoteMessage.getNotification() != null) {
            Util.logDebug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String token) {
        Util.logDebug(TAG, "Refreshed_token: " + token);
        // The refreshed token is stored under "fToken", a different key from the "token" value
        // that onMessageReceived checks.
        Util.saveString("fToken", token, getApplicationContext());
        Util.logDebug("testtstest", Util.getString("fToken", getApplicationContext()));
        sendRegistrationToServer(token, MyFirebaseMessagingService.this);

    }


    private void scheduleJob() {

    }

    private void handleNow() {
        Util.logDebug(TAG, "Short lived task is done.");
    }

    /**
     * Returns a value from 0 to 99.
     */
    private int randomNotificationId() {
        Random rnd = new Random();
        return rnd.nextInt(100);
    }

    /**
     * Static, so callers outside this service can re-upload a token. It sends nothing when the
     * base URL is null or no "user_id" is saved. The request is enqueued asynchronously, so the
     * method returns before the server answers.
     */
    public static void sendRegistrationToServer(String token, Context ctx) {
        if (Constant.getBaseUrl() != null) {
            ServiceAPI mAPIService = RetrofitGenerator.createServiceWithAuth(ctx);
            String userId = Util.getString("user_id", ctx);
            if (!userId.isEmpty()) {
                HashMap params = new HashMap<>();
                params.put("device_token", token);
                params.put("user_id", userId);
                params.put("device_type", "ANDROID");
                // These come from BaseActivity statics, which read 0.0 and null until they are
                // assigned.
                params.put("longitute", BaseActivity.longitude);
                params.put("latitute", BaseActivity.latitude);
                params.put("country_code", BaseActivity.countryCode);
                params.put("user_type", "CUSTOMER");
                mAPIService.deviceToken(params).enqueue(new CustomCallback(ctx, new CustomResponseListener() {
                    @Override
                    public void onSuccess(JsonObject body) {
                        Util.logDebug("uploadToken", "Success" + body);
                        // Only a response carrying a "data" object saves its "topic" string
                        // locally. Errors are only logged.
                        if (body.has("data")) {
                            JsonObject data = body.getAsJsonObject("data");
                            Util.saveString("topic", data.get("topic").getAsString(), ctx);
                        }
                    }

                    @Override
                    public void onError(String message, int errorCode) {
                        Util.logDebug("uploadToken", "error" + message);
                    }
                }));
            }
        }

    }

    /**
     * Builds and posts one notification. Tapping it opens MainActivity with CLEAR_TOP through a
     * one-shot PendingIntent. Recent Android versions require an explicit mutability flag, which
     * FLAG_IMMUTABLE supplies.
     */
    private void sendNotification(String messageBody, String title, String image) {
        Bitmap mLargeIcon = BitmapFactory.decodeFile(image);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(messageBody))
                        .setContentIntent(pendingIntent);
        // A large icon is added only for a non-empty image value, which is fetched through
        // Util.getBitmapFromURL.
        if (image != null && !image.equals("")) {
            notificationBuilder.setLargeIcon(Util.getBitmapFromURL(image));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0 onward a notification needs a channel. Creating a channel with an
        // existing id does not reset the settings the user chose for it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The id is random from 0 to 999, so successive notifications usually stack. Two that draw
        // the same id replace each other.
        int notificationId = new Random().nextInt(1000);

        if (notificationManager != null) {
            notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());

        }
    }
}
