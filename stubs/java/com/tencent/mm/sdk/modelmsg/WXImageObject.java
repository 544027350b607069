// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): an image to share, kept as JPEG bytes.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;
    public String imagePath;
    public String imageUrl;

    public WXImageObject(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            imageData = out.toByteArray();
        }
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putByteArray("wechat_image_data", imageData);
        bundle.putString("wechat_image_path", imagePath);
        bundle.putString("wechat_image_url", imageUrl);
    }

    @Override
    public boolean checkArgs() {
        if (imageData != null && imageData.length > 0) return imageData.length <= 10 * 1024 * 1024;
        return (imagePath != null && !imagePath.isEmpty()) || (imageUrl != null && !imageUrl.isEmpty());
    }
}
