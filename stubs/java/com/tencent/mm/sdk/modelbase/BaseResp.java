// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): WeChat's answer, read from the intent it starts the app's entry activity with.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String transaction;
    public String openId;

    public abstract int getType();

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wechat_error_code");
        transaction = bundle.getString("wechat_transaction");
        openId = bundle.getString("wechat_open_id");
    }
}
