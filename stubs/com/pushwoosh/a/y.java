package com.pushwoosh.a;

import com.pushwoosh.internal.network.h;

/**
 * Stand-in for Pushwoosh's holder of the request queue (see README).
 */
public class y {
  private static final h queue = new h();

  public static h d() {
    return queue;
  }
}
