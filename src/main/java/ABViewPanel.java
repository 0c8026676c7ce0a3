/*
 * Displays an image, or the image an interlacer renders at the current ratio, letterboxed on black
 * and fitted by the smaller of the width and height ratios, then overlays crop grids and two
 * trapezoid outlines. The setters store a value, recompute the preferred size, and trigger
 * relayout and repaint. paintComponent recomputes rs, posX and posY, which every overlay uses to
 * map image coordinates to screen pixels, so overlays are drawn after the image. When the
 * interlacer kind is 3 or 4 and the view's diff, transparency and alternate-side flags are off,
 * two views sit side by side: the fitted width is doubled and each overlay is repeated half the
 * drawn width to the right.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

class ABViewPanel extends JPanel {

	ABView abView;

	/**
	 * At zero or below no preferred size is set and the layout decides. Above zero the preferred
	 * size is the image size times scale. Mode 1 also makes paintComponent fit the image into that
	 * preferred size instead of the window.
	 */
	int paintMode;

	Image img;

	/**
	 * Screen position of the drawn image's top-left corner, and below it the fit ratio from the
	 * last paint; overlays add posX and posY to image coordinates multiplied by rs.
	 */
	int posX;
	int posY;

	double rs;
	double scale;

	/**
	 * Crop rectangle being dragged, in screen pixels; it is drawn only while both width and height
	 * are positive.
	 */
	int tmpCropX;
	int tmpCropY;
	int tmpCropW;
	int tmpCropH;

	/**
	 * Number of inner grid lines in each direction drawn inside crop rectangles.
	 */
	int nbGrid = 1;


	ABInterlacer abInterlacer;

	/**
	 * Trapezoid corners for the left and right views, four points each, passed through leftAT and
	 * rightAT before drawing.
	 */
	Point2D.Double[] trapPtsL;
	Point2D.Double[] trapPtsR;

	ABViewPanel(ABView abView) {
		// Starting at -1 leaves the preferred size unset until setMode gives a positive mode.
		this.paintMode = -1;
		this.scale = 1;
		this.abView = abView;
		posY = posX = 0;
		rs = 1;
		tmpCropX = tmpCropY = tmpCropW = tmpCropH = 0;
		trapPtsL = trapPtsR = null;
		setCursor(new Cursor(Cursor.MOVE_CURSOR));
		abInterlacer = null;
	}

	void adjustPreferredSize() {
		// Example: a 1000x800 image at scale 0.5 gives 500x400, or 1000x400 when the side-by-side
		// condition holds. That condition matches the one in paintComponent, so the two must
		// change together.
		if (paintMode <= 0)
			setPreferredSize(null);
		else if (	abInterlacer != null &&
					(	abInterlacer.kindInterlaced == 3 ||
						abInterlacer.kindInterlaced == 4) &&
					abView.flagDiff <= 0 &&
					abView.flagTransp <= 0 &&
					abView.alternSide == 0 
		)
			setPreferredSize(new Dimension((int) (img.getWidth(null) * scale * 2), (int) (img.getHeight(null) * scale)));
		else
			setPreferredSize(new Dimension((int) (img.getWidth(null) * scale), (int) (img.getHeight(null) * scale)));
	}

	/**
	 * Each setter recomputes the preferred size and calls revalidate so the parent layout sizes
	 * the panel again before the repaint.
	 */
	void setImage(Image img) {
		this.img = img;
		adjustPreferredSize();
		revalidate();
		repaint();
	}

	void setScale(double d) {
		scale = d;
		adjustPreferredSize();
		revalidate();
		repaint();
	}

	void setMode(int paintMode) {
		this.paintMode = paintMode;
		adjustPreferredSize();
		revalidate();
		repaint();
	}

	void setNbGrid(int nbGrid) {
		this.nbGrid = nbGrid;
		// Negative counts become 1; zero is kept and gives a plain outline with no inner lines.
		if (nbGrid < 0)
			this.nbGrid = 1;
		repaint();
	}

	public void paintComponent(Graphics g) {

		double windowWidth, windowHeight;

		super.paintComponent(g);

		boolean SBSFlag = false;
		Graphics2D g2d = (Graphics2D) g;

		windowWidth = getWidth();
		windowHeight = getHeight();

		g2d.setColor(Color.black);
		g2d.fillRect(0, 0, (int) windowWidth, (int) windowHeight);

		double screenWidth, screenHeight;
		// In mode 1 the fit target is the preferred size, so the image keeps its scale-based size
		// and is centered in a larger window.
		if (paintMode == 1) {
			Dimension d = getPreferredSize();
			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
		}
		else {
			screenWidth = windowWidth;
			screenHeight = windowHeight;
		}

		// img must have been set through setImage before the first paint, since its size is read
		// here even when the interlacer supplies the drawn image.
		double swidth = img.getWidth(null);
		double sheight = img.getHeight(null);

		if (	abInterlacer != null &&
				(	abInterlacer.kindInterlaced == 3 ||
					abInterlacer.kindInterlaced == 4) &&
				abView.flagDiff <= 0 &&
				abView.flagTransp <= 0 &&
				abView.alternSide == 0
		) {
			SBSFlag = true;
			// Side by side, the two views share the width, so the fit is computed against twice
			// the image width.
			swidth *= 2;
		}

		// Example: an 800x600 window and a 400x400 image outside mode 1 give rx 2 and ry 1.5. So
		// rs is 1.5, the drawn image is 600x600, posX is (800-600)/2 = 100 and posY is 0.
		double rx = screenWidth / swidth;
		double ry = screenHeight / sheight;

		if (rx < ry) {
			rs = rx;
			// The interlacer is asked for its image at the final ratio rs; the assignments inside
			// the call arguments store posX and posY for the overlays below.
			if (abInterlacer == null)
					g2d.drawImage(img, posX = (int) ((windowWidth - screenWidth) / 2),
						posY =
							(int) ((windowHeight - sheight * rs)
								/ 2), (int) (swidth * rs), (int) (sheight * rs), null);
			else
				g2d.drawImage(
							abInterlacer.getImage(rs),
							posX = (int) ((windowWidth - screenWidth) / 2),
							posY =
								(int) ((windowHeight - sheight * rs)
								/ 2), (int) (swidth * rs), (int) (sheight * rs), null);
		}
		else {
			rs = ry;
			if (abInterlacer == null)
					g2d.drawImage(img, posX =
							(int) ((windowWidth - swidth * rs) / 2),
						posY = (int) ((windowHeight - screenHeight) / 2),
						(int) (swidth * rs), (int) (sheight * rs), null);
			else
				g2d.drawImage(
							abInterlacer.getImage(rs),
							posX =
								(int) ((windowWidth - swidth * rs) / 2),
							posY = (int) ((windowHeight - screenHeight) / 2),
							(int) (swidth * rs), (int) (sheight * rs), null);
		}

		// Shows the fit ratio in the main window's status label.
		abView.ab.anaBuilderMain.statusScaleL.setText("Fact=" + abView.ab.anaBuilderMain.nf.format(rs));

		// crop preview

		g2d.setColor(Color.white);
		// XOR drawing against black keeps the lines visible over both light and dark pixels;
		// setPaintMode at the end restores normal drawing.
		g2d.setXORMode(Color.black);
		if (tmpCropW > 0 && tmpCropH > 0) {
			drawGrid(g2d, tmpCropX, tmpCropY,
				tmpCropW, tmpCropH);
			// The label gives the crop size in image pixels: a 150x90 screen rectangle at rs 1.5
			// reads 100x60.
			g2d.drawString(
				"" + (int) (tmpCropW / rs) + "x"
					+ (int) (tmpCropH / rs), tmpCropX
					+ tmpCropW, tmpCropY + tmpCropH);
			// The preview is repeated on the second view, offset by half the drawn width.
			if (SBSFlag)
				drawGrid(g2d, tmpCropX + (int) (swidth * rs / 2), tmpCropY,
					tmpCropW,
					tmpCropH);
		}

		// trapez

		if (trapPtsL != null && abView.flagCropped < 0) {
			Point2D.Double[] trapPtsLTmp = new Point2D.Double[4];
			Point2D.Double[] trapPtsRTmp = new Point2D.Double[4];

			trapPtsLTmp[0] = (Point2D.Double) abView.leftAT.transform(trapPtsL[0], null);
			trapPtsLTmp[1] = (Point2D.Double) abView.leftAT.transform(trapPtsL[1], null);
			trapPtsLTmp[2] = (Point2D.Double) abView.leftAT.transform(trapPtsL[2], null);
			trapPtsLTmp[3] = (Point2D.Double) abView.leftAT.transform(trapPtsL[3], null);

			trapPtsRTmp[0] = (Point2D.Double) abView.rightAT.transform(trapPtsR[0], null);
			trapPtsRTmp[1] = (Point2D.Double) abView.rightAT.transform(trapPtsR[1], null);
			trapPtsRTmp[2] = (Point2D.Double) abView.rightAT.transform(trapPtsR[2], null);
			trapPtsRTmp[3] = (Point2D.Double) abView.rightAT.transform(trapPtsR[3], null);

			// With side by side, kind 3 shifts the right view's trapezoid onto the second half and
			// kind 4 shifts the left one; an unshifted trapezoid is drawn over the first half.
			if (SBSFlag && abInterlacer.kindInterlaced == 3) {
				g2d.drawLine(	posX + (int) (trapPtsRTmp[0].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsRTmp[0].y * rs),
								posX + (int) (trapPtsRTmp[1].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsRTmp[1].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsRTmp[1].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsRTmp[1].y * rs),
								posX + (int) (trapPtsRTmp[2].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsRTmp[2].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsRTmp[2].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsRTmp[2].y * rs),
								posX + (int) (trapPtsRTmp[3].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsRTmp[3].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsRTmp[3].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsRTmp[3].y * rs),
								posX + (int) (trapPtsRTmp[0].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsRTmp[0].y * rs));
			}
			else {
				g2d.drawLine(	posX + (int) (trapPtsRTmp[0].x * rs), posY + (int) (trapPtsRTmp[0].y * rs),
								posX + (int) (trapPtsRTmp[1].x * rs), posY + (int) (trapPtsRTmp[1].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsRTmp[1].x * rs), posY + (int) (trapPtsRTmp[1].y * rs),
								posX + (int) (trapPtsRTmp[2].x * rs), posY + (int) (trapPtsRTmp[2].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsRTmp[2].x * rs), posY + (int) (trapPtsRTmp[2].y * rs),
								posX + (int) (trapPtsRTmp[3].x * rs), posY + (int) (trapPtsRTmp[3].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsRTmp[3].x * rs), posY + (int) (trapPtsRTmp[3].y * rs),
								posX + (int) (trapPtsRTmp[0].x * rs), posY + (int) (trapPtsRTmp[0].y * rs));
			}

			if (SBSFlag && abInterlacer.kindInterlaced == 4) {
				g2d.drawLine(	posX + (int) (trapPtsLTmp[0].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsLTmp[0].y * rs),
								posX + (int) (trapPtsLTmp[1].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsLTmp[1].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsLTmp[1].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsLTmp[1].y * rs),
								posX + (int) (trapPtsLTmp[2].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsLTmp[2].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsLTmp[2].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsLTmp[2].y * rs),
								posX + (int) (trapPtsLTmp[3].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsLTmp[3].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsLTmp[3].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsLTmp[3].y * rs),
								posX + (int) (trapPtsLTmp[0].x * rs) + (int) (swidth * rs / 2), posY + (int) (trapPtsLTmp[0].y * rs));
			}
			else {
				g2d.drawLine(	posX + (int) (trapPtsLTmp[0].x * rs), posY + (int) (trapPtsLTmp[0].y * rs),
								posX + (int) (trapPtsLTmp[1].x * rs), posY + (int) (trapPtsLTmp[1].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsLTmp[1].x * rs), posY + (int) (trapPtsLTmp[1].y * rs),
								posX + (int) (trapPtsLTmp[2].x * rs), posY + (int) (trapPtsLTmp[2].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsLTmp[2].x * rs), posY + (int) (trapPtsLTmp[2].y * rs),
								posX + (int) (trapPtsLTmp[3].x * rs), posY + (int) (trapPtsLTmp[3].y * rs));
				g2d.drawLine(	posX + (int) (trapPtsLTmp[3].x * rs), posY + (int) (trapPtsLTmp[3].y * rs),
								posX + (int) (trapPtsLTmp[0].x * rs), posY + (int) (trapPtsLTmp[0].y * rs));
			}
		}

		// A manual crop rectangle, when present, replaces the computed one.
		Rectangle2D.Double r = abView.cropRect;
		if (abView.cropRectManu != null)
			r = abView.cropRectManu;

		if (r != null) {
			// Before cropping, the grid sits at the rectangle's own position. Once cropped, the
			// image shown is the cropped area, so the grid starts at the image corner.
			if (abView.flagCropped <= 0) {
				drawGrid(g2d, posX + (int) (r.x * rs),
					posY + (int) (r.y * rs), (int) (r.width * rs),
					(int) (r.height * rs));
				if (SBSFlag)
					drawGrid(g2d, posX + (int) (r.x * rs)
						+ (int) (swidth * rs / 2),
						posY + (int) (r.y * rs),
						(int) (r.width * rs),
						(int) (r.height * rs));
			}
			else {
				drawGrid(g2d, posX, posY, (int) (r.width * rs),
					(int) (r.height * rs));
				if (SBSFlag)
					drawGrid(g2d, posX 
						+ (int) (swidth * rs / 2),
						posY,
						(int) (r.width * rs),
						(int) (r.height * rs));
			}
		}

		g2d.setPaintMode();
	}

	/**
	 * Draws 2+nbGrid evenly spaced lines in each direction, and the outer two form the border.
	 * With width 90 and nbGrid 2, the vertical lines sit at offsets 0, 30, 60 and 90. Positions
	 * are computed in double and truncated, so the last line lands exactly on x + width.
	 */
	void drawGrid(Graphics2D g2d, int x, int y, int width, int height) {

		for (int i = 0; i <= 1+nbGrid; i++) {

			g2d.drawLine(x + (int)(1.0 * i * width/(1+nbGrid)), y, x + (int)(1.0 * i  * width/(1+nbGrid)),y + height);
			g2d.drawLine(x, y + (int)(1.0 * i * height/(1+nbGrid)), x + width,y + (int)(1.0 * i * height/(1+nbGrid)));
		}
	}
}
