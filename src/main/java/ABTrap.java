/*
 * A Swing window that edits per-side trapezoid and parallelogram percentages plus an anti-aliasing
 * factor, and pushes them into the view's ABTrapFilter. Apply, by button or Enter, builds a fresh
 * filter from the fields. It maps each image corner back through that filter so paintPanel can
 * draw the outlines, then rebuilds the final image. Restore drops the filter and outlines and
 * rebuilds, and RAZ only resets the fields. A 100 ms timer shares displayDelay and needRedisplay
 * with apply(): a caller that runs apply() without applyNow() gets the rebuild about a second
 * later.
 */
import com.sun.jimi.core.Jimi;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

//------------------------------------------------------------------------------
//
//			ABTrap : Filtre trapèze
//
//------------------------------------------------------------------------------

public class ABTrap extends JFrame implements ABApplier, ActionListener, KeyListener {
	AnaBuilderMain abM;
	ABView abView;
	
	/**
	 * Each value panel receives this window, starts at "0.0" and is given the same numeric
	 * arguments for every field.
	 */
	ABTfValPanel trapXLTF, trapYLTF, trapXRTF, trapYRTF;
	ABTfValPanel paralXLTF, paralYLTF, paralXRTF, paralYRTF;
	JButton apply, restore, reset;
	JTextField trapAATF;
	JLabel xLeftL, yLeftL, xRightL, yRightL, antiAliasingL;
	int displayDelay;
	boolean needRedisplay;
	Timer displayTimer;
	
	ABTrap(AnaBuilderMain abM) {
		super();
		JPanel p;
		Image upDown;
		this.abM = abM;
		abView = abM.abView;
		
		upDown = Jimi.getImage("ABImages/UpDownArrow.png", 16);
		getContentPane().removeAll();
		getContentPane().setLayout(new BorderLayout());
		p = new JPanel();
		p.setLayout(new GridLayout(0, 2));
		getContentPane().add(p, BorderLayout.CENTER);
		p.add(reset = new JButton("RAZ"));
		reset.addActionListener(this);
		p.add(new JLabel(""));
		p.add(xLeftL = new JLabel("Trap X left %"));
		p.add(trapXLTF = new ABTfValPanel(this, "0.0", -100.0, 100., 0.1, 100, upDown));
		p.add(yLeftL = new JLabel("Trap Y left %"));
		p.add(trapYLTF = new ABTfValPanel(this, "0.0", -100.0, 100.0, 0.1, 100, upDown));
		p.add(xRightL = new JLabel("Trap X right %"));
		p.add(trapXRTF = new ABTfValPanel(this, "0.0", -100.0, 100.0, 0.1, 100, upDown));
		p.add(yRightL = new JLabel("Trap Y right %"));
		p.add(trapYRTF = new ABTfValPanel(this, "0.0", -100.0, 100.0, 0.1, 100, upDown));
		p.add(new JLabel());
		p.add(new JLabel());
		// The four label fields are reassigned here, so after construction they refer to the Paral
		// labels rather than the Trap ones.
		p.add(xLeftL = new JLabel("Paral X left %"));
		p.add(paralXLTF = new ABTfValPanel(this, "0.0", -100.0, 100.0, 0.1, 100, upDown));
		p.add(yLeftL = new JLabel("Paral Y left %"));
		p.add(paralYLTF = new ABTfValPanel(this, "0.0", -100.0, 100.0, 0.1, 100, upDown));
		p.add(xRightL = new JLabel("Paral X right %"));
		p.add(paralXRTF = new ABTfValPanel(this, "0.0", -100.0, 100.0, 0.1, 100, upDown));
		p.add(yRightL = new JLabel("Paral Y right %"));
		p.add(paralYRTF = new ABTfValPanel(this, "0.0", -100.0, 100.0, 0.1, 100, upDown));
		p.add(new JLabel());
		p.add(new JLabel());

		p.add(antiAliasingL = new JLabel("AntiAliasing"));
		// Plain text field, parsed only when Apply runs; its "1.0" default makes ABTrapFilter work
		// on an image twice the original size.
		p.add(trapAATF = new JTextField("1.0"));
		
		p = new JPanel();
		p.setLayout(new GridLayout(0, 1));
		getContentPane().add(p, BorderLayout.SOUTH);
		p.add(apply = new JButton("Apply"));
		apply.addActionListener(this);
		p.add(restore = new JButton("Restore"));
		restore.addActionListener(this);
		
		trapXLTF.addKeyListener(this);
		trapYLTF.addKeyListener(this);
		trapXRTF.addKeyListener(this);
		trapYRTF.addKeyListener(this);
		paralXLTF.addKeyListener(this);
		paralYLTF.addKeyListener(this);
		paralXRTF.addKeyListener(this);
		paralYRTF.addKeyListener(this);
		trapAATF.addKeyListener(this);

		// The frame listens too, so Enter reaches keyPressed whether a field or the window itself
		// has focus.
		addKeyListener(this);

		pack();
		// Width is fixed at 150 pixels and height is 80% of the screen height, e.g. 864 pixels on
		// a 1080-pixel-high screen.
		setSize(150, (int)(abM.ab.screenSize.height * 0.8));
		// Any language code other than EN, SP, NL or PL falls through to French.
		if ("EN".equals(this.abM.language)) toEnglish();
		else if ("SP".equals(this.abM.language)) toSpanish();
		else if ("NL".equals(this.abM.language)) toNLD();
		else if ("PL".equals(this.abM.language)) toPL();
		else toFrench();
		
		displayDelay = 0;
		needRedisplay = false;
		// Ticks every 100 ms; since apply() zeroes displayDelay, a pending rebuild waits until
		// more than 10 ticks (about 1.1 s) pass without a new apply(), so quick repeated edits
		// cause a single rebuild.
		displayTimer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayDelay++;
				if (needRedisplay && displayDelay > 10) {
					// The wait cursor covers the rebuild, which runs on the event thread inside
					// the timer callback.
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					displayDelay = 0;
					needRedisplay = false;
					applyNow();
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});
		displayTimer.start();
	}


