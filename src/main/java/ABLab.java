/*
 * Opens a window with four numeric fields (L contrast, L gamma, a shift and b shift) that drive a
 * Lab colour filter, plus Reset, Apply and Restore buttons. A small colour-wheel chart is drawn
 * once at construction. Each repaint reads the fields into a private filter and draws the chart
 * unfiltered on the top half and filtered on the bottom half, so edits are previewed at once.
 * Apply copies the values into the view's filter and raises a flag. A background thread polls
 * every 50 ms and, once the flag has stood for more than three ticks, calls the view's rebuild
 * methods on the Swing event thread. Restore removes the view's filter and rebuilds without it.
 */
import com.sun.jimi.core.Jimi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ABLab extends JFrame implements ABApplier, ActionListener,
		DocumentListener, KeyListener, Runnable {

	AnaBuilderMain abM;
	ABView abView;
	ABTfValPanel lContTF, lGammaTF, aTF, bTF;
	JButton apply, restore, reset;
	JLabel lContL, lGammaL, aL, bL;
	JPanel mireP;
	Image mireHSB;
	ABLabFilter labFilter;
	/**
	 * needApply and countBefApply are shared between the polling thread and event-thread code;
	 * volatile makes each write visible across threads.
	 */
	volatile boolean needApply = false;
	volatile int countBefApply = 0;

	ABLab(AnaBuilderMain aM) {
		super();
		abM = aM;
		abView = abM.abView;

		Image fl = Jimi.getImage("ABImages/UpDownArrow.png", 16);

		getContentPane().removeAll();
		getContentPane().setLayout(new BorderLayout());

		JPanel tmpP = new JPanel();
		tmpP.setLayout(new GridLayout(0, 1));
		getContentPane().add(tmpP, BorderLayout.NORTH);
		tmpP.add(reset = new JButton("Reset"));
		reset.addActionListener(this);
		getContentPane().add(mireP = new JPanel(), BorderLayout.CENTER);
		tmpP.add(new JLabel(""));

		tmpP.add(lContL = new JLabel("L contrast"));
		tmpP.add(lContTF = new ABTfValPanel(this, "1.0", 0.0, 100.0, 0.001, 1000,
				fl));
		lContTF.myTF.getDocument().addDocumentListener(this);
		tmpP.add(lGammaL = new JLabel("L gamma"));
		tmpP.add(lGammaTF = new ABTfValPanel(this, "1.0", 0.0, 100.0, 0.001,
				1000, fl));
		lGammaTF.myTF.getDocument().addDocumentListener(this);
		tmpP.add(aL = new JLabel("a [-240,240]"));
		tmpP.add(aTF = new ABTfValPanel(this, "0.0", -240.0, 240.0, 0.1, 1000, fl));
		aTF.myTF.getDocument().addDocumentListener(this);
		tmpP.add(bL = new JLabel("b [-240,240]"));
		tmpP.add(bTF = new ABTfValPanel(this, "0.0", -240.0, 240.0, 0.1, 1000, fl));
		bTF.myTF.getDocument().addDocumentListener(this);

		tmpP.add(new JLabel(""));

		JPanel tmpP2 = new JPanel();
		tmpP2.setLayout(new GridLayout(0, 1));
		getContentPane().add(tmpP2, BorderLayout.SOUTH);
		tmpP2.add(apply = new JButton("Apply"));
		apply.addActionListener(this);
		tmpP2.add(restore = new JButton("Restore"));
		restore.addActionListener(this);

		lContTF.addKeyListener(this);
		lGammaTF.addKeyListener(this);
		aTF.addKeyListener(this);
		bTF.addKeyListener(this);

		addKeyListener(this);
		pack();
		setSize(150, 400);

		labFilter = new ABLabFilter();

		// preparation of an image with hsb axes
		mireHSB = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D bufferedG2d = (Graphics2D) mireHSB.getGraphics();
		bufferedG2d.setColor(Color.black);
		bufferedG2d.fillRect(0, 0, 400, 400);
		double sinH = 0;
		double cosH = 0;
		int[] x = new int[4];
		int[] y = new int[4];
		// Draws a 100x100 colour wheel centred at (50,50) with radius 50. Hue follows the angle in
		// one-degree steps and saturation grows outward in rings 0.1 wide, each cell filled as a
		// four-corner polygon at brightness 0.6. Each cell spans 1.1 degrees while h advances by
		// 1, so neighbouring cells overlap. For h = 90 and s = 0.5, the inner corner is x =
		// 50*(1+0.5*0) = 50 and y = 50*(1+0.5*1) = 75.
		for (double h = 0; h < 360; h = h + 1.0) {
			for (double s = 0.0; s <= 0.9; s += 0.1) {
				// Saturation is s + 0.1, so the ring drawn from radius s to s+0.1 uses the
				// saturation of its outer edge.
				bufferedG2d.setColor(Color.getHSBColor((float) h / 360.0f,
						(float) s + 0.1f, 0.6f));

				sinH = Math.sin(Math.PI * h / 180.0);
				cosH = Math.cos(Math.PI * h / 180.0);
				x[0] = (int) (50 * (1 + (s) * cosH));
				y[0] = (int) (50 * (1 + (s) * sinH));
				x[1] = (int) (50 * (1 + (s + 0.1) * cosH));
				y[1] = (int) (50 * (1 + (s + 0.1) * sinH));

				sinH = Math.sin(Math.PI * (h + 1.1) / 180.0);
				cosH = Math.cos(Math.PI * (h + 1.1) / 180.0);
				x[2] = (int) (50 * (1 + (s + 0.1) * cosH));
				y[2] = (int) (50 * (1 + (s + 0.1) * sinH));
				x[3] = (int) (50 * (1 + (s) * cosH));
				y[3] = (int) (50 * (1 + (s) * sinH));
				Polygon poly = new Polygon(x, y, 4);
				bufferedG2d.fill(poly);
			}
		}

		setLanguage(abM.language);

		// Starts the polling thread that performs deferred applies; it loops until an exception or
		// an interruption ends it.
		new Thread(this).start();
	}

	void setLanguage(String language) {
	};

	/**
	 * Puts the fields back to neutral values (contrast and gamma 1, a and b 0), then applies them
	 * to the view.
	 */
	int resetValues() {
		lContTF.setText("1.0");
		lGammaTF.setText("1.0");
		aTF.setText("0.0");
		bTF.setText("0.0");
		apply();
		return 0;
	}

	/**
	 * Each edit in a field repaints the frame, and paint re-reads the fields, so the lower chart
	 * follows the typing without pressing Apply.
	 */
	public void insertUpdate(DocumentEvent e) {
		repaint();
	}

	public void removeUpdate(DocumentEvent e) {
		repaint();

	}

	public void changedUpdate(DocumentEvent e) {
		repaint();

	}

	/**
	 * Every 50 ms a task on the event thread increments countBefApply. It rebuilds and repaints
	 * the view only when needApply is set and the count exceeds 3, that is on the fourth tick
	 * after the last apply, about 200 ms. Each apply resets the count, so rapid applies collapse
	 * into one rebuild. invokeAndWait keeps the counter and flag updates on the same thread as the
	 * button handlers.
	 */
	public void run() {
		needApply = false;
		try {
			while (true) {
				Thread.sleep(50);
				EventQueue.invokeAndWait(() -> {
					countBefApply++;
					if (needApply && (countBefApply > 3)) {
						needApply = false;
						abView.zeroImageTmp();
						abView.buildFinalBI();
						abView.repaint();
						countBefApply = 0;
					}
				});
			}
		} catch (Throwable t) {
		}

	}

	/**
	 * Creates the view's filter if Restore removed it, so getValuesFromTF has a target to copy
	 * into. A field that fails to parse throws before the flag is set, and the exception reaches
	 * the caller.
	 */
	public void apply() {
		if (abView.labFilter == null)
			abView.labFilter = new ABLabFilter();
		getValuesFromTF();
		countBefApply = 0;
		needApply = true;
		repaint();
	}

	void restore() {
		abView.labFilter = null;
		abView.zeroImageTmp();
		abView.buildFinalBI();
		abView.repaint();
	}

	/**
	 * Any failure, such as a field that does not parse as a number, shows an error dialog and logs
	 * it, then calls the view's zeroImageTmp and buildFinalBI and updates it directly.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(apply))
				apply();
			else if (e.getSource().equals(restore))
				restore();
			else if (e.getSource().equals(reset))
				resetValues();

		} catch (Throwable t) {
			JOptionPane
					.showMessageDialog(this, "Une erreur s'est produite : " + t,
							"Erreur", JOptionPane.ERROR_MESSAGE);
			System.err.println("Error : " + t);
			abView.zeroImageTmp();
			abView.buildFinalBI();
			abView.update(abView.getGraphics());
		}
	}

	/**
	 * Parses the four fields into the chart filter and then, if the view has one, into the view's
	 * filter; it returns -1 when the view has none. Gamma at or below 0 becomes 0.001 because the
	 * filter raises L to the power 1/gamma. Fields are parsed in order, so a bad a field throws
	 * after contrast and gamma have already been stored.
	 */
	int getValuesFromTF() {
		labFilter.lContCor = Double.parseDouble(lContTF.getText());
		labFilter.lGammaCor = Double.parseDouble(lGammaTF.getText());
		if (labFilter.lGammaCor <= 0)
			labFilter.lGammaCor = 0.001;
		labFilter.aCor = Double.parseDouble(aTF.getText());
		labFilter.bCor = Double.parseDouble(bTF.getText());

		if (abView.labFilter == null)
			return -1;
		abView.labFilter.lContCor = Double.parseDouble(lContTF.getText());
		abView.labFilter.lGammaCor = Double.parseDouble(lGammaTF.getText());
		if (abView.labFilter.lGammaCor <= 0)
			abView.labFilter.lGammaCor = 0.001;
		abView.labFilter.aCor = Double.parseDouble(aTF.getText());
		abView.labFilter.bCor = Double.parseDouble(bTF.getText());
		return 0;
	}

	public void paint(Graphics g) {

		super.paint(g);

		// A field being typed (empty, a lone minus) keeps the chart's last values
		try { getValuesFromTF(); } catch (NumberFormatException e) { }

		int w = mireP.getSize().width, h = mireP.getSize().height;
		Graphics2D g2d = (Graphics2D) mireP.getGraphics();
		// original chart on the top half, filtered chart on the bottom half
		g2d.drawImage(mireHSB, 0, 0, w, h / 2, null);
		// The filtered copy is produced asynchronously from the image source; waiting on the
		// MediaTracker lets it finish before it is drawn.
		Image mireHSB2 = createImage(new FilteredImageSource(mireHSB.getSource(),
				labFilter));
		try {
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(mireHSB2, 0);
			tracker.waitForID(0);
		} catch (Throwable t) {

			JOptionPane
					.showMessageDialog(this, "Une erreur s'est produite : " + t,
							"Erreur", JOptionPane.ERROR_MESSAGE);
			System.err.println("Error : " + t);
		}

		g2d.drawImage(mireHSB2, 0, h / 2, w, h / 2, null);
		g2d.dispose();
	}

	/**
	 * Enter without Ctrl clicks Apply, running the same path as the button; all other keys do
	 * nothing.
	 */
	public void keyPressed(KeyEvent kE) {

		if (kE.isControlDown()) {
			switch (kE.getKeyCode()) {
			default:
				break;
			}
		} else
			switch (kE.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				apply.doClick();
				break;
			default:
				break;
			}

		switch (kE.getKeyChar()) {
		default:
			break;
		}
	};

	public void keyReleased(KeyEvent kE) {
	};

	public void keyTyped(KeyEvent kE) {
	};

}
