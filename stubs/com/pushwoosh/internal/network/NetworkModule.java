package com.pushwoosh.internal.network;

/**
 * Stand-in for Pushwoosh's network module (see README): its requests go to the endpoint that the
 * system property pushwoosh.endpoint names; with none set there is no request manager.
 */
public class NetworkModule {
  public static RequestManager getRequestManager() {
    String endpoint = System.getProperty("pushwoosh.endpoint");
    return endpoint == null ? null : new RequestManager(endpoint);
  }
}
