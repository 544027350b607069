// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): the app's handle on the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** The API level the installed WeChat supports, 0 without WeChat. */
    int getWXAppSupportAPI();

    /** Sends the request to WeChat; false when WeChat is absent or the request is refused as it stands. */
    boolean sendReq(BaseReq req);

    /** Reads WeChat's answer from the intent it started the entry activity with; false when it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
