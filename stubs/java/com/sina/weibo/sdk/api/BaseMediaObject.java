// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the content of a share, written into the intent sent to Weibo.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public abstract class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        thumbData = jpeg(bitmap, 85);
    }

    static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    protected void toBundle(Bundle bundle, String prefix) {
        bundle.putString(prefix + "identify", identify);
        bundle.putString(prefix + "title", title);
        bundle.putString(prefix + "description", description);
        bundle.putString(prefix + "actionUrl", actionUrl);
        bundle.putByteArray(prefix + "thumbData", thumbData);
    }

    /** False when Weibo would refuse the object as it stands. */
    public boolean checkArgs() {
        return thumbData == null || thumbData.length <= 32 * 1024;
    }
}
