/*
 * Receives callbacks from the GeTui push SDK and forwards them to the React Native side as events
 * through NativeGeTuiEventEmitterModule. The client id goes out as a one-key map. Notification
 * arrival and click payloads are first parsed from JSON into a map that holds only title, content
 * and url. A payload that fails to parse is logged, and no event is sent for it.
 */
package com.talmevio.opmapp.push;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTNotificationMessage;
import com.talmevio.opmapp.NativeGeTuiEventEmitterModule;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentService extends GTIntentService {
  static String NAME = PushIntentService.class.getSimpleName();


  @Override
  public void onReceiveClientId(Context context, String clientId) {
    Log.i(NAME, "clientId = " + clientId);
    WritableMap params = Arguments.createMap();
    params.putString("clientId", clientId);
    NativeGeTuiEventEmitterModule.sendEvent(NativeGeTuiEventEmitterModule.EVENT_CLIENT_ID_REGISTERED, params);
  }

  @Override
  public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {
    String payload_str = gtNotificationMessage.getPayload();
    Log.d(NAME, "通知到达 payload=>" + payload_str);
    try {
      
      // An unparseable payload throws here, so the sendEvent below is skipped and only the log
      // line in the catch runs.
      WritableMap params = jsonStrToWritableMap(payload_str);
      NativeGeTuiEventEmitterModule.sendEvent(NativeGeTuiEventEmitterModule.EVENT_PUSH_MESSAGE_RECEIVED, params);
    } catch (Exception e) {
      Log.i(NAME, "通知到达出错=>" + e.getMessage());
    }

  }

  @Override
  public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {
    String payload_str = gtNotificationMessage.getPayload();
    Log.d(NAME, "通知点击 payload=>" + payload_str);
    try {
      WritableMap params = jsonStrToWritableMap(payload_str);
      NativeGeTuiEventEmitterModule.sendEvent(NativeGeTuiEventEmitterModule.EVENT_PUSH_MESSAGE_CLICK, params);
    } catch (Exception e) {
      Log.i(NAME, "通知到达出错=>" + e.getMessage());
    }
  }

  /**
   * Missing keys become empty strings, so a successful parse always yields all three keys. For
   * example {"title":"A"} gives title "A", content "" and url "". Other payload keys are dropped.
   * A null or malformed string makes JSONObject throw, and that is rewrapped as a plain Exception
   * for the callers to catch.
   */
  private WritableMap jsonStrToWritableMap(String jsonStr) throws Exception {
    WritableMap map = Arguments.createMap();

    try {
        JSONObject jsonObject = new JSONObject(jsonStr);


        
        // 处理 title 字段
        String title = jsonObject.optString("title", "");
        map.putString("title", title);
        
        // 处理 content 字段
        String content = jsonObject.optString("content", "");
        map.putString("content", content);

        // 处理 url 字段
        String url = jsonObject.optString("url", "");
        map.putString("url", url);

        return map;
        
    } catch (JSONException e) {
        throw new Exception("JSON解析失败=>" + e.getMessage());
    }
  }
}
