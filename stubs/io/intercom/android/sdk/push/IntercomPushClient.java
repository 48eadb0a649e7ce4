package io.intercom.android.sdk.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Intercom's push client; no version of its SDK resolves whole here (see README). A
 * message is Intercom's when its data has an intercom_push_type key; it is shown as a notification
 * of its title and body. The token is kept in the "intercom" preferences under push_token.
 */
public class IntercomPushClient {
  public boolean isIntercomPush(Map<String, String> data) {
    return data.containsKey("intercom_push_type");
  }

  public void handlePush(Application application, Map<String, String> data) {
    NotificationManager manager = application.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("intercom", "Intercom", NotificationManager.IMPORTANCE_DEFAULT));
    manager.notify(data.hashCode(), new Notification.Builder(application, "intercom").setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(data.get("title")).setContentText(data.get("body")).build());
  }

  public void sendTokenToIntercom(Application application, String token) {
    application.getSharedPreferences("intercom", Context.MODE_PRIVATE).edit().putString("push_token", token).apply();
  }
}
