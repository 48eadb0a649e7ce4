package com.jalmerio.bluetherm;

/**
 * A failed connect, carrying one of ETIDelegate's error codes.
 */
public class BluethermConnectionException extends Exception {
  public final int code;

  public BluethermConnectionException(String message, int code) {
    super(message);
    this.code = code;
  }
}
