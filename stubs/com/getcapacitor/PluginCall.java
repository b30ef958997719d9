// Stand-in for Capacitor's PluginCall: the options of one call from the web app, and how it settled.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
  private final JSObject data;
  private final CountDownLatch settled = new CountDownLatch(1);
  private JSObject result;
  private String errorCode;
  private String errorMessage;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  public Integer getInt(String name) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : null;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public synchronized void resolve(JSObject value) {
    // Only the first settlement reaches the web app.
    if (settled.getCount() == 0) return;
    result = value;
    settled.countDown();
  }

  public synchronized void reject(String message, String code) {
    if (settled.getCount() == 0) return;
    errorMessage = message;
    errorCode = code;
    settled.countDown();
  }

  /** Waits for the plugin to settle this call; false when it has not within timeoutMs. */
  public boolean await(long timeoutMs) throws InterruptedException {
    return settled.await(timeoutMs, TimeUnit.MILLISECONDS);
  }

  public synchronized JSObject getResult() {
    return result;
  }

  public synchronized String getErrorCode() {
    return errorCode;
  }

  @Override
  public synchronized String toString() {
    if (settled.getCount() > 0) return "pending";
    return errorCode == null ? "resolve " + result : "reject " + errorCode + " " + errorMessage;
  }
}