//------------------------------------------------------------------------------
	void toFrench() {
	}
	
	
//------------------------------------------------------------------------------	
	void toEnglish() {
	}
	
	void toSpanish() {
	}
	
	void toNLD() {
	}
	
	void toPL() {
	}
	
//------------------------------------------------------------------------------	
	int resetValues(){
		// Only the field texts change; the filter in the view keeps its old values until the next
		// Apply.
		trapXLTF.setText("0.0");
		trapYLTF.setText("0.0");
		trapXRTF.setText("0.0");
		trapYRTF.setText("0.0");
		paralXLTF.setText("0.0");
		paralYLTF.setText("0.0");
		paralXRTF.setText("0.0");
		paralYRTF.setText("0.0");
		trapAATF.setText("1.0");
		return 0;
	}
	
//------------------------------------------------------------------------------	
  	public void apply(){
		// Restarts the timer's countdown and marks a rebuild as pending.
		displayDelay = 0;
		needRedisplay = true;
		// Kept so a parse failure leaves the view with the filter it had before.
		ABTrapFilter previous = abView.trapFilter;
		// A new filter starts with every value at zero; getValuesFromTF fills it in.
		abView.trapFilter = new ABTrapFilter();
		// Double.parseDouble throws on empty or non-numeric text; the previous filter is put back,
		// then from the Apply button this reaches the catch in actionPerformed, while from Enter in
		// keyPressed nothing catches it.
		try { getValuesFromTF(); } catch (NumberFormatException e) { abView.trapFilter = previous; throw e; }
		// Both sides' outlines are sized from the left image's dimensions.
		int imgWidth = abView.leftBI.getWidth();
		int imgHeight = abView.leftBI.getHeight();
		// Corners in order top-left, bottom-left, bottom-right, top-right; mapPointBack overwrites
		// each in place with the source point whose forward mapping lands within a pixel of that
		// corner. Side -1 selects the left values.
		abView.paintPanel.trapPtsL = new Point2D.Double[4];
		abView.trapFilter.mapPointBack(abView.paintPanel.trapPtsL[0] = new Point2D.Double(0, 0), -1, imgWidth, imgHeight);
		abView.trapFilter.mapPointBack(abView.paintPanel.trapPtsL[1] = new Point2D.Double(0, imgHeight), -1, imgWidth, imgHeight);
		abView.trapFilter.mapPointBack(abView.paintPanel.trapPtsL[2] = new Point2D.Double(imgWidth, imgHeight), -1, imgWidth, imgHeight);
		abView.trapFilter.mapPointBack(abView.paintPanel.trapPtsL[3] = new Point2D.Double(imgWidth, 0), -1, imgWidth, imgHeight);
		// Same four corners for the right image, using side 1.
		abView.paintPanel.trapPtsR = new Point2D.Double[4];
		abView.trapFilter.mapPointBack(abView.paintPanel.trapPtsR[0] = new Point2D.Double(0, 0), 1, imgWidth, imgHeight);
		abView.trapFilter.mapPointBack(abView.paintPanel.trapPtsR[1] = new Point2D.Double(0, imgHeight), 1, imgWidth, imgHeight);
		abView.trapFilter.mapPointBack(abView.paintPanel.trapPtsR[2] = new Point2D.Double(imgWidth, imgHeight), 1, imgWidth, imgHeight);
		abView.trapFilter.mapPointBack(abView.paintPanel.trapPtsR[3] = new Point2D.Double(imgWidth, 0), 1, imgWidth, imgHeight);
		abView.paintPanel.repaint();
	}
		
		
	void applyNow() {
			// Clearing the flag stops the timer from rebuilding a second time after an immediate
			// rebuild.
			needRedisplay = false;
			abView.zeroImageTmp();
			abView.buildFinalBI();
			abView.repaint();
	}

