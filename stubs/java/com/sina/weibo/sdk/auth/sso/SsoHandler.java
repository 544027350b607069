// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): single sign-on through the Weibo app. authorize starts
// Weibo for a result; authorizeCallBack reads its answer from that result for the listener. Without Weibo the
// listener gets onWeiboException (the web login of the real SDK needs Weibo's server).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    /** The request code of the login started in Weibo. */
    public static final int REQUEST_LOGIN = 7001;
    /** The action of the intent that asks Weibo for a login. */
    public static final String ACTION_SSO = "com.sina.weibo.sdk.action.SSO";

    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        if (!WeiboShareSDK.isInstalled(activity)) {
            listener.onWeiboException(new WeiboException("未安装微博客户端"));
            return;
        }
        Intent intent = new Intent(ACTION_SSO).setPackage(WeiboShareSDK.WEIBO_PACKAGE).putExtras(authInfo.getAuthBundle());
        this.listener = listener;
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    /** Weibo's answer to the login waiting for one: OK with the token's fields, OK or cancelled with "error", or cancelled with nothing. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        WeiboAuthListener listener = this.listener;
        if (requestCode != REQUEST_LOGIN || listener == null) return;
        this.listener = null;
        String error = data == null ? null : data.getStringExtra("error");
        if (error == null) {
            if (resultCode == Activity.RESULT_OK && data != null) listener.onComplete(data.getExtras());
            else listener.onCancel();
        } else if (error.equals("access_denied")) {
            listener.onCancel();
        } else {
            String description = data.getStringExtra("error_description");
            listener.onWeiboException(new WeiboException(description == null ? error : error + ":" + description));
        }
    }
}
