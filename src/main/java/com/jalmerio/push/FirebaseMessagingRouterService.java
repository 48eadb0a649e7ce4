/*
 * Receives Firebase Cloud Messaging callbacks and hands them to the Pushwoosh and Intercom SDKs.
 * Each incoming message goes to at most one of them. Each refreshed token goes to both, so the
 * device is registered with each service.
 */
package com.jalmerio.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pushwoosh.PushwooshFcmHelper;

import io.intercom.android.sdk.push.IntercomPushClient;

public class FirebaseMessagingRouterService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    IntercomPushClient intercomPushClient = new IntercomPushClient();
    // Pushwoosh is checked first, so a message both helpers would accept is handled only by
    // Pushwoosh. A message that neither accepts is dropped without any action.
    if (PushwooshFcmHelper.isPushwooshMessage(remoteMessage)) {
      PushwooshFcmHelper.onMessageReceived(this, remoteMessage);
    } else if (intercomPushClient.isIntercomPush(remoteMessage.getData())) {
      intercomPushClient.handlePush(getApplication(), remoteMessage.getData());
    }
  }

  @Override
  public void onNewToken(String token) {
    // This will register the device with Pushwoosh
    PushwooshFcmHelper.onTokenRefresh(this, token);
    // And this will register the device with Intercom
    IntercomPushClient intercomPushClient = new IntercomPushClient();
    intercomPushClient.sendTokenToIntercom(getApplication(), token);
  }

}
