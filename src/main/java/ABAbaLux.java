/*
 * Shows a small control window for a deghosting filter on the shared view. It has four numeric
 * fields for dark deghosting, light deghosting, dark contrast and light contrast, plus Reset,
 * Apply and Restore buttons. getValuesFromTF parses the fields into a local ABAbaLuxFilter, and
 * also into abView.abaluxFilter when the view has one. apply() creates the view's filter if
 * needed, copies the values and raises a flag. A polling thread started by the constructor then
 * rebuilds the view image once input has been quiet for a short while. restore() removes the
 * view's filter and rebuilds the image at once.
 */
import com.sun.jimi.core.Jimi;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

//-------------------------------------------------------------------------------------------------
public class ABAbaLux extends JFrame implements ABApplier, ActionListener, KeyListener, MouseListener, MouseMotionListener, ItemListener, Runnable {
//-------------------------------------------------------------------------------------------------

AnaBuilderMain abM;
/**
 * The view whose abaluxFilter this window edits and whose final image it rebuilds.
 */
ABView abView;
/**
 * A local filter that getValuesFromTF always refills, even when the view has no filter attached.
 */
ABAbaLuxFilter abaluxFilter;

/**
 * All four panels are built the same way: initial text "0.0", bounds -255.0 to 255.0, step 0.1,
 * and this window, an ABApplier, as the first argument.
 */
ABTfValPanel darkTF, lightTF, darkContTF, lightContTF;

JLabel darkL, lightL, darkContL, lightContL;
JButton apply, restore, reset, help;

/**
 * needApply and countBefApply are written on the event thread only, by Apply and by the tick
 * that the polling thread in run() hands to it. Apply resets the count to 0, and each 50 ms tick
 * adds 1. The rebuild fires on the tick where the count reaches 4, about 200 ms after the last
 * Apply, so each new Apply restarts the wait.
 */
volatile boolean needApply = false;
volatile int countBefApply = 0;

//=================================================================================================
ABAbaLux(AnaBuilderMain abM) {
//=================================================================================================

	this.abM = abM;
	abView = this.abM.abView;
	abaluxFilter = new ABAbaLuxFilter();

	// One icon, loaded from the ABImages folder next to the jar, is shared by all four value
	// panels.
	Image icone = Jimi.getImage(abM.ab.jarPath+File.separator+"ABImages"+File.separator+"UpDownArrow.png", 16);

	// The two-column grid fills left to right, so every label lands beside its field. The empty
	// JLabels below only pad cells to keep those pairs aligned.
	getContentPane().removeAll();
	getContentPane().setLayout(new GridLayout(0, 2));
	
	getContentPane().add(reset = new JButton("Reset")); reset.addActionListener(this);
	// Fills the second cell of the Reset row, and the next two labels make a blank spacer row.
	getContentPane().add(new JLabel());
	
	getContentPane().add(new JLabel());
	getContentPane().add(new JLabel());
	
	getContentPane().add(darkL = new JLabel("Dark deghosting"));
	getContentPane().add(darkTF = new ABTfValPanel(this, "0.0", -255.0, 255.0, 0.1, 1000, icone));

	getContentPane().add(lightL = new JLabel("Light deghosting"));
	getContentPane().add(lightTF = new ABTfValPanel(this, "0.0", -255.0, 255.0, 0.1, 1000, icone));

	getContentPane().add(darkContL = new JLabel("Restore dark contrast"));
	getContentPane().add(darkContTF = new ABTfValPanel(this, "0.0", -255.0, 255.0, 0.1, 1000, icone));

	getContentPane().add(lightContL = new JLabel("Restore light contrast"));
	getContentPane().add(lightContTF = new ABTfValPanel(this, "0.0", -255.0, 255.0, 0.1, 1000, icone));
	
	// These four empty labels form two blank rows between the fields and the Apply/Restore
	// buttons.
	getContentPane().add(new JLabel());
	getContentPane().add(new JLabel());
	getContentPane().add(new JLabel());
	getContentPane().add(new JLabel());
	
	getContentPane().add(apply = new JButton("Apply")); apply.addActionListener(this);
	getContentPane().add(restore = new JButton("Restore")); restore.addActionListener(this);
	
	// The listener is on the frame itself, so keyPressed sees Enter only while the frame has
	// keyboard focus.
	addKeyListener(this);
	
	pack();
	// The fixed 300x300 size replaces whatever size pack() computed.
	setSize(300, 300);
	
	setLanguage(this.abM.language);

	// At this point only the local abaluxFilter is filled, unless the view already carries a
	// filter from earlier.
	getValuesFromTF();

	// The polling loop in run() has no exit condition, so this thread keeps running after the
	// window is closed.
	new Thread(this).start();
	
}

//=================================================================================================
void setLanguage(String language) {
//=================================================================================================
	
}

//=================================================================================================
int resetValues() {
//=================================================================================================

	darkTF.setText("0.0");
	// Zeroing the fields only copies zeros into the filters. Because needApply is not set, the
	// view image is not rebuilt until Apply or Restore.
	lightTF.setText("0.0");
	darkContTF.setText("0.0");
	lightContTF.setText("0.0");

	getValuesFromTF();
	
	repaint();
	
	return(0);
	
}

//=================================================================================================
public void run() {
//=================================================================================================

	needApply = false;

	// A Throwable from sleep or from the view calls ends the loop silently, and after that Apply
	// no longer triggers rebuilds.
	try {
		while(true) {
			Thread.sleep(50);
			EventQueue.invokeAndWait(() -> {
				countBefApply++;
				// Both conditions are needed: a pending Apply, and more than three 50 ms ticks since
				// the last one. Rapid repeated Apply calls therefore cause a single rebuild.
				if(needApply && countBefApply > 3) {
					needApply = false;
					// This is the same clear, build and repaint sequence that restore() and the error
					// handler use to redraw the view.
					abView.zeroImageTmp();
					abView.buildFinalBI();
					abView.repaint();
					countBefApply = 0;
				}
			});
		}
	}
	catch(Throwable t) {}
}
	
//=================================================================================================
public void apply() {
//=================================================================================================

	if(abView.abaluxFilter == null) abView.abaluxFilter = new ABAbaLuxFilter();

	// The filter must exist before this call, otherwise getValuesFromTF returns -1 without passing
	// the values to the view.
	getValuesFromTF();
	
	// The count is reset, so the polling thread waits 200 ms from this Apply before it rebuilds.
	countBefApply = 0;
	needApply = true;
	repaint();
	
}
	
//=================================================================================================
void restore() {
//=================================================================================================

	abView.abaluxFilter = null;
	
	// Restore skips the polling delay and rebuilds straight away, now without the filter.
	abView.zeroImageTmp();
	abView.buildFinalBI();
	abView.repaint();

	repaint();
	
}
	
//=================================================================================================
public void itemStateChanged(ItemEvent arg0) {
//=================================================================================================
	
}

//=================================================================================================
public void mousePressed(MouseEvent e) {
//=================================================================================================
	
}

//=================================================================================================
public void mouseReleased(MouseEvent e) {
//=================================================================================================
	
}

//=================================================================================================
public void mouseEntered(MouseEvent e) {
//=================================================================================================
	
}

//=================================================================================================
public void mouseExited(MouseEvent arg0) {
//=================================================================================================
	
}

//=================================================================================================
public void mouseClicked(MouseEvent arg0) {
//=================================================================================================
	
}

//=================================================================================================
public void mouseDragged(MouseEvent arg0) {
//=================================================================================================
	
}

//=================================================================================================
public void mouseMoved(MouseEvent arg0) {
//=================================================================================================
	
}

//=================================================================================================
public void actionPerformed(ActionEvent ae) {
//=================================================================================================
	
	try {
		// Each button is matched by comparing the event source with the stored button references.
		if(ae.getSource().equals(apply)) {
			apply();
		}
		else if(ae.getSource().equals(restore)) {
			restore();
		}
		else if(ae.getSource().equals(reset)) {
			resetValues();
		}
		else if(ae.getSource().equals(help)) {
		}
	}
	catch(Throwable e) {
  	// Any Throwable from the button actions ends up here. An example is a NumberFormatException
  	// from text that is not a number. The view is then rebuilt and painted synchronously through
  	// update() rather than through a queued repaint.
  	JOptionPane.showMessageDialog(this, "Une erreur s'est produite : "+e, "Erreur", JOptionPane.ERROR_MESSAGE);
		System.err.println("Error : "+e);
		abView.zeroImageTmp();
		abView.buildFinalBI();
		abView.update(abView.getGraphics());
	}
	
}

//=================================================================================================
int getValuesFromTF() {
//=================================================================================================

	abaluxFilter.dark = Double.parseDouble(darkTF.getText());
	abaluxFilter.light = Double.parseDouble(lightTF.getText());
	abaluxFilter.darkCont = Double.parseDouble(darkContTF.getText());
	abaluxFilter.lightCont = Double.parseDouble(lightContTF.getText());

	// Returns -1 when the view has no filter attached, with only the local abaluxFilter updated.
	if(abView.abaluxFilter == null) {
		return(-1);
	}
	
	// The values are parsed again from the text rather than copied from the local abaluxFilter, so
	// both filters get the same parse.
	abView.abaluxFilter.dark = Double.parseDouble(darkTF.getText());
	abView.abaluxFilter.light = Double.parseDouble(lightTF.getText());
	abView.abaluxFilter.darkCont = Double.parseDouble(darkContTF.getText());
	abView.abaluxFilter.lightCont = Double.parseDouble(lightContTF.getText());

	return(0);
}

//=================================================================================================
public void keyTyped(KeyEvent arg0) {
//=================================================================================================
}
	
//=================================================================================================
public void keyPressed(KeyEvent e) {
//=================================================================================================

	if(e.isControlDown()) {	
		switch(e.getKeyCode()) {
		}
	}
	else {
		// Enter pressed without Ctrl acts exactly like the Apply button.
		switch(e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			apply.doClick();
			break;
		}
	}
	
	switch(e.getKeyChar()) {
	}
	
}

//=================================================================================================
public void keyReleased(KeyEvent arg0) {
//=================================================================================================
}
	
//=================================================================================================
public void paint(Graphics g) {
//=================================================================================================

	super.paint(g);

}
	
}
