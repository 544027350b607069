// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): text to share.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wechat_text", text);
    }

    @Override
    public boolean checkArgs() {
        return text != null && !text.isEmpty() && text.length() <= 10 * 1024;
    }
}
