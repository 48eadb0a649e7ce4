package com.pushwoosh.internal.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Pushwoosh's queue of requests waiting to be sent (see README). The list it gives
 * may be walked while requests are removed.
 */
public class h {
  private final List<a> requests = new CopyOnWriteArrayList<>();

  public void add(a request) {
    requests.add(request);
  }

  public List<a> a() {
    return requests;
  }

  public void a(long id) {
    requests.removeIf(request -> request.a() == id);
  }
}
