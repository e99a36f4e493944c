/*
 * Stand-in for the GeTui push SDK's GTIntentService: the service whose callbacks the SDK calls
 * with the client id and with notifications that arrived or were clicked.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTNotificationMessage;

public abstract class GTIntentService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public abstract void onReceiveClientId(Context context, String clientId);

  public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage message);

  public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage message);
}
