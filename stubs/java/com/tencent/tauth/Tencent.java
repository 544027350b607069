// Stand-in for the QQ Connect SDK (com.tencent.tauth): the client side on the device. It looks for the QQ app
// through the PackageManager, starts it for a result with the request and reads its answer from the activity
// result (onActivityResultData). Without QQ, or with a share QQ would refuse, the listener gets onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** The action of the intent that carries a request to QQ. */
    public static final String ACTION_REQUEST = "com.tencent.tauth.action.REQUEST";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QZONE_SHARE = 10102;
    public static final int REQUEST_QQ_SHARE = 10103;
    // The stand-in's own error codes.
    /** A share missing what QQ needs, refused before QQ is asked. */
    public static final int ERROR_INCOMPLETE = 1;
    /** QQ's answer is no JSON object. */
    public static final int ERROR_UNREADABLE_ANSWER = 2;
    public static final int ERROR_NOT_INSTALLED = 3;

    /** The request codes started and not answered yet. */
    private static final Set<Integer> pending = new HashSet<>();

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        request(activity, "action_login", params, REQUEST_LOGIN, listener);
    }

    /** The stand-in keeps no session of its own: QQ's login answer goes to the listener alone. */
    public void logout(Context context) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        String refusal = null;
        int type = params.getInt("req_type", 1);
        String image = params.getString("imageLocalUrl");
        if (type == 5 && (TextUtils.isEmpty(image) || !new File(image).isFile())) {
            refusal = "图片不存在";
        } else if (type != 5 && TextUtils.isEmpty(params.getString("targetUrl"))) {
            refusal = "targetUrl为空";
        } else if (type != 5 && TextUtils.isEmpty(params.getString("title"))) {
            refusal = "title为空";
        }
        if (refusal != null) {
            listener.onError(new UiError(ERROR_INCOMPLETE, "分享内容不完整", refusal));
            return;
        }
        request(activity, "action_share_qq", params, REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        List<String> images = params.getStringArrayList("imageUrl");
        if (TextUtils.isEmpty(params.getString("targetUrl")) || TextUtils.isEmpty(params.getString("title"))
                || images == null || images.isEmpty()) {
            listener.onError(new UiError(ERROR_INCOMPLETE, "分享内容不完整", "targetUrl、title或imageUrl为空"));
            return;
        }
        request(activity, "action_share_qzone", params, REQUEST_QZONE_SHARE, listener);
    }

    private void request(Activity activity, String action, Bundle params, int requestCode, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "没有安装QQ", QQ_PACKAGE));
            return;
        }
        Intent intent = new Intent(ACTION_REQUEST).setPackage(QQ_PACKAGE)
                .putExtra("key_action", action)
                .putExtra("key_params", params)
                .putExtra("appid", appId)
                .putExtra("pkg_name", context.getPackageName());
        pending.add(requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads QQ's answer: a cancelled result is onCancel, key_error_code other than 0 is onError, else key_response
     * (a JSON object) is onComplete. False for a request code with no request waiting.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (!pending.remove(requestCode)) return false;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        int code = data.getIntExtra("key_error_code", 0);
        if (code != 0) {
            listener.onError(new UiError(code, data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
            return true;
        }
        String response = data.getStringExtra("key_response");
        try {
            listener.onComplete(new JSONObject(response == null ? "{}" : response));
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_UNREADABLE_ANSWER, "QQ的应答不是JSON", response));
        }
        return true;
    }
}
