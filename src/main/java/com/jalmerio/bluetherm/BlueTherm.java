/*
 * Exposes a Bluetooth thermometer to JavaScript as a Cordova plugin. execute maps each action name
 * to a private handler that calls the shared ETIDelegate, and device events come back through
 * runnables registered on that delegate. Connect and disconnect calls that cannot finish at once
 * park their CallbackContext in a static field, which the matching connected or disconnected
 * runnable resolves later. The runnables also push events to JavaScript by evaluating calls on
 * cordova.plugins.BlueTherm on the UI thread. Events are delivered only after connectToDevice has
 * run, since that is where registerEvents installs the runnables.
 */
package com.jalmerio.bluetherm;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueTherm extends CordovaPlugin {
  /**
   * Pending connect and disconnect callbacks, each resolved later from a delegate runnable rather
   * than by the method that stored it.
   */
  private static CallbackContext mConnectToDeviceContext, mDisconnectToDeviceContext;

  public static ETIDelegate blueThermDelegate = new ETIDelegate();

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("connectToDevice")) {
      this.connectToDevice(callbackContext);
      return true;
    } else if (action.equals("disconnectFromDevice")) {
      this.disconnectFromDevice(callbackContext);
      return true;
    } else if (action.equals("isConnected")) {
      this.isConnected(callbackContext);
      return true;
    } else if (action.equals("isPaired")) {
      this.isPaired(callbackContext);
      return true;
    } else if (action.equals("startPollingForTemperature")) {
      this.startPollingForTemperature(callbackContext);
      return true;
    } else if (action.equals("stopPollingForTemperature")) {
      this.stopPollingForTemperature(callbackContext);
      return true;
    }
    // Any other action returns false, which Cordova reports to JavaScript as an invalid action.
    return false;
  }

  private void connectToDevice(CallbackContext callbackContext) {
    if (blueThermDelegate.isConnected()) {
      callbackContext.success();
      return;
    }

    // registerEvents and the context assignment both come before bindService. When the service is
    // already bound, bindService runs connect synchronously, so a failure such as Bluetooth being
    // off reaches the failure runnable before bindService returns.
    registerEvents();
    mConnectToDeviceContext = callbackContext;
    blueThermDelegate.bindService(cordova.getActivity().getApplicationContext());
  }

  private void disconnectFromDevice(CallbackContext callbackContext) {
    if (!blueThermDelegate.isConnected()) {
      callbackContext.success();
      return;
    }

    // Resolved by the disconnected runnable, which exists only if connectToDevice has registered
    // events earlier.
    mDisconnectToDeviceContext = callbackContext;
    blueThermDelegate.disconnect();
  }

  private void isConnected(CallbackContext callbackContext) {
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, blueThermDelegate.isConnected()));
  }

  private void isPaired(CallbackContext callbackContext) {
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, blueThermDelegate.isPaired()));
  }

  private void startPollingForTemperature(CallbackContext callbackContext) {
    // Success is sent whether or not polling actually started, because startPolling does nothing
    // unless the delegate is connected.
    blueThermDelegate.startPolling();
    callbackContext.success();
  }

  private void stopPollingForTemperature(CallbackContext callbackContext) {
    blueThermDelegate.stopPolling();

    callbackContext.success("BlueTherm stopped polling");
  }

  @Override
  public void onStop () {
    // Disconnects when the host activity stops; the delegate returns early if no service messenger
    // exists.
    blueThermDelegate.disconnect();
  }

  private void registerEvents() {
    blueThermDelegate.setOnConnectedRunnable(new Runnable() {
      public void run() {
        if (mConnectToDeviceContext == null) return;

        mConnectToDeviceContext.success("BlueTherm Connected!");

        String PLUGIN_JS = String.format("cordova.plugins.BlueTherm._deviceConnectedCb();");
        evalJs(PLUGIN_JS);
      }
    });

    blueThermDelegate.setOnDisconnectedRunnable(new Runnable() {
      public void run() {
        // The stored context is cleared after use, so a later disconnect event with no pending
        // call only notifies JavaScript.
        if (mDisconnectToDeviceContext != null) mDisconnectToDeviceContext.success("BlueTherm Disconnected");
        mDisconnectToDeviceContext = null;

        String PLUGIN_JS = String.format("cordova.plugins.BlueTherm._deviceDisconnectedCb();");
        evalJs(PLUGIN_JS);
      }
    });

    // The pending connect call fails with the exception's code.
    blueThermDelegate.setOnConnectFailedRunnable(new ErrorRunnable() {
      public void run(BluethermConnectionException e) {
        JSONObject payload = new JSONObject();
        try {
          payload.put("code", e.code);
          // Example: with Bluetooth switched off the payload is {"code":1}, the pending call
          // errors with it, and JavaScript receives _failedConnectionCb({"code":1}).
          if (mConnectToDeviceContext != null) mConnectToDeviceContext.error(payload);
          String PLUGIN_JS = String.format("cordova.plugins.BlueTherm._failedConnectionCb(%s);", payload);
          evalJs(PLUGIN_JS);
        } catch (JSONException ignored) { }
      }
    });

    blueThermDelegate.setOnNewReadingAvailableRunnable(new Runnable() {
      public void run() {
        // When polling is off, -9999 is passed in place of Input1Reading.
        String PLUGIN_JS = String.format("cordova.plugins.BlueTherm._temperatureReceivedCb(%s);", blueThermDelegate.isPolling() ? blueThermDelegate.getLastReading().Input1Reading : -9999);
        evalJs(PLUGIN_JS);
      }
    });

    blueThermDelegate.setOnButtonPressedRunnable(new Runnable() {
      public void run() {
        // Makes the same choice between Input1Reading and -9999 as the reading event.
        String PLUGIN_JS = String.format("cordova.plugins.BlueTherm._buttonPressedCb(%s);", blueThermDelegate.isPolling() ? blueThermDelegate.getLastReading().Input1Reading : -9999);
        evalJs(PLUGIN_JS);
      }
    });
  }

  /**
   * Posts the statement to the UI thread because WebView methods must be called there; loading a
   * javascript: URL runs the statement in the page.
   */
  private void evalJs(final String statement) {
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        webView.loadUrl("javascript:" + statement);
      }
    });
  }
}
