// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the app's handle on the Weibo app.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {
    boolean registerApp();

    boolean isWeiboAppInstalled();

    /** Sends the share to Weibo; false when Weibo is absent (the listener hears why) or the share is refused. */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String token,
                        WeiboAuthListener listener);

    /** Reads Weibo's answer from the intent it started the share activity with; false when it holds none. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
