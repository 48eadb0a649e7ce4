/*
 * Checks that the activity loads the app page and that BlueTherm answers its first bridge call
 * with no connection.
 */
package com.jalmerio.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends HostTest {
  @Test
  public void startsTheBridgeOnTheAppPageWithBlueThermAnswering() {
    assertEquals("https://localhost", webView.getUrl());
    assertEquals("cordova.callbackFromNative('BlueTherm1',true,1,[false],false);", call("isConnected"));
  }
}
