// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): the client side on the device. It looks for the WeChat
// app through the PackageManager, sends each request to it as an intent and reads its answer from the intent
// WeChat starts the app's wxapi.WXEntryActivity with.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {
    /** The action of the intent that carries a request to WeChat. */
    public static final String ACTION_REQUEST = "com.tencent.mm.sdk.action.REQUEST";

    private WXAPIFactory() {
    }

    /**
     * The checkSignature flag is ignored in this stub; in the real WeChat SDK, true makes the API
     * check the signing certificate of the installed WeChat app before using it.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(ConstantsAPI.WX_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public int getWXAppSupportAPI() {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(ConstantsAPI.WX_PACKAGE, PackageManager.GET_META_DATA);
                return info.metaData == null ? 0 : info.metaData.getInt(ConstantsAPI.WX_SUPPORT_API, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled() || !req.checkArgs()) return false;
            Bundle extras = new Bundle();
            req.toBundle(extras);
            Intent intent = new Intent(ACTION_REQUEST).setPackage(ConstantsAPI.WX_PACKAGE)
                    .putExtras(extras)
                    .putExtra("wechat_app_id", appId)
                    .putExtra("wechat_app_package", context.getPackageName());
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey("wechat_command")) return false;
            final int type = extras.getInt("wechat_command");
            BaseResp resp;
            if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                resp = new SendAuth.Resp();
            } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                resp = new SendMessageToWX.Resp();
            } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
            } else {
                // Only answers are read here, so any other command gives false and onReq is never
                // called, unlike the real SDK, which passes the requests WeChat sends to the app
                // on to onReq.
                return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
