/*
 * Replacement for ZBar (not served by any registry): a camera frame, of which the scanner reads
 * the luminance plane (one byte a pixel, row after row: "Y800", or the start of an NV21 frame).
 */
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
