package com.jalmerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.jalmerio.bluetherm.BlueTherm;
import com.jalmerio.bluetherm.ETIDelegate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Launches MainActivity under Robolectric, which does Android's part only: an installed WebView
 * and a do-nothing service worker controller. The page's side is played by posting to Capacitor's
 * androidBridge and reading what the web view is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTest.ShadowServiceWorkerController.class)
public abstract class HostTest {
  protected ActivityController<MainActivity> controller;
  protected WebView webView;
  private int calls;

  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }

  @Before
  public void launch() throws Exception {
    // ETIDelegate's state is static and outlives a test: each test starts from a new delegate.
    for (Field field : ETIDelegate.class.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
      field.setAccessible(true);
      field.set(null, field.getType() == boolean.class ? false : null);
    }
    BlueTherm.blueThermDelegate = new ETIDelegate();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "140.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    webView = controller.get().getBridge().getWebView();
  }

  /** Calls BlueTherm as the page does; returns its callback id. */
  protected String send(String action) {
    String callbackId = "BlueTherm" + ++calls;
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"cordova\",\"callbackId\":\""
        + callbackId + "\",\"service\":\"BlueTherm\",\"action\":\"" + action + "\",\"actionArgs\":\"[]\"}");
    return callbackId;
  }

  /** Calls BlueTherm as the page does; returns the callbackFromNative that answers it. */
  protected String call(String action) {
    String callbackId = send(action);
    await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("'" + callbackId + "'"));
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** Waits for the plugin to send the page this statement as its last event. */
  protected void assertEvent(String statement) {
    await(() -> ("javascript:" + statement).equals(shadowOf(webView).getLastLoadedUrl()));
    assertEquals("javascript:" + statement, shadowOf(webView).getLastLoadedUrl());
  }

  /**
   * Runs the main looper, 100 ms of uptime a step, while the background threads work, until the
   * condition holds or 500 steps have passed.
   */
  public static void await(BooleanSupplier condition) {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
