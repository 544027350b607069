// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): a request to WeChat, written into the intent sent to it.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("wechat_command", getType());
        bundle.putString("wechat_transaction", transaction);
        bundle.putString("wechat_open_id", openId);
    }

    /** False when WeChat would refuse the request as it stands. */
    public boolean checkArgs() {
        return true;
    }
}
