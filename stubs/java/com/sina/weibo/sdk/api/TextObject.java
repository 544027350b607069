// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the text of a share.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class TextObject extends BaseMediaObject {
    public String text;

    @Override
    protected void toBundle(Bundle bundle, String prefix) {
        bundle.putString(prefix + "text", text);
    }

    @Override
    public boolean checkArgs() {
        return text != null && !text.isEmpty() && text.length() <= 1024;
    }
}
