/*
 * Collects GIF options in a modal dialog and writes the left and right views, plus any extra
 * images, as a looping animated GIF. The constructor builds the controls and shows the dialog. The
 * add button stores chosen file paths, and Save runs save and then hides the dialog. save sends
 * frames to the encoder in order: the bordered left view, the bordered right view, then each added
 * image, each optionally color-reduced by an octree. With the reverse option it then appends the
 * middle frames backwards.
 */
import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ABWobbleSaver extends Dialog implements ActionListener, ItemListener {

	ABView abView;
	AnaBuilderMain abM;

	JButton saveB;
	JTextField delayTF;

	/**
	 * Output path; the constructor appends ".gif" unless it already ends in ".gif" or ".GIF", so
	 * "pair.Gif" becomes "pair.Gif.gif".
	 */
	String filePath;

	Choice qualityC;
	JCheckBox transparentCB;
	TextField transparentTF;

	JCheckBox octreeCB;
	TextField octreeTF;

	JButton addImgB;
	/**
	 * Paths of extra images, in the order they were added; files are read only when saving, and
	 * the same path may be added more than once.
	 */
	Vector addImgV = new Vector();

	JCheckBox applyCropCB;
	JCheckBox reverseCB;

	ABWobbleSaver(AnaBuilderMain abM, String filePath) {
		super(abM.ab.frameMain);
		this.abM = abM;
		abView = this.abM.abView;
		this.filePath = filePath;
		if (!this.filePath.endsWith(".gif") && !this.filePath.endsWith(".GIF"))
			this.filePath = this.filePath + ".gif";

		this.setLayout(new BorderLayout());

		JPanel p = new JPanel();
		add(p, BorderLayout.NORTH);
		p.setLayout(new GridLayout(0, 3));
		p.add(octreeCB = new JCheckBox("Octree reduction to", false));
			octreeCB.addItemListener(this);
		p.add(octreeTF = new TextField("2048"));
			octreeTF.setBackground(Color.DARK_GRAY);
		p.add(new JLabel("colors (first)"));

		JPanel pp = new JPanel();
		pp.setLayout(new BorderLayout());
		add(pp, BorderLayout.CENTER);

		// The list position plus one is the encoder quality, so the first entry gives 1 and the
		// last gives 20.
		pp.add(qualityC = new Choice(), BorderLayout.NORTH);
			qualityC.add("1 = best color quality, slow calculation");
			qualityC.add("2");
			qualityC.add("3");
			qualityC.add("4");
			qualityC.add("5");
			qualityC.add("6");
			qualityC.add("7");
			qualityC.add("8");
			qualityC.add("9");
			qualityC.add("10 = medium color quality, medium calculation");
			qualityC.add("11");
			qualityC.add("12");
			qualityC.add("13");
			qualityC.add("14");
			qualityC.add("15");
			qualityC.add("16");
			qualityC.add("17");
			qualityC.add("18");
			qualityC.add("19");
			qualityC.add("20 = lower color quality, fast calculation");

		pp.add(p = new JPanel(), BorderLayout.CENTER);
		p.setLayout(new GridLayout(0, 3));
		p.add(new JLabel("Delay"));
		p.add(delayTF = new JTextField("500"));
		p.add(new JLabel("ms"));
		p.add(transparentCB = new JCheckBox("Tranparent color", false));
			transparentCB.addItemListener(this);
		p.add(new JLabel("Hex RGB"));
		p.add(transparentTF = new TextField("000000"));
		transparentTF.setBackground(Color.DARK_GRAY);
		p.add(addImgB = new JButton("Add image in animation"));
		addImgB.addActionListener(this);
		p.add(applyCropCB = new JCheckBox("Apply crop on added images"));
		p.add(reverseCB = new JCheckBox("Add reverse order"));


		add(saveB = new JButton("Save"), BorderLayout.SOUTH);
		saveB.addActionListener(this);

		pack();
		setSize(500, 200);
		setLocationRelativeTo(null); // centré sur l'écran au lieu du parent
		// Because the dialog is modal, show blocks the constructor until the dialog is hidden, as
		// actionPerformed does after a successful save.
		setModal(true);
		this.show();
	}

	/**
	 * Each checkbox change recolors both fields: white when its checkbox is ticked, dark gray
	 * otherwise.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (transparentCB.isSelected())
			transparentTF.setBackground(Color.WHITE);
		else
			transparentTF.setBackground(Color.DARK_GRAY);
		if (octreeCB.isSelected())
			octreeTF.setBackground(Color.WHITE);
		else
			octreeTF.setBackground(Color.DARK_GRAY);
	}

	void addImg() {

		File theFile =
			new ABImageLoader(abM.ab.frameMain, abM, "Add image", null).theFile;

		// A null result or a directory adds nothing.
		if (theFile != null && ! theFile.isDirectory())
			addImgV.add(theFile.getPath());

	}

	public void actionPerformed(final ActionEvent e) {
		try {
			if (e.getSource().equals(saveB)) {
				save();
				// hide runs only after save returns, so on failure the dialog stays open with its
				// settings.
				hide();
			}
			else if (e.getSource().equals(addImgB))
				addImg();
		}
		catch (Throwable t) {
			// Any error, including a non-numeric field, is reported in a message box and on the
			// console.
			JOptionPane.showMessageDialog(this,
				"Une erreur s'est produite : " + t, "Erreur",
				JOptionPane.ERROR_MESSAGE);
			System.out.println("Error when saving : " + t);
			t.printStackTrace();
		}
	}

	void save() {

		BufferedImage bi;
		Vector frames = new Vector();

		AnimatedGifEncoder encoder = new AnimatedGifEncoder();

		encoder.start(filePath);
		// The file is closed and the resize state set back from the menu item even when a field
		// or an added image fails.
		try {
		// A repeat count of 0 makes the GIF loop indefinitely.
		encoder.setRepeat(0);
		// The delay, and when used the transparent color and color count, are parsed from the text
		// fields, so a non-number throws here and reaches actionPerformed. The transparent color
		// is read as hex, so "FF0000" gives red.
		encoder.setDelay(Integer.parseInt(delayTF.getText()));
		encoder.setQuality(1+qualityC.getSelectedIndex());
		if (transparentCB.isSelected())
			encoder.setTransparent(new Color(Integer.parseInt(transparentTF.getText(), 16)));

		double scale = 1;
		// Example: a 2000x1000 crop with resize limits 800 and 600 gives min(0.4, 0.6) = 0.4,
		// applied to every bordered frame.
		abM.workResized(false);
		if (abM.flagResizeOut > 0)
			scale = Math.min(abM.abOptions.resizeMaxX/abView.cropRect.width, abM.abOptions.resizeMaxY/abView.cropRect.height);


		/* left */

		bi = abM.abBorderer.getBordered(abView.leftFitBI, abView.cropRect, scale);
		// The cast to DataBufferInt needs an int-backed raster; the pixel array, width and color
		// count are passed to quantize before the frame is encoded.
		if (octreeCB.isSelected())
			new Octree().quantize(((DataBufferInt) bi.getRaster().getDataBuffer()).getData(), bi.getWidth(null), Integer.parseInt(octreeTF.getText()));
		encoder.addFrame(bi);
		frames.add(bi);

		/* right */

		bi = abM.abBorderer.getBordered(abView.rightFitBI, abView.cropRect, scale);
		if (octreeCB.isSelected())
			new Octree().quantize(((DataBufferInt) bi.getRaster().getDataBuffer()).getData(), bi.getWidth(null), Integer.parseInt(octreeTF.getText()));
		encoder.addFrame(bi);
		frames.add(bi);

		/* images */

		Image img;
		for (int i = 0; i < addImgV.size(); i++) {
			img = abM.loadImage((String) addImgV.elementAt(i), false);
			// Copying into a TYPE_INT_RGB image gives the int-backed raster the quantize cast
			// needs; crop and scale are applied only if the checkbox is ticked.
			bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
			bi.getGraphics().drawImage(img, 0, 0, null);
			if (applyCropCB.isSelected())
				bi = abM.abBorderer.getBordered(bi, abView.cropRect, scale);
			if (octreeCB.isSelected())
				new Octree().quantize(((DataBufferInt) bi.getRaster().getDataBuffer()).getData(), bi.getWidth(null), Integer.parseInt(octreeTF.getText()));
			encoder.addFrame(bi);
			frames.add(bi);
		}

		// Replays the middle frames backwards, skipping the last and first so neither shows twice
		// in a row when looping. Frames L, R, A add R, giving L, R, A, R; with only the two views
		// nothing is added.
		if (reverseCB.isSelected()) {
			for (int i = frames.size() - 2; i > 0; i--)
				encoder.addFrame((BufferedImage) frames.elementAt(i));
		}
		} finally {
		encoder.finish();
		abM.workResized(abM.actionResizeCMI.getState());
		}

	}
}
