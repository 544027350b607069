// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): a payment request, signed by the merchant's server.
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("wechat_pay_app_id", appId);
        bundle.putString("wechat_pay_partner_id", partnerId);
        bundle.putString("wechat_pay_prepay_id", prepayId);
        bundle.putString("wechat_pay_nonce", nonceStr);
        bundle.putString("wechat_pay_time", timeStamp);
        bundle.putString("wechat_pay_package", packageValue);
        bundle.putString("wechat_pay_sign", sign);
    }

    @Override
    public boolean checkArgs() {
        for (String field : new String[]{appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign}) {
            if (TextUtils.isEmpty(field)) return false;
        }
        return true;
    }
}
