/*
 * Receives the Weibo client's share result and forwards it to the MSinaWeibo plugin's static
 * callback. It depends on the share API that MSinaWeibo.initialize stored, so the plugin must
 * already be initialized in this process.
 */
package com.zalrevio.plugin.sinaweibo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;

public class WBShareActivity extends Activity implements IWeiboHandler.Response {
    private IWeiboShareAPI mWeiboShareAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeiboShareAPI = MSinaWeibo.mWeiboShareAPI;
        mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
    }

    /**
     * 接收微博客户端返回的分享结果。
     * @param baseResp：微博响应数据对象
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        // Finishes first, so the activity closes whatever the result; the callback is then
        // answered according to the error code.
        finish();
        if (baseResp != null) {
            switch (baseResp.errCode) {
                // Code 0 reports success, 1 reports a cancel with error code 999, and 2 reports a
                // failure with the client's message; any other code reports nothing.
                case 0:
                    //code：0,msg："ok"。调用成功
                    if (MSinaWeibo.isToast) {
                        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                    }
                    MSinaWeibo.mMSinaWeibo.success(MSinaWeibo.mCallbackContext);
                    break;
                case 1:
                    //code：1,msg："share canceled"。用户取消发送
                    MSinaWeibo.mMSinaWeibo.error(MSinaWeibo.mCallbackContext,999,"取消分享");
                    break;
                case 2:
                    //code：2,msg。发送失败
                    MSinaWeibo.mMSinaWeibo.error(MSinaWeibo.mCallbackContext,"分享失败,"+baseResp.errMsg);
                    break;
            }
        }
    }
}
