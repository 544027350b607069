// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): an image to share, kept as JPEG bytes.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

public class ImageObject extends BaseMediaObject {
    public byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        imageData = jpeg(bitmap, 85);
    }

    @Override
    protected void toBundle(Bundle bundle, String prefix) {
        super.toBundle(bundle, prefix);
        bundle.putByteArray(prefix + "imageData", imageData);
    }

    @Override
    public boolean checkArgs() {
        return imageData != null && imageData.length > 0 && imageData.length <= 2 * 1024 * 1024;
    }
}
