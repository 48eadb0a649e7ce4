/*
 * Starts the app as a Capacitor bridge activity with no customizations.
 */
package com.jalmerio.mobile;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
