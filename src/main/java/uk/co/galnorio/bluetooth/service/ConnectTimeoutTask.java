package uk.co.galnorio.bluetooth.service;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.SystemClock;

/**
 * Closes the socket once its connect() has blocked for TIMEOUT ms of uptime, which makes connect()
 * throw. ConnectTask cancels it, interrupting the wait, when connect() returns or throws.
 */
public class ConnectTimeoutTask extends AsyncTask<BluetoothSocket, Void, Void> {
  static final long TIMEOUT = 12 * 1000;

  @Override
  protected Void doInBackground(BluetoothSocket... sockets) {
    long end = SystemClock.uptimeMillis() + TIMEOUT;
    try {
      while (SystemClock.uptimeMillis() < end) Thread.sleep(100);
      sockets[0].close();
    } catch (Exception e) {
      // cancelled while waiting, or the socket failed to close
    }
    return null;
  }
}
