/*
 * Receives WeChat SDK callbacks and relays their outcome to the JavaScript caller held in static
 * MWeixin fields. onCreate hands the launching intent to the shared IWXAPI, which then calls onReq
 * or onResp on this activity. onResp turns an auth response into a JSON object with code and
 * state, and treats any other response type as a share result. MWeixin must already hold its API,
 * callback context and instance before this activity starts.
 */
package com.zalrevio.checkqualitygemdalebeta.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.zalrevio.plugin.mweixin.MWeixin;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI mIWXAPI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The API is not created here; if MWeixin.mIWXAPI is still null, the next call throws a
		// NullPointerException.
		mIWXAPI = MWeixin.mIWXAPI;
		mIWXAPI.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this, "openid = " + req.openId, Toast.LENGTH_SHORT).show();
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:

			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:

			break;
		default:

			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// finish() only schedules the close, so the rest of the method still runs and delivers the
		// result.
		finish();
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:

				try {
					JSONObject wxJsonObject = new JSONObject();
					wxJsonObject.put("code", ((SendAuth.Resp) resp).code);
					wxJsonObject.put("state", ((SendAuth.Resp) resp).state);
					wxJsonObject.put("lang", "");
					wxJsonObject.put("country", "");
					MWeixin.mCallbackContext.success(wxJsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			case BaseResp.ErrCode.ERR_USER_CANCEL:
				// Cancellation passes code 999, while denial passes only a message, so the caller
				// can tell the two apart.
				MWeixin.mWeixin.error(MWeixin.mCallbackContext, 999, "取消授权");
				break;

			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				MWeixin.mWeixin.error(MWeixin.mCallbackContext, "授权失败");
				break;

			default:

				break;
			}
		} else {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:

				if (MWeixin.isToast)
					Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();

				MWeixin.mWeixin.success(MWeixin.mCallbackContext);
				break;

			case BaseResp.ErrCode.ERR_USER_CANCEL:
				MWeixin.mWeixin.error(MWeixin.mCallbackContext, 999, "取消分享");
				break;

			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				MWeixin.mWeixin.error(MWeixin.mCallbackContext, "分享失败");
				break;

			default:

				break;
			}
		}
	}
}
