/*
 * Receives WeChat OpenSDK results delivered by intent and hands login authorization outcomes to
 * NativeWechatModule, which resolves or rejects a pending login promise. Every intent, whether on
 * create or on reuse of the activity, goes through IWXAPI.handleIntent, which calls back into
 * onResp. The activity then finishes itself.
 */
package com.talmevio.opmapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talmevio.opmapp.NativeWechatModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  private IWXAPI api;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

      api.handleIntent(getIntent(), this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);

      // Replacing the stored intent keeps getIntent consistent with the intent being handled when
      // the activity is reused.
      setIntent(intent);
      api.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
  }

  @Override
  public void onResp(BaseResp resp) {
    // Only SendAuth responses are acted on; any other response type goes straight to finish.
    if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
      SendAuth.Resp authResp = (SendAuth.Resp) resp;
  
      // 记录错误信息，用于调试
      Log.i("WXEntryActivity", "onResp: hasCode=" + (authResp.code != null));
      Log.i("WXEntryActivity", "onResp: errStr=" + authResp.errStr);
      Log.i("WXEntryActivity", "onResp: errCode=" + authResp.errCode);
      
      // The user-cancel code rejects with a cancel error. Every other non-OK code rejects as an
      // auth failure with errStr appended.
      switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            // 用户同意授权
            String wechatCode = authResp.code;
            String state = authResp.state;
            
            NativeWechatModule.resolveLoginPromise(wechatCode, authResp.errCode, state);
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            // 用户取消授权
            NativeWechatModule.rejectLoginPromise(NativeWechatModule.WeChatErrorUserCancel, "用户取消授权");
            break;
        default:
            NativeWechatModule.rejectLoginPromise(NativeWechatModule.WeChatErrorAuthFailed, "授权失败: " + resp.errStr);
    }
  }
  // Runs for every response type, so the activity never stays open after handling a result.
  finish();
  }
}
