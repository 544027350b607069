// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): a web page to share.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;

    @Override
    protected void toBundle(Bundle bundle, String prefix) {
        super.toBundle(bundle, prefix);
        bundle.putString(prefix + "defaultText", defaultText);
    }

    @Override
    public boolean checkArgs() {
        return super.checkArgs() && actionUrl != null && !actionUrl.isEmpty() && actionUrl.length() <= 512
                && title != null && !title.isEmpty() && title.length() <= 512;
    }
}
