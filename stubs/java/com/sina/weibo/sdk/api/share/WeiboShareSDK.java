// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the client side on the device. It looks for the Weibo
// app through the PackageManager, sends each share to it as an intent and reads its answer from the intent
// Weibo starts the app's share activity (WBShareActivity) with.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public final class WeiboShareSDK {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    /** The action of the intent that carries a share to Weibo. */
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new Api(context, appKey);
    }

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static final class Api implements IWeiboShareAPI {
        private final Context context;
        private final String appKey;

        Api(Context context, String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            return isWeiboAppInstalled();
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return isInstalled(context);
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                   String token, WeiboAuthListener listener) {
            // Without the Weibo app this stub only reports the failure and returns false, whereas
            // the real SDK, given an AuthInfo, shares through its own web page instead.
            if (!isWeiboAppInstalled()) {
                if (listener != null) listener.onWeiboException(new WeiboException("未安装微博客户端"));
                return false;
            }
            if (request.multiMessage == null || !request.multiMessage.checkArgs()) return false;
            Bundle extras = request.multiMessage.toBundle(new Bundle());
            Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE).putExtras(extras)
                    .putExtra("weibo_transaction", request.transaction)
                    .putExtra("weibo_app_key", appKey)
                    .putExtra("weibo_app_package", activity.getPackageName())
                    .putExtra("access_token", token);
            activity.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || !intent.hasExtra("weibo_error_code")) return false;
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra("weibo_error_code", -1);
            response.errMsg = intent.getStringExtra("weibo_error_text");
            response.transaction = intent.getStringExtra("weibo_transaction");
            handler.onResponse(response);
            return true;
        }
    }
}
