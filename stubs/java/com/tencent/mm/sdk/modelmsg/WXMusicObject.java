// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): a piece of music to share.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;
    public String musicDataUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wechat_music_url", musicUrl);
        bundle.putString("wechat_music_data_url", musicDataUrl);
    }

    @Override
    public boolean checkArgs() {
        boolean url = musicUrl != null && !musicUrl.isEmpty();
        boolean dataUrl = musicDataUrl != null && !musicDataUrl.isEmpty();
        return (url || dataUrl) && (!url || musicUrl.length() <= 10 * 1024)
                && (!dataUrl || musicDataUrl.length() <= 10 * 1024);
    }
}
