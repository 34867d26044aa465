/*
 * Replacement for ZBar (not served by any registry): finds QR codes in a frame's luminance plane.
 * The decoding is handed on to ZXing (com.google.zxing:core).
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
	private List<Symbol> mResults = new ArrayList<Symbol>();

	/** ZXing reads every pixel, so the densities asked for are not needed. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of codes found; getResults() then holds them. */
	public int scanImage(Image image) {
		mResults = new ArrayList<Symbol>();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0,
				image.width, image.height, false);
		try {
			// Only QR codes are sought, where ZBar by default also reads linear barcodes such as
			// EAN and Code 128.
			for (Result result : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source))))
				mResults.add(new Symbol(result.getText()));
		} catch (NotFoundException e) {
			// no code in this frame
		}
		return mResults.size();
	}

	public SymbolSet getResults() {
		return new SymbolSet(mResults);
	}
}