//------------------------------------------------------------------------------	
	public void actionPerformed(ActionEvent ae) {
		try{
			if (ae.getSource().equals(apply)) {
				apply();
				applyNow();
			} else if(ae.getSource().equals(restore)){
				// Clearing the filter and both corner arrays removes the outlines before the image
				// is rebuilt.
				abView.trapFilter = null;
				abView.paintPanel.trapPtsR = null;
				abView.paintPanel.trapPtsL = null;
				abView.zeroImageTmp();
				abView.buildFinalBI();
				abView.repaint();
			} else if(ae.getSource().equals(reset)){
				resetValues();
			}
		} catch(Throwable th){
			JOptionPane.showMessageDialog(this, "Une erreur s'est produite : " + th, 
							"Erreur",
							JOptionPane.ERROR_MESSAGE);
			System.err.println("Error : " + th);
			abView.zeroImageTmp();
			abView.buildFinalBI();
			abView.update(abView.getGraphics());
		}
	}

	int getValuesFromTF(){
		// Returns -1 without touching anything when the view has no filter; otherwise it returns 0
		// once all nine values are set.
		if (abView.trapFilter == null) return -1;
		// Values are taken as entered, e.g. "12.5" becomes 12.5 percent; a failure partway leaves
		// earlier values set on the new filter, which apply() then discards.
		abView.trapFilter.trapXL = Double.parseDouble(trapXLTF.getText());
		abView.trapFilter.trapYL = Double.parseDouble(trapYLTF.getText());
		abView.trapFilter.trapXR = Double.parseDouble(trapXRTF.getText());
		abView.trapFilter.trapYR = Double.parseDouble(trapYRTF.getText());
		abView.trapFilter.paralXL = Double.parseDouble(paralXLTF.getText());
		abView.trapFilter.paralYL = Double.parseDouble(paralYLTF.getText());
		abView.trapFilter.paralXR = Double.parseDouble(paralXRTF.getText());
		abView.trapFilter.paralYR = Double.parseDouble(paralYRTF.getText());
		abView.trapFilter.antiAl = Double.parseDouble(trapAATF.getText());
		return 0;
	}


//------------------------------------------------------------------------------	
 // Event handling		

	public void paint(Graphics g) {
		super.paint(g);
	}

  	/** Handle the key typed event */
	public void keyTyped(KeyEvent e) {
	}

		/** Handle the key pressed event */
	public void keyPressed(KeyEvent e) {
		if (e.isControlDown()) {
			switch(e.getKeyCode()) {
			default :
				break;
			}
		} else {
			switch (e.getKeyCode()) {
			// Enter without Ctrl applies and rebuilds at once, the same as the Apply button but
			// without its error dialog.
			case KeyEvent.VK_ENTER:
				apply();
				applyNow();
				break;
			default:
				break;
			}
		}

		switch (e.getKeyChar()) {
		default:
		}

	}

		/** Handle the key released event */
	public void keyReleased(KeyEvent e) {
	}

}
