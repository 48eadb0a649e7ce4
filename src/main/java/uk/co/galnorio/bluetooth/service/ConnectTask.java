/*
 * Opens an RFCOMM serial-port connection to a Bluetooth device off the main thread and reports the
 * outcome to the bluetherm service's message handler. doInBackground keeps creating a socket and
 * connecting until the retry count falls below zero or sixty seconds pass. When the count reaches
 * two, it switches the adapter off and back on once. When a connect fails with a service discovery
 * error, it falls back to a channel-1 socket obtained by reflection. onPostExecute then sends
 * CONNECT with the socket, or NOCONNECTION.
 */
package uk.co.galnorio.bluetooth.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

@Instrumented
public class ConnectTask extends WeakAsyncTask<BluetoothDevice, Integer, BluetoothSocket, bluetherm> {
  /**
   * serial port profile UUID
   */
  final static UUID UUID_RFCOMM_GENERIC = UUID
      .fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * Handler that onPostExecute posts its result message to, so it has to be set before the task
   * completes.
   */
  bluetherm.IncomingMessageHandler imh;
  /**
   * The loop runs until this falls below zero. Starting at 3, for example, gives connection
   * attempts at 3, 1 and 0, with the adapter flush taking the place of 2.
   */
  public int retries;

  public ConnectTask(bluetherm service, int cretries) {
    super(service);
    retries = cretries;
  }

  /**
   * Runs after doInBackground returns. The adapter may still be off here if the deadline passed
   * between the flush disabling it and re-enabling it.
   */
  @Override
  protected void onPostExecute(bluetherm service, BluetoothSocket mmSocket) {
    /**
     * sends message to the service's handler to indicate
     * connection is established or not
     */
    BluetoothAdapter zMyBT = BluetoothAdapter.getDefaultAdapter();
    if (!zMyBT.isEnabled())
      zMyBT.enable();
    if (mmSocket != null) {
      Log.v("blueThermDebug", "found BlueTherm");
      // CONNECT carries the open socket; NOCONNECTION is sent with a null object when no
      // connection was made.
      imh.sendMessage(Message.obtain(null, bluetherm.CONNECT, mmSocket));
    } else {
      Log.v("blueThermDebug", "no BlueTherm");
      imh.sendMessage(Message.obtain(null, bluetherm.NOCONNECTION, mmSocket));
    }
  }

  @Override
  protected BluetoothSocket doInBackground(bluetherm service, BluetoothDevice... params) {
    BluetoothSocket mmSocket = null; // fail by default
    // The deadline is fixed once and checked only at the top of each pass, so it does not
    // interrupt a connect already in progress.
    long timeout = SystemClock.uptimeMillis() + 60 * 1000; // (60 second timeout)
    long bluetoothflush = 0;
    // Step 1 covers switching the adapter off and back on, and step 2 waits for it to settle. Step
    // is never reset, so the flush runs at most once per task.
    int step = 1;
    while (retries > -1) {
      // then give up
      if (SystemClock.uptimeMillis() >= timeout)
        return null;
      BluetoothAdapter zMyBT = BluetoothAdapter.getDefaultAdapter();
      if (retries == 2) {
        // cycle the adapter off and on before the next attempt
        if (step == 1 && zMyBT.isEnabled()) {
          zMyBT.disable();
          Log.v("blueThermDebug", "bluetooth Flush");
          bluetoothflush = SystemClock.uptimeMillis() + 1000 * 8;
        }
        // If the adapter was already off, bluetoothflush is still 0, so it is enabled on the first
        // pass with no 8 second wait.
        if (SystemClock.uptimeMillis() >= bluetoothflush && step == 1) {
          zMyBT.enable();
          bluetoothflush = SystemClock.uptimeMillis() + 1000 * 7;
          Log.v("blueThermDebug", "bluetooth Almost Ready");
          step = 2;
        }
        // After the 7 second settle, the count drops to 1 and normal connection attempts resume.
        if (step == 2 && SystemClock.uptimeMillis() >= bluetoothflush) {
          Log.v("blueThermDebug", "BlueTooth READY");
          retries--;
        }
        continue;
      }
      Log.v("blueThermDebug", "Bluetooth connecting function " + retries);
      try {
        mmSocket = params[0]
            .createRfcommSocketToServiceRecord(UUID_RFCOMM_GENERIC);
      } catch (Exception e1) {
        // A failure to create the socket uses up one retry.
        LogErrors.Log(e1);
        retries--;
        continue;
      }
      AsyncTask timeoutTask = null;
      try {
        // The timeout task gets the same socket and is cancelled whether connect returns or
        // throws.
        timeoutTask = AsyncTaskInstrumentation.execute(new ConnectTimeoutTask(), mmSocket);
        mmSocket.connect();
        timeoutTask.cancel(true);
        return mmSocket;
      } catch (IOException connectException) {
        if (timeoutTask != null)
          timeoutTask.cancel(true);
        // Only a failure whose message mentions service discovery gets the fallback. Any other
        // failure closes the socket and costs one retry.
        if (connectException.getMessage().toLowerCase()
            .contains("service discovery")) {
          // fall back to opening the RFCOMM socket on channel 1 via reflection
          BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
              .getRemoteDevice(params[0].getAddress());
          // The first socket is closed before a second one is created for the same device.
          try { mmSocket.close(); } catch (Exception e2) { LogErrors.Log(e2); }
          try {
            Method m = device.getClass().getMethod("createRfcommSocket",
                new Class[] { int.class });
            mmSocket = (BluetoothSocket) m.invoke(device, 1);
          } catch (Exception e3) {
            LogErrors.Log(e3);
            retries--;
            continue;
          }
          try {
            timeoutTask = AsyncTaskInstrumentation.execute(new ConnectTimeoutTask(), mmSocket);
            mmSocket.connect();
            timeoutTask.cancel(true);
            return mmSocket;
          } catch (Exception e4) {
            timeoutTask.cancel(true);
            LogErrors.Log(e4);
            try { mmSocket.close(); } catch (Exception e5) { LogErrors.Log(e5); }
            retries--;
            continue;
          }
        } else if (mmSocket != null) {
          // If close fails, the retry is spent here and the shared decrement below is skipped, so
          // each failed pass costs exactly one retry.
          try {
            mmSocket.close();
          } catch (Exception closeException) {
            LogErrors.Log(closeException);
            retries--;
            continue;
          }
        }
      }
      retries--;
    }
    // Reached once retries drops below zero, which makes onPostExecute send NOCONNECTION.
    return null; // if got here means failed
  }
}
