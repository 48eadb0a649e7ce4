/*
 * Writes an exception and its stack trace to the error log under one tag.
 */
package uk.co.galnorio.bluetooth.service;

import android.util.Log;

public class LogErrors
{
  private static final String TAG = "BlueTherm";
  public static void Log(Exception e)
  {
    Log.e(TAG,"Exception occurred",e);
  }
}
