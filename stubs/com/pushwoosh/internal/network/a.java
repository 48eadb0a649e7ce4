package com.pushwoosh.internal.network;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a Pushwoosh request (see README): a method of the server's API and its JSON body,
 * with an id of its own.
 */
public class a {
  private static final AtomicLong ids = new AtomicLong();
  private final long id = ids.incrementAndGet();
  final String method;
  final String body;

  public a(String method, String body) {
    this.method = method;
    this.body = body;
  }

  public long a() {
    return id;
  }
}
