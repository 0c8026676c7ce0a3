/*
 * Distorts an image with a keystone (trapezoid) and a shear (parallelogram) correction, given in
 * percent separately for the left and right side, and maps single points through the same formula.
 * filter renders the image at 1 + antiAl times its size and picks, for each output pixel, a source
 * pixel through the inverse-style formula. It then scales the result back down to the input size.
 * mapPoint applies that per-pixel formula to one point, and mapPointBack searches step by step for
 * the point that mapPoint sends to a target.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

//------------------------------------------------------------------------------
//
//			ABTrapFilter
//
//------------------------------------------------------------------------------

class ABTrapFilter {
	double trapXL, trapYL, trapXR, trapYR = 0.;
	double paralXL, paralYL, paralXR, paralYR;
	double antiAl;
	ABTrapFilter() {
		super();
		trapXR = 0.;
		trapYR = 0.;
		trapXL = 0.;
		trapYL = 0.;
		paralYR = 0.;
		paralXR = 0.;
		paralYL = 0.;
		paralXL = 0.;
		// With antiAl at zero the working scale factor is 1, so filter skips any oversampling.
		antiAl = 0.;
	}
	
	BufferedImage filter(BufferedImage biIn, int side) {
		double trapXThis = 0., trapYThis = 0., paralXThis = 0., paralYThis = 0.;
		// Negative side reads the left values, positive the right; side 0 leaves all four at zero.
		// The vertical shear is negated for both sides.
		if (side < 0) {
			// No distortion for this side, so the same image object is returned.
			if (trapXL == 0 && trapYL == 0 && paralXL == 0 && paralYL == 0) return biIn;
			else {
				trapXThis = trapXL;
				trapYThis = trapYL;
				paralXThis = paralXL;
				paralYThis = - paralYL;
			}
		} else if (side > 0){
			if (trapXR == 0 && trapYR == 0 && paralXR == 0 && paralYR == 0) return biIn;
			else {
				trapXThis = trapXR;
				trapYThis = trapYR;
				paralXThis = paralXR;
				paralYThis = - paralYR;
			}
		}

		int imgwidth = biIn.getWidth(null);
		int imgheight = biIn.getHeight(null);
		// E.g. an 800x600 image with antiAl 1.0 is processed at 1600x1200.
		double mul = 1. + antiAl;
		int width = (int) (imgwidth * mul);
		int height = (int) (imgheight * mul);
			
		BufferedImage bi2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D ig2 = (Graphics2D) bi2.getGraphics();
		ig2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		ig2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		ig2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		ig2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		
		// Drawing into a TYPE_INT_RGB image gives one int per pixel in row-major order, with alpha
		// dropped.
		ig2.drawImage(biIn, 0, 0, width, height, null);
		int[] biInData = ((DataBufferInt)bi2.getRaster().getDataBuffer()).getData();

		BufferedImage biOut = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] biOutData = ((DataBufferInt)biOut.getRaster().getDataBuffer()).getData();
		
		// i walks both pixel arrays in row-major order, so it always equals x + y * width.
		for (int y = 0, i = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				// Coordinates relative to the centre; e.g. x = 1200 in a 1600-wide image gives xc
				// = 400 and curveY = 0.5.
				int xc = x - width/2;
				int yc = y - height/2;
				double curveY = 2.0 * xc / width;
				// Shear: x moves by width * paralX% times yc scaled to [-1, 1]; with paralX 10 the
				// bottom row shifts by a tenth of the width.
				int xcs = xc + (int) (width * (paralXThis / 100.) * (2.0 * yc / height));
				int ycs = yc + (int) (height * (paralYThis / 100.) * curveY);
				curveY = 2.0 * xcs / width ;
				// Keystone: with trapX 20 on the bottom row the divisor is 0.8, so xcs = 400 reads
				// source offset 500; the top row divides by 1.2.
				int xd = (int) (xcs / (1 - (trapXThis / 100.) * (2.0 * ycs / height)));
				int yd = (int) (ycs / (1 - (trapYThis / 100.) * curveY));
				int xs = xd + width/2;
				int ys = yd + height/2;
				// Source positions outside the image give black pixels.
				if (ys >= 0 && ys < height && xs >= 0 && xs < width)
					biOutData[i] = biInData[xs + ys * width];
				else biOutData[i] = 0;
			}
		}
		
		width = imgwidth;
		height = imgheight;
		BufferedImage bi3 = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Scale the oversampled result back down to the original size
		Graphics2D ig3 = (Graphics2D) bi3.getGraphics();
		ig3.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		ig3.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		ig3.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		ig3.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		// Bicubic scaling back to the input size averages the oversampled pixels.
		ig3.drawImage(biOut, 0, 0, width, height, null);
		
    return bi3;
	}
	/**
	 * Starting from the target itself, each pass moves the guess one unit per axis toward where
	 * its image fell short or overshot, until both axes land within one pixel or 2000 passes have
	 * run. pOut is read as the target throughout and only written after the loop.
	 */
	void mapPointBack(Point2D.Double pOut, int side, int width, int height) {

		Point2D.Double pi = (Point2D.Double) pOut.clone();
		Point2D.Double po;
		final long MAX_ITERATIONS = 200 * 10;
		long count = 0;
		do {
			count++;
			po = (Point2D.Double) pi.clone();
			mapPoint(po, side, width, height);
			if (po.x > pOut.x) pi.x--;
			else pi.x++;
			if (po.y > pOut.y) pi.y--;
			else pi.y++;
		}
		while (count < MAX_ITERATIONS && (Math.abs(po.x - pOut.x) > 1. || Math.abs(po.y - pOut.y) > 1.));
		// The guess whose image passed the test, before its last step
		pOut.x = pi.x + (po.x > pOut.x ? 1 : -1);
		pOut.y = pi.y + (po.y > pOut.y ? 1 : -1);
	}

	/**
	 * The same formula as the pixel loop in filter, applied in place to one point with the
	 * coordinates truncated to int; width and height are the caller's, not the oversampled size.
	 * The point is left unchanged when the chosen side has no distortion.
	 */
	void mapPoint(Point2D.Double pOut, int side, int width, int height) {
		double trapXThis = 0., trapYThis = 0., paralXThis = 0., paralYThis = 0.;
		if (side < 0) {
			if (trapXL == 0 && trapYL == 0 && paralXL == 0 && paralYL == 0) return;
			else {
				trapXThis = trapXL;
				trapYThis = trapYL;
				paralXThis = paralXL;
				paralYThis = - paralYL;
			}
		} else if (side > 0){
			if (trapXR == 0 && trapYR == 0 && paralXR == 0 && paralYR == 0) return;
			else {
				trapXThis = trapXR;
				trapYThis = trapYR;
				paralXThis = paralXR;
				paralYThis = - paralYR;
			}
		}
		int ys = (int) pOut.y;
		int xs = (int) pOut.x;
		int xc = xs - width/2;
		int yc = ys - height/2;
		double curveY = 2.0 * xc / width;
		int xcs = xc + (int) (width * (paralXThis / 100.) * (2.0 * yc / height));
		int ycs = yc + (int) (height * (paralYThis / 100.) * curveY);
		curveY = 2.0 * xcs / width ;
		int xd = (int) (xcs / (1 - (trapXThis / 100.) * (2.0 * ycs / height)));
		int yd = (int) (ycs / (1 - (trapYThis / 100.) * curveY));
		xs = xd + width/2;
		ys = yd + height/2;
		pOut.y = ys;
		pOut.x = xs;
	}
}
