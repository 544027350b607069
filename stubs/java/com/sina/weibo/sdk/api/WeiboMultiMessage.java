// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): a share of text and one media object.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {
    public TextObject textObject;
    public BaseMediaObject mediaObject;

    public Bundle toBundle(Bundle bundle) {
        if (textObject != null) textObject.toBundle(bundle, "weibo_text_");
        if (mediaObject != null) {
            bundle.putString("weibo_media_type", mediaObject.getClass().getSimpleName());
            mediaObject.toBundle(bundle, "weibo_media_");
        }
        return bundle;
    }

    public boolean checkArgs() {
        if (textObject == null && mediaObject == null) return false;
        return (textObject == null || textObject.checkArgs()) && (mediaObject == null || mediaObject.checkArgs());
    }
}
