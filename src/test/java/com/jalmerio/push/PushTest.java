/*
 * Exercises the Firebase router service and the connectivity receiver against a local HTTP server.
 * The server records each request's path and body, answers /fail with 500 and answers everything
 * else with 200. The Pushwoosh queue returned by y.d() is one static list shared by every test. So
 * setup empties it and points pushwoosh.endpoint at the server, and teardown clears the property;
 * with it unset, NetworkModule gives no request manager. Requests go out on their own threads, so
 * tests wait for the queue to empty.
 */
package com.jalmerio.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.jalmerio.mobile.HostTest;
import com.pushwoosh.a.y;
import com.pushwoosh.internal.network.a;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The router as Firebase starts it and the receiver as Android delivers the broadcast, with
 * Pushwoosh's requests going to a server on 127.0.0.1 that answers /fail with 500.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> received = new CopyOnWriteArrayList<>();
  private HttpServer server;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free port, which is read back below to build the endpoint.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The request is recorded before the response, so its entry already exists when the sender
      // sees success and removes it from the queue.
      received.add(path + " " + new String(exchange.getRequestBody().readAllBytes()));
      // A length of -1 sends the headers with no body.
      exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, -1);
      exchange.close();
    });
    server.start();
    System.setProperty("pushwoosh.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
    // Removes requests left by an earlier test, by id. The queue's list may be walked while
    // requests are removed.
    for (a request : y.d().a()) y.d().a(request.a());
  }

  @After
  public void stopServer() {
    server.stop(0);
    System.clearProperty("pushwoosh.endpoint");
  }

  @Test
  public void routesAMessageToOneServiceOrDropsIt() {
    FirebaseMessagingRouterService service = Robolectric.setupService(FirebaseMessagingRouterService.class);
    service.onMessageReceived(new RemoteMessage.Builder("app").setData(Map.of("pw_msg", "1", "title", "Sale")).build());
    service.onMessageReceived(new RemoteMessage.Builder("app").setData(Map.of("intercom_push_type", "chat", "title", "Hi")).build());
    service.onMessageReceived(new RemoteMessage.Builder("app").setData(Map.of("pw_msg", "1", "intercom_push_type", "chat", "title", "Both")).build());
    // One message per case: Pushwoosh key only, Intercom key only, both keys, and neither.
    service.onMessageReceived(new RemoteMessage.Builder("app").setData(Map.of("title", "None")).build());
    Map<String, String> shown = new HashMap<>();
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      shown.put(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), n.getChannelId());
    }
    // The message with both keys shows once, on the pushwoosh channel, and the message with
    // neither shows nothing.
    assertEquals(Map.of("Sale", "pushwoosh", "Hi", "intercom", "Both", "pushwoosh"), shown);
  }

  @Test
  public void registersANewTokenWithBoth() {
    Robolectric.setupService(FirebaseMessagingRouterService.class).onNewToken("token-1");
    HostTest.await(() -> y.d().a().isEmpty());
    // The token is queued and sent at once. An empty queue means the server answered 200, so its
    // body is already recorded.
    assertEquals(List.of("/registerDevice {\"push_token\":\"token-1\"}"), received);
    // Intercom keeps its copy of the token in preferences; nothing is sent over HTTP.
    assertEquals("token-1", app.getSharedPreferences("intercom", 0).getString("push_token", null));
  }

  @Test
  public void sendsTheQueueOnceTheNetworkIsBack() throws InterruptedException {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    // Kept so that the network can be restored after going offline.
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    broadcast();
    y.d().add(new a("setTags", "{}"));
    y.d().add(new a("fail", "{}"));
    shadowOf(connectivity).setActiveNetworkInfo(null);
    broadcast();
    shadowOf(connectivity).setActiveNetworkInfo(online);
    System.clearProperty("pushwoosh.endpoint");
    broadcast();
    // Offline, and then online with no endpoint, both requests are expected to stay queued.
    assertEquals(2, y.d().a().size());

    System.setProperty("pushwoosh.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
    broadcast();
    // /fail gets a 500, yet the queue is expected to empty; only a server that can't be reached
    // keeps a request queued.
    HostTest.await(() -> y.d().a().isEmpty());
    // The two sends race, so their order is not fixed and a set is compared; the size check rules
    // out a resend.
    assertEquals(Set.of("/setTags {}", "/fail {}"), new HashSet<>(received));
    assertEquals(2, received.size());

    server.stop(0);
    y.d().add(new a("setTags", "{}"));
    broadcast();
    // A fixed sleep is used instead of await, since the expected state, one request still queued,
    // is also the state before sending.
    Thread.sleep(1000);
    assertEquals(1, y.d().a().size());
  }

  private void broadcast() {
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The broadcast is delivered on the main looper, so idling it lets the receiver run before the
    // test goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
