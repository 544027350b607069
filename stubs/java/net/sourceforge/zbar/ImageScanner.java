// Stand-in for zbar's Java binding (net.sourceforge.zbar.ImageScanner): hands the Y800 (grey)
// frame's crop to ZXing, which decodes it for real.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    /** zbar's density (scan every n-th line) has no ZXing counterpart: ZXing reads the whole crop. */
    public void setConfig(int symbology, int config, int value) {
    }

    /** The number of symbols found, 0 for none. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (image.data == null || image.cropWidth == 0 || image.cropHeight == 0) return 0;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            results.add(new Symbol(text));
        } catch (NotFoundException e) {
            return 0;
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
