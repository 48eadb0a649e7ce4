/*
 * Drives the BlueTherm plugin through the page bridge against the real bluetherm service and a
 * probe object on the socket's far end. Each call is checked twice: once by its direct callback,
 * and once by the event the plugin then loads into the web view. HostTest's @Before runs first and
 * resets the delegate, and then pairProbe wires a fresh socket and probe. connect() and poll() are
 * shared steps that later tests build on, so polling always follows a connect.
 */
package com.jalmerio.bluetherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;

import com.jalmerio.mobile.HostTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import probe.BluethermProbe;
import uk.co.galnorio.bluetooth.service.bluetherm;

/**
 * The plugin as the page calls it, with the bluetherm service bound and the stand-in probe paired
 * at the other end of the RFCOMM socket.
 */
public class BlueThermTest extends HostTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  private BluetoothSocket socket;
  private BluethermProbe probe;
  /**
   * Tail of a successful callback whose only message is OK. The tests see it when starting to
   * poll, on a repeated connect, and on a disconnect with nothing connected.
   */
  private static final String OK = ",true,1,[\"OK\"],false);";

  @Before
  public void pairProbe() throws IOException {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    bluetherm service = Robolectric.setupService(bluetherm.class);
    // When the plugin binds to bluetherm, it gets this service's Messenger binder.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bluetherm.class), service.onBind(null));
    BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(device).setName("BlueTherm One");
    shadowOf(adapter).setEnabled(true);
    // The adapter is on and the named device is its only bonded one; tests break either condition
    // to get error codes 1 and 2.
    shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    // Later checks of socket.isConnected() rely on the plugin connecting this same socket.
    socket = device.createRfcommSocketToServiceRecord(ETIDelegate.UUID_RFCOMM_GENERIC);
    // The probe reads what the service writes and writes where the service reads. Its constructor
    // starts its reading thread.
    probe = new BluethermProbe(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
  }

  private void connect() {
    // The direct answer and the connected event arrive separately, so the helper waits for each.
    assertTrue(call("connectToDevice").contains("\"BlueTherm Connected!\""));
    assertEvent("cordova.plugins.BlueTherm._deviceConnectedCb();");
  }

  private void poll() {
    assertTrue(call("startPollingForTemperature").endsWith(OK));
    // 21.5 is the probe's default temperature.
    assertEvent("cordova.plugins.BlueTherm._temperatureReceivedCb(21.5);");
  }

  @Test
  public void isPairedWithABondedProbeOnly() {
    assertTrue(call("isPaired").contains("[true]"));
    shadowOf(adapter).setBondedDevices(Collections.emptySet());
    // Pairing is judged from the bonded set alone, so emptying it flips the answer while the
    // adapter stays on.
    assertTrue(call("isPaired").contains("[false]"));
  }

  @Test
  public void connectsThroughTheServiceOnce() {
    connect();
    assertTrue(call("isConnected").contains("[true]"));
    // A second connect while connected answers OK instead of repeating the connected message.
    assertTrue(call("connectToDevice").endsWith(OK));
  }

  @Test
  public void reportsBluetoothOffAndNoBondedProbe() {
    shadowOf(adapter).setEnabled(false);
    assertTrue(call("connectToDevice").contains("[{\"code\":1}]"));
    assertEvent("cordova.plugins.BlueTherm._failedConnectionCb({\"code\":1});");
    shadowOf(adapter).setEnabled(true);
    shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
    // The only bonded device is now an unnamed one with another address. Like code 1, the error
    // comes back both as the call's error and as a failed-connection event.
    assertTrue(call("connectToDevice").contains("[{\"code\":2}]"));
    assertEvent("cordova.plugins.BlueTherm._failedConnectionCb({\"code\":2});");
  }

  @Test
  public void reportsAProbeThatNeverAnswers() {
    // Since connect() never returns, failure must come from the connect timeout closing the
    // socket. await reaches that by advancing uptime, up to 500 × 100 ms = 50 s.
    shadowOf(socket).blockConnect();
    assertTrue(call("connectToDevice").contains("[{\"code\":4}]"));
    assertEvent("cordova.plugins.BlueTherm._failedConnectionCb({\"code\":4});");
    assertFalse(BlueTherm.blueThermDelegate.isConnected());
  }

  @Test
  public void pollsTheProbeOnlyWhilePolling() {
    connect();
    poll();
    assertTrue(call("stopPollingForTemperature").contains("\"BlueTherm stopped polling\""));
    probe.temperature = 30;
    // await does not fail on timeout, so a new reading gets the full wait to appear; the last
    // event must still carry 21.5.
    await(() -> shadowOf(webView).getLastLoadedUrl().contains("30.0"));
    assertTrue(shadowOf(webView).getLastLoadedUrl().contains("(21.5)"));
  }

  @Test
  public void passesOnTheButtonAndTheShutdown() {
    AtomicBoolean shutDown = new AtomicBoolean();
    // Set before connecting, so the hook is in place when the probe's shutdown line arrives.
    BlueTherm.blueThermDelegate.setOnProbeShuttingDownRunnable(() -> shutDown.set(true));
    connect();
    poll();
    probe.pressButton();
    assertEvent("cordova.plugins.BlueTherm._buttonPressedCb(21.5);");
    probe.shutDown();
    await(shutDown::get);
    // Because await never fails by itself, this assert is what catches a shutdown that never
    // arrived.
    assertTrue(shutDown.get());
  }

  @Test
  public void disconnectsThroughTheService() {
    assertTrue(call("disconnectFromDevice").endsWith(OK));
    connect();
    assertTrue(call("disconnectFromDevice").contains("\"BlueTherm Disconnected\""));
    assertEvent("cordova.plugins.BlueTherm._deviceDisconnectedCb();");
    // The service's DISCONNECT closes the socket the probe sits on.
    assertFalse(socket.isConnected());
    assertTrue(call("isConnected").contains("[false]"));
  }

  @Test
  public void disconnectsWhenTheAppStops() {
    connect();
    // Pausing and stopping the activity must drop the connection without any disconnect call from
    // the page.
    controller.pause().stop();
    assertEvent("cordova.plugins.BlueTherm._deviceDisconnectedCb();");
    assertFalse(BlueTherm.blueThermDelegate.isConnected());
    assertFalse(socket.isConnected());
  }

  @Test
  public void settingsAndEmissivityReachTheProbe() {
    ETIDelegate delegate = BlueTherm.blueThermDelegate;
    connect();
    poll();
    // An interval just under an hour lies far beyond await's 50 s, so no further reading request
    // goes out while the settings are sent.
    ETIDelegate.setPollFrequency(3599999L);
    delegate.setInput1Name("Meat");
    delegate.setInput2Name("Oven");
    delegate.setInput1High(90.0);
    delegate.setInput2High(250.0);
    delegate.setInput1Low(50.0);
    delegate.setInput2Low(100.0);
    delegate.setEmissivityClick();
    // The probe changes its emissivity only on a what 62 line. The earlier lines travel the same
    // socket in order, so by now they have landed too.
    await(() -> probe.emissivity == 0.5);
    // Each name and limit is kept under its what code: 5, 6 and 7 for input 1's name, high and
    // low, and 9, 10 and 11 for input 2's.
    assertEquals(Map.of(5, "Meat", 9, "Oven", 6, "90.0", 10, "250.0", 7, "50.0", 11, "100.0"), probe.settings);
    delegate.getEmissivityClick();
    // What 63 asks the probe, and its what 64 answer carries the emissivity into the delegate's
    // last reading.
    await(() -> delegate.getLastReading().emissivity == 0.5);
    assertEquals(0.5, delegate.getLastReading().emissivity, 0);
  }

  @Test
  public void unbindsAndStopsTheService() {
    connect();
    BlueTherm.blueThermDelegate.unbindService(app);
    assertFalse(BlueTherm.blueThermDelegate.isServiceBound());
    assertEquals(bluetherm.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
