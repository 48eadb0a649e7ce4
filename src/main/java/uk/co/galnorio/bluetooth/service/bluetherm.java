package uk.co.galnorio.bluetooth.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The probe's service. Clients send it Messenger messages with ETIDelegate's what codes and get
 * the same codes back, readings as a bluethermReport under the null key of the data. It reaches
 * the probe over an RFCOMM socket that ConnectTask opens. On the socket each line is a what code
 * with its value: the service passes on the settings and asks for a reading (53) at the update
 * interval and for the emissivity (63); the probe sends "what temperature sensorType emissivity"
 * for a reading (53), the emissivity (64), a button press (51) and its shutdown (52).
 */
public class bluetherm extends Service {
  static final int CONNECT = 1, SETMESSENGER = 2, DISCONNECT = 4, SET_UPDATE_INTERVAL = 13;
  static final int CONNECTEDTOPROBE = 50, NEWREADING = 53, DISCONNECTED = 54, CONNECTFAILED = 55;
  static final int NOCONNECTION = 61;
  // three connect attempts around one adapter power-cycle, which ConnectTask spends at 2
  static final int RETRIES = 3;

  final IncomingMessageHandler imh = new IncomingMessageHandler(this);

  @Override
  public IBinder onBind(Intent intent) {
    return new Messenger(imh).getBinder();
  }

  static class IncomingMessageHandler extends Handler {
    private final bluetherm service;
    private Messenger client;
    private BluetoothSocket socket;
    private long interval;
    private final Runnable poll = new Runnable() {
      public void run() {
        write(String.valueOf(NEWREADING));
        postDelayed(this, interval);
      }
    };

    IncomingMessageHandler(bluetherm service) {
      super(Looper.getMainLooper());
      this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case SETMESSENGER:
          client = (Messenger) msg.obj;
          break;
        case CONNECT:
          if (msg.obj instanceof BluetoothDevice) {
            ConnectTask task = new ConnectTask(service, RETRIES);
            task.imh = this;
            AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR, (BluetoothDevice) msg.obj);
          } else {
            connected((BluetoothSocket) msg.obj);
          }
          break;
        case NOCONNECTION:
          reply(Message.obtain(null, CONNECTFAILED));
          break;
        case DISCONNECT:
          removeCallbacks(poll);
          try {
            if (socket != null) socket.close();
          } catch (IOException e) {
            LogErrors.Log(e);
          }
          socket = null;
          reply(Message.obtain(null, DISCONNECTED));
          break;
        case SET_UPDATE_INTERVAL:
          interval = ((Bundle) msg.obj).getLong(null);
          removeCallbacks(poll);
          postDelayed(poll, interval);
          break;
        default:
          // names, limits and emissivity go to the probe as they are
          write(msg.what + (msg.obj == null ? "" : " " + ((Bundle) msg.obj).get(null)));
      }
    }

    private void connected(final BluetoothSocket socket) {
      this.socket = socket;
      reply(Message.obtain(null, CONNECTEDTOPROBE));
      new Thread(new Runnable() {
        public void run() {
          try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            for (String line; (line = in.readLine()) != null; ) {
              String[] f = line.split(" ");
              bluethermReport report = new bluethermReport();
              report.Input1Reading = Double.parseDouble(f[1]);
              report.sensor1Type = f[2];
              report.emissivity = Double.parseDouble(f[3]);
              Message msg = Message.obtain(null, Integer.parseInt(f[0]));
              msg.getData().putParcelable(null, report);
              reply(msg);
            }
          } catch (IOException e) {
            LogErrors.Log(e);
          }
        }
      }).start();
    }

    private void write(String line) {
      try {
        if (socket != null) socket.getOutputStream().write((line + "\n").getBytes());
      } catch (IOException e) {
        LogErrors.Log(e);
      }
    }

    private void reply(Message msg) {
      try {
        if (client != null) client.send(msg);
      } catch (RemoteException e) {
        LogErrors.Log(e);
      }
    }
  }
}
