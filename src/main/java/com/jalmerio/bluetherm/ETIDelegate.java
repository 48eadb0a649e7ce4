/*
 * Bridges to an Android service that talks to the thermometer, using Messenger messages in both
 * directions. bindService starts and binds the service. Once the service is connected, it is sent
 * this side's messenger, and onBound calls connect, which picks a paired device by name and asks
 * the service to connect. Replies arrive in IncomingMessageHandler, which switches on the message
 * code and calls the static on* methods. These update shared static state (connection flag,
 * polling flag, last reading) and run whichever callback runnable was set. All of this state is
 * static, so every instance shares it.
 */
package com.jalmerio.bluetherm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Set;
import java.util.UUID;

import uk.co.galnorio.bluetooth.service.bluetherm;
import uk.co.galnorio.bluetooth.service.bluethermReport;

public class ETIDelegate {
  /**
   * Set only by onConnected and cleared by onDisconnected; startPolling, the emissivity calls and
   * the storing of readings all depend on it.
   */
  private static boolean isConnected = false;
  protected static boolean mBound = false;
  private static BluetoothDevice currentlyConnectedDevice;
  private static bluethermReport lastReading;
  private static boolean isPolling = false;
  /**
   * Sends mMessenger to the service first so replies reach IncomingMessageHandler, then marks the
   * service bound and starts a connect; onBound runs even if that send throws.
   */
  private ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
        IBinder service)
    {
      mService = new Messenger(service);
      try
      {
        Message msg = Message.obtain(null, BLUETHERM_SETMESSENGER, mMessenger);
        mService.send(msg);
      }
      catch (RemoteException e)
      {
      }

      mConnection = this;
      onBound();
    }

     public void onServiceDisconnected(ComponentName className) {
        mService = null;

      onUnbound();
     }
  };

  protected Messenger mMessenger;
  protected static Messenger mService;

  /**
   * Callbacks invoked from the on* methods; any that is null is skipped.
   */
  private static Runnable onConnectedRunnable, onDisconnectedRunnable, onProbeShuttingDownRunnable, onNewReadingAvailableRunnable, onButtonPressedRunnable;
  private static ErrorRunnable onConnectFailedRunnable;
  public void setOnConnectedRunnable(Runnable onConnectedRunnable) { this.onConnectedRunnable = onConnectedRunnable; }
  public void setOnConnectFailedRunnable(ErrorRunnable onConnectFailedRunnable) { this.onConnectFailedRunnable = onConnectFailedRunnable; }
  public void setOnDisconnectedRunnable(Runnable onDisconnectedRunnable) { this.onDisconnectedRunnable = onDisconnectedRunnable; }
  public void setOnProbeShuttingDownRunnable(Runnable onProbeShuttingDownRunnable) { this.onProbeShuttingDownRunnable = onProbeShuttingDownRunnable; }
  public void setOnNewReadingAvailableRunnable(Runnable onNewReadingAvailableRunnable) { this.onNewReadingAvailableRunnable = onNewReadingAvailableRunnable; }
  public void setOnButtonPressedRunnable(Runnable onButtonPressedRunnable) { this.onButtonPressedRunnable = onButtonPressedRunnable; }

  /**
   * Clears every callback; events that arrive afterwards still update state but notify no one.
   */
  public void resetRunnables() {
    onConnectedRunnable = null;
    onConnectFailedRunnable = null;
    onDisconnectedRunnable = null;
    onProbeShuttingDownRunnable = null;
    onNewReadingAvailableRunnable = null;
    onButtonPressedRunnable = null;
  }

  public boolean isConnected() { return this.isConnected; }
  public boolean isServiceBound() { return this.mBound; }

  static final UUID UUID_RFCOMM_GENERIC = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  // Errors
  public static final int BLUETOOTH_DISABLED = 1;
  public static final int DEVICE_NOT_FOUND = 2;
  public static final int CONNECTION_TIMEOUT = 3;
  public static final int UNKNOWN_ERROR = 4;

  /**
   * Reports failure through onConnectFailed instead of throwing. A missing or disabled adapter
   * gives BLUETOOTH_DISABLED, no matching paired device gives DEVICE_NOT_FOUND, and a
   * RemoteException on send gives UNKNOWN_ERROR. With no service messenger it returns silently,
   * leaving the caller's connect pending. Success arrives later as a BLUETHERM_CONNECTEDTOPROBE
   * reply.
   */
  public static void connect() {
    try {
      BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
      if (ba == null || !ba.isEnabled()) throw new BluethermConnectionException("Bluetooth not enabled.", BLUETOOTH_DISABLED);
      currentlyConnectedDevice = getBluetoothDevice();
      if (currentlyConnectedDevice == null) throw new BluethermConnectionException("Device not found.", DEVICE_NOT_FOUND);
      if (mService == null) return;
      try {
        mService.send(Message.obtain(null, BLUETHERM_CONNECT, currentlyConnectedDevice));
      } catch (RemoteException e) {
        throw new BluethermConnectionException(e.getMessage(), UNKNOWN_ERROR);
      }
    } catch(BluethermConnectionException e){
      onConnectFailed(e);
    }
  }

  /**
   * Returns the first bonded device, in the set's iteration order, whose name matches one of the
   * prefixes or contains BlueTherm. For example, "My BlueTherm" matches through contains, and
   * unnamed devices are skipped. Null means there is no adapter or no match.
   */
  private static BluetoothDevice getBluetoothDevice() {
    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
    if (ba == null) return null;
    Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
    if(pairedDevices.size() == 0) return null;
    for (BluetoothDevice bt : pairedDevices) {
      String devName = bt.getName();
      if (devName == null) continue;
      if(devName.startsWith("ETI S")
        || devName.startsWith("BlueTherm")
        || devName.startsWith("ETI")
        || devName.contains("BlueTherm")
        )
        return bt;
    }
    return null;
  }

   /**
    * True when a matching device is bonded, whether or not it is connected.
    */
   public boolean isPaired() { return getBluetoothDevice() != null; }

  /**
   * Stops polling first, so the interval message goes out before the disconnect request. The
   * connected flag is cleared only when the service replies with BLUETHERM_DISCONNECTED.
   */
  public void disconnect() {
    if (mService == null) return;
    stopPolling();

    Message msg = Message.obtain(null, BLUETHERM_DISCONNECT, null);
    try { mService.send(msg); }
    catch (RemoteException e) { Log.e("JALMERIO", "Failed to disconnect from device."); }
  }

  /**
   * When the service is already bound, no new binding is made and onBound reconnects
   * synchronously. Otherwise the handler and messenger are built before binding, because
   * onServiceConnected sends mMessenger. The service is started as well as bound, so it keeps
   * running after unbinding until unbindService stops it.
   */
  public void bindService(Context context) {
    if(isServiceBound()){
      Log.i("JALMERIO", "service already bound; onBound()ing");
      onBound();
    }
    else {
      if (imh == null || mMessenger == null) {
        Log.i("JALMERIO", "imh is null, initializing...");
        imh = new IncomingMessageHandler();
        mMessenger = new Messenger(imh);
      }
      context.startService(new Intent(context, bluetherm.class));

      try {
        context.bindService(new Intent(context, bluetherm.class), mConnection, Context.BIND_AUTO_CREATE);
      } catch( Exception e ) {
        // error handling here program wont quit
      }
    }
  }

  /**
   * Stops and unbinds the service and clears the bound flag; onUnbound is skipped if unbinding
   * throws.
   */
  public void unbindService(Context context) {
    context.stopService(new Intent(context, bluetherm.class));

    try {
      context.unbindService(mConnection);
      onUnbound();
    } catch( Exception e ) {
        // error handling here program wont quit
    }
  }

  /**
   * Does nothing unless connected. The flag is set before the interval is changed, so readings
   * that arrive after the change are accepted.
   */
  public void startPolling() {
    if (!isConnected()) return;
    isPolling = true;

    setPollFrequency(1000L);
  }

  /**
   * Polling is turned off by sending a much larger value through the same interval setting rather
   * than a separate stop message; the flag makes onNewReadingAvailable drop readings.
   */
  public static void stopPolling() {
    isPolling = false;

    setPollFrequency(3599999L);
  }

  public boolean isPolling() {
    return isPolling;
  }

  public bluethermReport getLastReading() {
    return lastReading;
  }

  public static void setPollFrequency(Long newPollFrequency) {
    // Goes through setLong, so with no service messenger the failure is only logged.
    setLong(BLUETHERM_SET_UPDATE_INTERVAL, newPollFrequency);
  }

  /**
   * Receives the service's replies via mMessenger; an optional formHandler set through
   * UpdateHandler is forwarded a message on disconnect.
   */
  static class IncomingMessageHandler extends Handler {
    private Handler formHandler;

    public void UpdateHandler(Handler handler) {
        formHandler = handler;
    }

    /**
     * Reads the parcelable stored under the null key in the message's data bundle; the class
     * loader is set so the report type can be unparcelled. Any failure yields null, which both
     * callers skip.
     */
    private bluethermReport msgToReport(Message msg) {
      try {
        Bundle b = msg.getData();
        b.setClassLoader(bluethermReport.class.getClassLoader());
        return b.getParcelable(null);
      } catch (Exception e) {
        Log.e("Jalmerio", "Failed to read new report.");
        return null;
      }
    }

    @Override
    public void handleMessage(Message msg) {
      bluethermReport report;
      switch(msg.what) {
        case BLUETHERM_CONNECTEDTOPROBE:
          onConnected();
          break;
        case BLUETHERM_PROBEBUTTONPRESSED:
          onButtonPressed();
          break;
        case BLUETHERM_PROBESHUTTINGDOWN:
          onProbeShuttingDown();
          break;
        case BLUETHERM_NEWREADING:
          report = msgToReport(msg);
          if (report == null) break;
          onNewReadingAvailable(report);
          break;
        case BLUETHERM_DISCONNECTED:
          onDisconnected();
          if(formHandler != null) formHandler.sendEmptyMessage(61440);
          break;
        // Emissivity replies go through the reading path, so they too are dropped unless polling
        // is on.
        case BLUETHERM_EMISSIVITYVALUE:
          report = msgToReport(msg);
          if (report != null) onNewReadingAvailable(report);
          break;
        // Both failure codes map to UNKNOWN_ERROR, with the message's text description as the
        // detail.
        case BLUETHERM_ERRORCONNECTING:
          onConnectFailed(new BluethermConnectionException(msg.toString(), UNKNOWN_ERROR));
          break;
        case BLUETHERM_CONNECTFAILED:
          onConnectFailed(new BluethermConnectionException(msg.toString(), UNKNOWN_ERROR));
          break;
      }
    }
  }

  /**
   * Each setter puts the value in a Bundle under the null key and sends it as the message's obj. A
   * null mService surfaces as a RuntimeException and, like a RemoteException, is only logged.
   */
  private void setString(int type, String value) {
    try {
      Bundle b = new Bundle();
      b.putString(null, value);
      Message msg = Message.obtain(null, type, b);
      mService.send(msg);
    } catch (final RemoteException e) {
      Log.e("Jalmerio", "Failed to set " + type + " to " + value);
    } catch (final RuntimeException e) {
      Log.e("Jalmerio", "Failed to set " + type + " to " + value);
    }
  }

  private static void setDouble(int type, double value) {
    try {
      Bundle b = new Bundle();
      b.putDouble(null, value);
      Message msg = Message.obtain(null, type, b);
      mService.send(msg);
    } catch (final RemoteException e) {
      Log.e("Jalmerio", "Failed to set " + type + " to " + value);
    } catch (final RuntimeException e) {
      Log.e("Jalmerio", "Failed to set " + type + " to " + value);
    }
  }

  private static void setLong(int type, Long value) {
    try {
      Bundle b = new Bundle();
      b.putLong(null, value);
      Message msg = Message.obtain(null, type, b);
      mService.send(msg);
    } catch (final RemoteException e) {
      Log.e("Jalmerio", "Failed to set " + type + " to " + value);
    } catch (final RuntimeException e) {
      Log.e("Jalmerio", "Failed to set " + type + " to " + value);
    }
  }

  public void setInput1Name(String s) { setString(BLUETHERM_SET_1_NAME, s);};
  public void setInput2Name(String s) { setString(BLUETHERM_SET_2_NAME, s);};
  public void setInput1High(Double d) { setDouble(BLUETHERM_SET_1_HIGH_LIMIT, d); }
  public void setInput2High(Double d) { setDouble(BLUETHERM_SET_2_HIGH_LIMIT, d); }
  public void setInput1Low(Double d) { setDouble(BLUETHERM_SET_1_LOW_LIMIT, d); }
  public void setInput2Low(Double d) { setDouble(BLUETHERM_SET_2_LOW_LIMIT, d); }

  /**
   * Marks the probe connected and resets polling, so each new connection starts with polling off
   * until startPolling is called.
   */
  private static void onConnected() {
    isConnected = true;
    stopPolling();

    if (onConnectedRunnable == null) return;
    onConnectedRunnable.run();

  }

  private static void onConnectFailed(BluethermConnectionException e) {
    if (onConnectFailedRunnable == null) return;
    onConnectFailedRunnable.run(e);

  }

  /**
   * Clears connection state and replaces the last reading with the report class's empty reading
   * before notifying the callback.
   */
  private static void onDisconnected() {
    isConnected = false;
    currentlyConnectedDevice = null;
    lastReading = bluethermReport.getEmptyReading();

    if (onDisconnectedRunnable == null) return;
    onDisconnectedRunnable.run();
  }

  /**
   * Forgets the device but leaves isConnected unchanged; only a disconnect reply clears that flag.
   */
  private static void onProbeShuttingDown() {
    currentlyConnectedDevice = null;
    if (onProbeShuttingDownRunnable == null) return;
    onProbeShuttingDownRunnable.run();
  }

  /**
   * Readings are dropped unless polling is on. When polling but not connected, the reading is not
   * stored, yet the callback still runs.
   */
  private static void onNewReadingAvailable(bluethermReport r) {
    if(!isPolling) return;
    if(isConnected) lastReading = r;
    if(onNewReadingAvailableRunnable == null) return;
    onNewReadingAvailableRunnable.run();
  }

  private static void onButtonPressed() {
    // Ignored until a reading exists, since the button callback reads the last reading.
    if (ETIDelegate.lastReading == null) return;
    if (onButtonPressedRunnable == null) return;
    onButtonPressedRunnable.run();
  }

  /**
   * Reached from onServiceConnected or from bindService when already bound; in both cases it
   * starts a connect attempt.
   */
  private static void onBound() {
    mBound = true;

    connect();
  }

  private static void onUnbound() {
    Log.i("JALMERIO", "Unbound!");
    mBound = false;
  }

  public void getEmissivityClick() {
    // Only for an infrared sensor on a connected probe; the service answers with
    // BLUETHERM_EMISSIVITYVALUE.
    if(!isConnected || lastReading == null || !lastReading.sensor1Type.equals("Infrared")) return;

      try {
        Message msg = Message.obtain(null, BLUETHERM_GETEMISSIVITY, null);
        mService.send(msg);
      } catch(Exception e) { Log.e("Jalmerio", "Failed to get emissivity."); }
  }

  public void setEmissivityClick() {
    // Always requests 0.5, under the same guards as getEmissivityClick.
    if(!isConnected || lastReading == null || !lastReading.sensor1Type.equals("Infrared")) return;

    try {
      Bundle b = new Bundle();
      b.putDouble(null, 0.5);
      Message msg = Message.obtain(null, BLUETHERM_UPDATEEMISSIVITY, b);

      mService.send(msg);
    } catch(Exception e) { Log.e("Jalmerio", "Failed to set emissivity to 0.5"); }
  }

  /**
   * Created lazily in bindService together with mMessenger.
   */
  private IncomingMessageHandler imh;

  /**
   * Message codes for requests sent to the service and events received from it; each side's switch
   * and sends depend on these exact values.
   */
  static final int BLUETHERM_SETUNITS = 21;

  static final int BLUETHERM_CONNECT = 1;
  static final int BLUETHERM_DISCONNECT = 4;

  static final int BLUETHERM_SETMESSENGER = 2;
  static final int BLUETHERM_REMOVEMESSENGER = 3;

  static final int BLUETHERM_CONNECTEDTOPROBE = 50;
  static final int BLUETHERM_NEWREADING = 53;
  static final int BLUETHERM_DISCONNECTED = 54;
  static final int BLUETHERM_CONNECTFAILED = 55;
  
  static final int BLUETHERM_PROBESHUTTINGDOWN = 52;
  static final int BLUETHERM_PROBEBUTTONPRESSED = 51;
  
  static final int BLUETHERM_GETEMISSIVITY = 63;
  static final int BLUETHERM_UPDATEEMISSIVITY = 62;
  static final int BLUETHERM_EMISSIVITYVALUE = 64;
  static final int BLUETHERM_ERRORCONNECTING = 60;
  
  static final int BLUETHERM_SET_1_NAME = 5;
  static final int BLUETHERM_SET_1_HIGH_LIMIT = 6;
  static final int BLUETHERM_SET_1_LOW_LIMIT = 7;
  static final int BLUETHERM_SET_1_TRIM = 8;
  static final int BLUETHERM_SET_2_NAME = 9;
  static final int BLUETHERM_SET_2_HIGH_LIMIT = 10;
  static final int BLUETHERM_SET_2_LOW_LIMIT = 11;
  static final int BLUETHERM_SET_2_TRIM = 12;
  static final int BLUETHERM_SET_UPDATE_INTERVAL = 13;
	
  static final int	UPDATE_UI				= 100;
  static final int BLUETHERM_SET_INPUT2STATE = 20;
}
