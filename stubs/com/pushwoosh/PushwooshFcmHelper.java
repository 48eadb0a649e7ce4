package com.pushwoosh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.pushwoosh.a.y;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.network.RequestManager;
import com.pushwoosh.internal.network.a;
import com.pushwoosh.internal.network.h;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for Pushwoosh's FCM helper, which is served at no version with these classes (see
 * README). A message is Pushwoosh's when its data has a pw_msg key; it is shown as a notification
 * of its title and body. A new token is queued as a registerDevice request and sent at once when a
 * request manager is set up; it leaves the queue on success.
 */
public class PushwooshFcmHelper {
  public static boolean isPushwooshMessage(RemoteMessage message) {
    return message.getData().containsKey("pw_msg");
  }

  public static void onMessageReceived(Context context, RemoteMessage message) {
    Map<String, String> data = message.getData();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("pushwoosh", "Pushwoosh", NotificationManager.IMPORTANCE_DEFAULT));
    manager.notify(data.hashCode(), new Notification.Builder(context, "pushwoosh").setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(data.get("title")).setContentText(data.get("body")).build());
  }

  public static void onTokenRefresh(Context context, String token) {
    final a request = new a("registerDevice", new JSONObject(Collections.singletonMap("push_token", token)).toString());
    final h queue = y.d();
    queue.add(request);
    RequestManager requestManager = NetworkModule.getRequestManager();
    if (requestManager == null) return;
    requestManager.sendRequest(request, result -> {
      if (result.isSuccess()) queue.a(request.a());
    });
  }
}
