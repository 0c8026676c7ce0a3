/*
 * Blends the left image of a view into the right image, within the view's crop rectangle, by
 * giving each left pixel an alpha taken from a blurred gray mask. The mask is built in merge():
 * each pixel of a cropped copy of the left image, with the user's rectangles painted on it, goes
 * through a saturation filter and a brightness threshold into a padded byte buffer. That buffer is
 * edge-extended, convolved with a triangular or box kernel, given random noise, and copied into
 * the alpha channel of the untouched left pixels. paint() and save() then draw one of three views
 * picked by viewType. Mouse drags add rectangles and each button or release reruns merge(), which
 * reads every setting from the text fields again.
 */
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

//
// Export merger window

public class ABExpMerger extends JFrame implements ActionListener,
		MouseListener, MouseMotionListener {

	/**
	 * Supplies the language, the screen size, the main frame used as the parent of the save
	 * dialog, and the JPEG options for saving.
	 */
	AnaBuilderMain abM;
	/**
	 * Holds what is read and never changed here: the left and right fitted images, the crop
	 * rectangle and the left file.
	 */
	ABView abView;
	/**
	 * Its sat field is set from the hue text field before each pixel is filtered.
	 */
	ABSatFilter abSatFilter;

	JButton maskB, transpB, mergeB, saveB, clearRectB;
	JTextField transpSatTF, transpGapTF, transpBevelTF, transpBlurHTF,transpBlurVTF,
			tranpNoiseTF;
	Choice blurOptC;
	JCheckBox showRectCB;
	JPanel newImgPanel;

	/**
	 * maskI is the gray mask cropped to the crop size; newLeftI is the left crop with that mask as
	 * its alpha. Both stay null until the first merge().
	 */
	Image maskI, newLeftI;

	/**
	 * viewType picks the view drawn by paint() and save(): 0 for the merged result, 1 for the
	 * mask, 2 for the transparent left layer alone. The mouse fields are panel pixels. merge()
	 * resets them to 0, and paint() draws the drag outline only while one of them is positive.
	 */
	int viewType, mouseClickedX, mouseClickedY, mouseDraggedX, mouseDraggedY;
	/**
	 * Both hold Rectangle2D.Double values given as fractions of the panel size, so they still fit
	 * after a resize. merge() scales them to the crop size and paint() to the panel size.
	 */
	Vector opaqueRectangles, transpRectangles;

	ABExpMerger(AnaBuilderMain abn) {
		abM = abn;
		abView = abM.abView;
		abSatFilter = new ABSatFilter();
		
		JPanel cP = (JPanel)getContentPane();
		cP.removeAll();
		cP.setLayout(new BorderLayout());

		JPanel buttonsP = new JPanel();
		buttonsP.setLayout(new BorderLayout());
		cP.add(buttonsP, BorderLayout.NORTH);

		JPanel maskP = new JPanel();
		buttonsP.add(maskP, BorderLayout.NORTH);
		maskP.setLayout(new BorderLayout());
		maskP
				.add(
						new JLabel(
								"Mouse drag to add transparent rectangle (Shift=Opaque)",
								JLabel.CENTER), BorderLayout.CENTER);
		maskP.add(showRectCB = new JCheckBox("Show rectangles", false),
				BorderLayout.WEST);
		showRectCB.addActionListener(this);
		maskP.add(clearRectB = new JButton("Clear rectangles"),
				BorderLayout.EAST);
		clearRectB.addActionListener(this);

		JPanel transpP = new JPanel();
		buttonsP.add(transpP, BorderLayout.CENTER);
		transpP.setLayout(new GridLayout(2, 6));
		transpP.add(new JLabel("Transp hue"));
		transpP.add(transpSatTF = new JTextField("1.0"));
		transpP.add(new JLabel("Transp gap"));
		transpP.add(transpGapTF = new JTextField("10"));
		transpP.add(new JLabel("Transp bevel"));
		transpP.add(transpBevelTF = new JTextField("20"));
		transpP.add(new JLabel("Transp blur"));
		transpP.add(transpBlurHTF = new JTextField("30"));
		transpP.add(transpBlurVTF = new JTextField("30"));
		transpP.add(blurOptC = new Choice());
		blurOptC.add("Triangular"); // 0
		blurOptC.add("Rectangular"); // 1
		transpP.add(new JLabel("Transp noise"));
		transpP.add(tranpNoiseTF = new JTextField("2"));

		// Bottom panel
		JPanel lowP = new JPanel();
		lowP.setLayout(new GridLayout(1, 0));
		cP.add(lowP, BorderLayout.SOUTH);
		lowP.add(maskB = new JButton("Mask"));
		maskB.addActionListener(this);
		lowP.add(transpB = new JButton("Transp"));
		transpB.addActionListener(this);
		lowP.add(mergeB = new JButton("Merge"));
		mergeB.addActionListener(this);
		lowP.add(saveB = new JButton("Save"));
		saveB.addActionListener(this);

		// Image panel
		cP.add(newImgPanel = new JPanel(), BorderLayout.CENTER);
		newImgPanel.addMouseListener(this);
		newImgPanel.addMouseMotionListener(this);

		this.pack();
		this.setSize((int) ((abM.ab.screenSize.width * 0.8)),
				(int) ((abM.ab.screenSize.height * 0.8)));

		viewType = 0;
		mouseDraggedY = mouseDraggedX = mouseClickedY = mouseClickedX = 0;
		opaqueRectangles = new Vector();
		transpRectangles = new Vector();

		// A null or unknown language falls through to the French branch.
		if ("EN".equals(abM.language)) {
			toEnglish();
		} else {
			if ("SP".equals(abM.language)) {
				toSpanish();
			} else {
				if ("NL".equals(abM.language)) {
					toNLD();
				} else {
					toFrench();
				}
			}
		}
	}

	void toFrench() {
	}

	void toEnglish() {
	}

	void toSpanish() {
	}

	void toNLD() {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		mouseDraggedX = e.getX();
		mouseDraggedY = e.getY();
		repaint();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		mouseClickedX = e.getX();
		mouseClickedY = e.getY();
	}

	public void mouseReleased(MouseEvent e) {
		Vector aV = transpRectangles;

		// With Shift held, the rectangle goes to the opaque list, which merge() fills black;
		// otherwise it is filled white.
		if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) > 0) {
			aV = opaqueRectangles;
		}

		double width = newImgPanel.getWidth();
		double height = newImgPanel.getHeight();

		// Dividing by the panel size keeps the rectangle size-independent. For example, a press at
		// (100,50) and a drag to (300,150) on an 800x600 panel stores x=0.125, y≈0.083, w=0.25,
		// h≈0.167.
		aV
				.add(new Rectangle2D.Double(mouseClickedX / width,
						mouseClickedY / height, (mouseDraggedX - mouseClickedX)
								/ width, (mouseDraggedY - mouseClickedY)
								/ height));
		// merge() also resets the mouse fields, which removes the drag outline on the next paint.
		merge();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(maskB)) {
			viewType = 1;
			merge();
			return;
		}
		if (e.getSource().equals(transpB)) {
			viewType = 2;
			merge();
			return;
		}
		if (e.getSource().equals(mergeB)) {
			viewType = 0;
			merge();
			return;
		}
		if (e.getSource().equals(saveB)) {
			save();
			return;
		}
		if (e.getSource().equals(clearRectB)) {
			opaqueRectangles.clear();
			transpRectangles.clear();
			merge();
			return;
		}
		if (e.getSource().equals(showRectCB)) {
			merge();
			return;
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		// Draws straight onto the image panel's graphics, stretching the crop to fill the panel,
		// rather than into the frame passed in.
		Graphics2D dsGraphics2D = (Graphics2D) newImgPanel.getGraphics();
		int w = newImgPanel.getWidth();
		int h = newImgPanel.getHeight();
		dsGraphics2D.setComposite(AlphaComposite.getInstance(
				AlphaComposite.SRC, 1.0f));
		dsGraphics2D.setColor(Color.black);
		dsGraphics2D.fillRect(0, 0, w, h);

		switch (viewType) {
		case 0:
			// The right image is drawn with SRC so it replaces the black fill, then the left layer
			// goes on top with SRC_OVER so its alpha shows the right image through.
			int cX = (int) abView.cropRect.x, cY = (int) abView.cropRect.y;
			dsGraphics2D.drawImage(abView.rightFitBI, 0, 0, w, h, cX, cY, cX
					+ (int) abView.cropRect.width, cY + (int) abView.cropRect.height, this);
			dsGraphics2D.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, 1.0f));
			if (newLeftI != null) {
				dsGraphics2D.drawImage(newLeftI, 0, 0, w, h, this);
			}
			break;

		case 1:
			dsGraphics2D.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, 1.0f));
			dsGraphics2D.drawImage(maskI, 0, 0, w, h, this);
			break;

		case 2:
			dsGraphics2D.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, 1.0f));
			if (newLeftI != null) {
				dsGraphics2D.drawImage(newLeftI, 0, 0, w, h, this);
			}
			break;
		}

		dsGraphics2D.setComposite(AlphaComposite.getInstance(
				AlphaComposite.SRC, 1.0f));
		if ((mouseDraggedX > 0) || (mouseDraggedY > 0)) {
			dsGraphics2D.setColor(Color.white);
			// XOR drawing lets the outline show on both light and dark areas while a drag is in
			// progress.
			dsGraphics2D.setXORMode(Color.black);
			dsGraphics2D.drawRect(mouseClickedX, mouseClickedY, mouseDraggedX
					- mouseClickedX, mouseDraggedY - mouseClickedY);
			dsGraphics2D.setPaintMode();
		}
		if (showRectCB.isSelected()) {
			dsGraphics2D.setColor(Color.white);
			for (int i = 0; i < transpRectangles.size(); i++) {
				Rectangle2D.Double r = (Rectangle2D.Double) transpRectangles
						.get(i);
				dsGraphics2D
						.drawRect((int) (r.x * w), (int) (r.y * h),
								(int) (r.width * w), (int) (r.height * h));
			}
			dsGraphics2D.setColor(Color.black);
			for (int i = 0; i < opaqueRectangles.size(); i++) {
				Rectangle2D.Double r = (Rectangle2D.Double) opaqueRectangles.get(i);
				dsGraphics2D
						.drawRect((int) (r.x * w), (int) (r.y * h),
								(int) (r.width * w), (int) (r.height * h));
			}
		}
		dsGraphics2D.dispose();
	}

	// ____________ The main function : merge __________________
	//

	void merge() {
		// Clearing the drag coordinates here means paint() stops drawing the outline once a
		// rectangle has been stored.
		mouseDraggedY = mouseDraggedX = mouseClickedY = mouseClickedX = 0;
		int width = (int) abView.cropRect.width;
		int height = (int) abView.cropRect.height;
		// hTransp is the kernel height and the number of padding rows; vTransp is the kernel width
		// and the number of padding columns. Integer.parseInt throws on non-numeric text, and
		// merge() does not catch it, so it leaves before any image changes.
		int hTransp = Integer.parseInt(transpBlurVTF.getText());
		int vTransp = Integer.parseInt(transpBlurHTF.getText());
		// If only one blur size is positive, the other becomes 1 so the kernel has a row or column
		// to work with. When both are 0 there is no padding and no blur.
		if ((hTransp > 0) || (vTransp > 0)) {
			if (hTransp <= 0) {
				hTransp = 1;
			}
			if (vTransp <= 0) {
				vTransp = 1;
			}
		}

		// Col maps to grayscale mask
		int pixels[] = new int[width * height];
		// The mask buffer is padded by vTransp/2 columns on the left and hTransp/2 rows on top,
		// plus the rest of each on the far side. This leaves the convolution room so the crop's
		// border pixels are fully blurred.
		byte gPixels[] = new byte[(width + vTransp) * (height + hTransp)];
		BufferedImage cropI = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D cropI_g = (Graphics2D) cropI.getGraphics();
		// Shifting by minus the crop origin puts the crop's top-left corner at (0,0) of the width
		// x height buffer.
		cropI_g.drawImage(abView.leftFitBI, -(int) abView.cropRect.x,
				-(int) abView.cropRect.y, this);
		// Draw rectangles
		cropI_g.setColor(Color.white);
		for (int i = 0; i < transpRectangles.size(); i++) {
			Rectangle2D.Double r = (Rectangle2D.Double) transpRectangles.get(i);
			cropI_g.fillRect((int) (r.x * width), (int) (r.y * height),
					(int) (r.width * width), (int) (r.height * height));
		}
		cropI_g.setColor(Color.black);
		for (int i = 0; i < opaqueRectangles.size(); i++) {
			Rectangle2D.Double r = (Rectangle2D.Double) opaqueRectangles.get(i);
			cropI_g.fillRect((int) (r.x * width), (int) (r.y * height),
					(int) (r.width * width), (int) (r.height * height));
		}

		PixelGrabber pG = new PixelGrabber(cropI, 0, 0, width, height, pixels, 0,
				width);
		try {
			pG.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			return;
		}
		// grabPixels can return normally after an aborted fetch, so the status is checked as well.
		if ((pG.getStatus() & ImageObserver.ABORT) != 0) {
			System.err.println("image fetch aborted or errored");
			return;
		}

		// Mélange
		int pix, r, g, b, tpb;
		double trsp = 0;
		double trspSat = Double.parseDouble(transpSatTF.getText());
		int trspGap = Integer.parseInt(transpGapTF.getText());
		int trspBevel = Integer.parseInt(transpBevelTF.getText());
		abSatFilter.sat = trspSat;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				pix = abSatFilter.filterRGB(0, 0, pixels[index]);
				tpb = (pix >> 24) & 0xff;
				r = (pix >> 16) & 0xff;
				g = (pix >> 8) & 0xff;
				b = pix & 0xff;
				// The gap is added to the R+G+B sum before it is capped at 765, so it lifts pixels
				// near white over the threshold. The threshold is 3*(255-bevel).
				r += g + b + trspGap;
				r = r > 3 * 255 ? 3 * 255 : r;
				r = r - (3 * (255 - trspBevel));
				// With gap 10 and bevel 20, a pixel summing to 750 gives 760-705=55, so tpb =
				// 255-(int)(255*55/60) = 22, almost transparent. The ratio can never exceed 1
				// because r is at most 3*bevel. A pixel below the threshold stays fully opaque
				// (255). A bevel of 0 gives 0 for anything over the threshold.
				if (r >= 0) {
					tpb = (trspBevel > 0) ? 255 - (int)(255 * (r / (3. * trspBevel))) : 0;
					// Each value is written at its padded position, shifted right by vTransp/2 and
					// down by hTransp/2.
					gPixels[x + vTransp / 2 + (width + vTransp)
							* (y + hTransp / 2)] = (byte) tpb;
				} else {
					gPixels[x + vTransp / 2 + (width + vTransp)
							* (y + hTransp / 2)] =  (byte) 255;
				}
			}
		}

		// Transp gradient
		DataBufferByte dB = new DataBufferByte(gPixels,
				(width + vTransp) * (height + hTransp));
		// The raster tied to DataBuffer
		Raster raster = Raster.createRaster(new BufferedImage(1, 1,
				BufferedImage.TYPE_BYTE_GRAY).getSampleModel()
				.createCompatibleSampleModel(width + vTransp,
						height + hTransp), dB, null);

		if ((hTransp > 0) || (vTransp > 0)) {
			// Blur gardient
			float f[] = new float[hTransp * vTransp];
			double normSum = 0;
			float n;
			switch (blurOptC.getSelectedIndex()) {
			case 0:
				// Triangular filter
				for (int y = 0; y < hTransp; y++) {
					for (int x = 0; x < vTransp; x++) {
						// Each weight is the smaller of two tent profiles, one across x and one
						// across y, taken at the pixel centres. The values are highest at the
						// kernel centre and fall toward 0 at its edges.
						f[x + y * vTransp] = (float) Math.min(
								(vTransp / 2. - Math.abs(x + .5 - vTransp / 2.))
										/ vTransp, (hTransp / 2.-
												Math.abs(y + .5 - hTransp / 2.))
										/ hTransp);
						normSum += f[x + y * vTransp];
					}
				}
				for (int y = 0; y < hTransp; y++) {
					for (int x = 0; x < vTransp; x++) {
						// Dividing by the total makes the weights sum to 1, so blurring keeps the
						// overall gray level.
						f[x + y * vTransp] /= normSum;
					}
				}
				break;
			default:
				// Box filter: every weight is 1/(w*h). For example, a 30x30 kernel gives 1/900
				// each.
				n = (float) (1.0 / (vTransp * hTransp));
				for (int i = 0; i < vTransp * hTransp; i++) {
					f[i] = n;
				}
				break;
			}

			// Extend borders
			for (int y = hTransp / 2; y < height + hTransp / 2; y++) {
				for (int x = 0; x < (vTransp + 1) / 2; x++) {
					gPixels[x + (width + vTransp) * y] = gPixels[vTransp / 2
							+ (width + vTransp) * y];
					gPixels[width + vTransp - 1 - x + (width + vTransp) * y] = gPixels[width
							+ vTransp / 2 - 1 + (width + vTransp)
							* y];
				}
			}
			// Top and bottom padding rows are then copied from the first and last real rows across
			// the full padded width. Because this runs after the column step, the corners are
			// filled too.
			for (int y = 0; y < (hTransp + 1) / 2; y++) {
				for (int x = 0; x < width + vTransp; x++) {
					gPixels[x + (width + vTransp) * y] = gPixels[x
							+ (width + vTransp) * (hTransp / 2)];
					gPixels[x + (width + vTransp)
							* (height + hTransp - 1 - y)] = gPixels[x
							+ (width + vTransp)
							* (height + hTransp / 2 - 1)];
				}
			}
			// ConvolveOp's default edge handling zero-fills where the kernel does not fit. Only
			// the padding is lost to this, since the interior is read back at its offset. The
			// result is a new raster of the same byte-gray layout, which the later DataBufferByte
			// cast relies on.
			raster = (new ConvolveOp(new Kernel(vTransp, hTransp, f)))
					.filter(raster, null);
		}

		// Blur gradient small noise
		int gradNoise = Integer.parseInt(tranpNoiseTF.getText());
		int grayPix;
		byte grayPixels[] = ((DataBufferByte) (raster.getDataBuffer()))
				.getData();
		// Grabs the left crop again without the rectangles, so those only shape the mask and never
		// appear in the output colours.
		pG = new PixelGrabber(abView.leftFitBI, (int) abView.cropRect.x,
				(int) abView.cropRect.y, width, height, pixels, 0, width);
		try {
			pG.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			return;
		}
		if ((pG.getStatus() & ImageObserver.ABORT) != 0) {
			System.err.println("image fetch aborted or errored");
			return;
		}

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				grayPix = grayPixels[x + vTransp / 2 + (width + vTransp)
						* (y + hTransp / 2)]
						& 0xff;
				// Opacity noise
				if (gradNoise > 0) {
					// Adds a whole number from -gradNoise to +gradNoise, clamped to 0..255.
					// Writing it back makes the mask view show the same noise.
					grayPix += Math.round(Math.random() * (2 * gradNoise))
							- gradNoise;
					grayPix = grayPix < 0 ? 0 : grayPix > 255 ? 255 : grayPix;
					grayPixels[x + vTransp / 2 + (width + vTransp)
							* (y + hTransp / 2)] = (byte) grayPix;
				}
				// OR-ing first sets the alpha to 255, because the following AND can only clear
				// bits. With grayPix=0x80 the AND mask is 0x80ffffff, which leaves alpha 0x80 and
				// the RGB unchanged.
				pixels[x + width * y] |= 0xff000000;
				pixels[x + width * y] &= 0x00ffffff + (grayPix << 24);
			}
		}

		// MemoryImageSource without a ColorModel uses the default ARGB model, so the alpha just
		// set is honoured when the layer is drawn.
		newLeftI = createImage(new MemoryImageSource(width, height, pixels, 0,
				width));
		// Keep only interesting area
		BufferedImage maskBufI = new BufferedImage(width + vTransp, height
				+ hTransp, BufferedImage.TYPE_BYTE_GRAY);
		maskBufI.setData(raster);
		maskI = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		// Copies only the unpadded interior of the mask, starting at (vTransp/2, hTransp/2), into
		// a crop-sized gray image.
		maskI.getGraphics().drawImage(maskBufI, 0, 0, width, height,
				vTransp / 2, hTransp / 2, width + vTransp / 2, height
						+ hTransp / 2, this);
		this.repaint();
	}

	void save() {
		// Draws the same composition as paint(), but at the crop's own pixel size rather than the
		// panel size, into an ARGB buffer that starts black.
		int width = (int) abView.cropRect.width;
		int height = (int) abView.cropRect.height;
		BufferedImage buFI = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D buFI_g = (Graphics2D) buFI.getGraphics();
		buFI_g.setColor(Color.black);
		buFI_g.fillRect(0, 0, width, height);
		buFI_g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC,
				1.0f));
		switch (viewType) {
		case 0:
			int cX = (int) abView.cropRect.x, cY = (int) abView.cropRect.y;
			buFI_g.drawImage(abView.rightFitBI, 0, 0, width, height, cX, cY, cX + width,
					cY + height, this);
			buFI_g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
			if (newLeftI != null) {
				buFI_g.drawImage(newLeftI, 0, 0, width, height, this);
			}
			break;

		case 1:
			buFI_g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
			buFI_g.drawImage(maskI, 0, 0, width, height, this);
			break;

		case 2:
			buFI_g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
			if (newLeftI != null) {
				buFI_g.drawImage(newLeftI, 0, 0, width, height, this);
			}
			break;
		}
		
        JFileChooser fD = new JFileChooser();
        fD.setSelectedFile(null);
        fD.setDialogType(JFileChooser.SAVE_DIALOG);
        fD.setDialogTitle("Save merge");
        // The chooser starts in the left image's location when one is known.
        if (abView.leftFile != null) fD.setCurrentDirectory(abView.leftFile);
        if (fD.showDialog(abM.ab.frameMain, null) == JFileChooser.APPROVE_OPTION) {
            File imgFile = fD.getSelectedFile();
            if ((imgFile != null) && (!imgFile.isDirectory())) {
                    try {
                        // Jimi picks the writer from the chosen path, and the configured JPEG
                        // options are applied before the image is written.
                        JimiWriter jW = Jimi.createJimiWriter(imgFile.getPath());
                        jW.setSource(buFI);
                        jW.setOptions(abM.abOptions.jpgOptions);
                        jW.putImage(imgFile.getPath());
                    } catch (Throwable tr) {
                        System.out
                                .println("Error when saving : " + tr);
                        JOptionPane.showMessageDialog(this, "Error when saving : " + tr, "Error", JOptionPane.ERROR_MESSAGE);
                    tr.printStackTrace();
                }
            }
        }
	}
}
