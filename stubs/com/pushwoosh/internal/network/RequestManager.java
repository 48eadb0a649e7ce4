package com.pushwoosh.internal.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Pushwoosh's request manager (see README): POSTs a request's body to
 * endpoint/method on a thread of its own, then hands the callback the result there. A 200 answer
 * is a success; a server that can't be reached fails with b, any other answer with a plain
 * exception.
 */
public class RequestManager {
  private final String endpoint;

  RequestManager(String endpoint) {
    this.endpoint = endpoint;
  }

  public void sendRequest(final a request, final Callback callback) {
    new Thread(() -> {
      Exception failure;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/" + request.method).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(request.body.getBytes(StandardCharsets.UTF_8));
        int code = connection.getResponseCode();
        failure = code == 200 ? null : new Exception("HTTP " + code);
      } catch (IOException e) {
        failure = new b(e);
      }
      callback.process(new Result(failure));
    }).start();
  }

  public interface Callback {
    void process(Result result);
  }

  public static class Result {
    private final Exception exception;

    Result(Exception exception) {
      this.exception = exception;
    }

    public boolean isSuccess() {
      return exception == null;
    }

    public Exception getException() {
      return exception;
    }
  }
}
