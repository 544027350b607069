// Stand-in for zbar's Java binding (net.sourceforge.zbar.Image): a frame and its crop (read as Y800,
// the only format the app gives).
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        setCrop(0, 0, width, height);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** Kept inside the image, as zbar does. */
    public void setCrop(int x, int y, int w, int h) {
        cropX = Math.max(0, Math.min(x, width));
        cropY = Math.max(0, Math.min(y, height));
        cropWidth = Math.max(0, Math.min(x + w, width) - cropX);
        cropHeight = Math.max(0, Math.min(y + h, height) - cropY);
    }
}
