package com.pushwoosh.internal.network;

/**
 * Stand-in for Pushwoosh's network failure (see README): the server could not be reached, so the
 * request stays queued.
 */
public class b extends Exception {
  public b(Throwable cause) {
    super(cause);
  }
}
