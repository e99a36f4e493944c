/*
 * Test helper: a Promise that records how it was settled, as the JavaScript side would see it.
 */
package com.talmevio.opmapp;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

public class RecordingPromise implements Promise {
  public final CountDownLatch settled = new CountDownLatch(1);
  public volatile Object value;
  public volatile String code;
  public volatile String message;

  /** Runs the main looper until the promise is settled, for work that finishes on other threads. */
  public RecordingPromise await() throws InterruptedException {
    for (int i = 0; i < 1000 && !settled.await(10, TimeUnit.MILLISECONDS); i++) {
      ShadowLooper.idleMainLooper();
    }
    ShadowLooper.idleMainLooper();
    return this;
  }

  @Override
  public void resolve(Object value) {
    this.value = value;
    settled.countDown();
  }

  @Override
  public void reject(String code) {
    reject(code, null, null);
  }

  @Override
  public void reject(String code, String message) {
    reject(code, message, null);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    reject(code, throwable.getMessage(), throwable);
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    this.code = code;
    this.message = message;
    settled.countDown();
  }
}
