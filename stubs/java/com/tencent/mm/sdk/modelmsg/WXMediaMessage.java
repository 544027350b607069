// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): the message of a share, with WeChat's size limits.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {
    /** The content of a message: text, image, web page or music. */
    public interface IMediaObject {
        void serialize(Bundle bundle);

        boolean checkArgs();
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    void toBundle(Bundle bundle) {
        bundle.putString("wechat_title", title);
        bundle.putString("wechat_description", description);
        bundle.putByteArray("wechat_thumb", thumbData);
        bundle.putString("wechat_content_type", mediaObject.getClass().getName());
        mediaObject.serialize(bundle);
    }

    boolean checkArgs() {
        if (thumbData != null && thumbData.length > 32 * 1024) return false;
        if (title != null && title.length() > 512) return false;
        if (description != null && description.length() > 1024) return false;
        return mediaObject != null && mediaObject.checkArgs();
    }
}
