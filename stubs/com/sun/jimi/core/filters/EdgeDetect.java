// Stand-in for the edge filter of Sun's Jimi image library, which is not served by any
// registry: a Sobel filter per colour channel, edges bright on a dark ground, same size.
// The whole picture is gathered first, so the result is complete when the source is.
package com.sun.jimi.core.filters;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;

public class EdgeDetect extends ImageFilter {

	int width, height;
	int[] rgb;

	// The callers pass null: the picture comes through the FilteredImageSource.
	public EdgeDetect(ImageProducer producer) {
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		rgb = new int[width * height];
		consumer.setDimensions(width, height);
	}

	public void setColorModel(ColorModel model) {
		consumer.setColorModel(ColorModel.getRGBdefault());
	}

	public void setHints(int hints) {
		consumer.setHints(TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS | SINGLEFRAME);
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				rgb[(y + j) * width + x + i] = model.getRGB(pixels[off + j * scansize + i] & 0xff);
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				rgb[(y + j) * width + x + i] = model.getRGB(pixels[off + j * scansize + i]);
	}

	public void imageComplete(int status) {
		if (status == IMAGEERROR || status == IMAGEABORTED) {
			consumer.imageComplete(status);
			return;
		}
		int[] edges = new int[width * height];
		for (int y = 0; y < height; y++) {
			int yu = Math.max(y - 1, 0) * width, yc = y * width, yd = Math.min(y + 1, height - 1) * width;
			for (int x = 0; x < width; x++) {
				int xl = Math.max(x - 1, 0), xr = Math.min(x + 1, width - 1);
				int p = 0xff000000;
				for (int s = 16; s >= 0; s -= 8) {
					int gx = c(yu + xr, s) + 2 * c(yc + xr, s) + c(yd + xr, s) - c(yu + xl, s) - 2 * c(yc + xl, s) - c(yd + xl, s);
					int gy = c(yd + xl, s) + 2 * c(yd + x, s) + c(yd + xr, s) - c(yu + xl, s) - 2 * c(yu + x, s) - c(yu + xr, s);
					p |= Math.min(255, (Math.abs(gx) + Math.abs(gy)) / 4) << s;
				}
				edges[yc + x] = p;
			}
		}
		consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), edges, 0, width);
		consumer.imageComplete(status);
	}

	int c(int i, int shift) {
		return (rgb[i] >> shift) & 0xff;
	}
}
