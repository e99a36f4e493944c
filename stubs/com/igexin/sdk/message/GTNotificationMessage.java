/*
 * Stand-in for the GeTui push SDK's notification message: its payload string.
 */
package com.igexin.sdk.message;

public class GTNotificationMessage {
  private String payload;

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }
}
