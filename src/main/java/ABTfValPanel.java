/*
 * A numeric field paired with an arrow image that edits it by mouse: a click in the top or bottom
 * third steps the value, and a drag moves it by the distance dragged. Each new value is truncated
 * to steps of 1/precision, clamped to minVal..maxVal and written back to the field, and then
 * myApplier.apply() is called. Pressing Enter in the field calls apply as well.
 */
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ABTfValPanel extends JPanel implements KeyListener,
MouseListener, MouseMotionListener {

  ABApplier myApplier;
  JTextField myTF;
  ABUpDownPanel myUDP;
  /**
   * sensibilite is the change per pixel dragged and ten times it the change per click; precision
   * is steps per unit, so 100 keeps two decimals.
   */
  double minVal, maxVal, sensibilite;
  int precision;
  int mousePressedX, mousePressedY;
  
  ABTfValPanel (ABApplier applier, String valStr,
    double minVal, double maxVal, double sensib, int precision,
    Image img) {
    super();
    myApplier = applier;
    setLayout(new GridLayout(1, 0));
    add(myTF = new JTextField(valStr));
    myTF.addKeyListener(this);
    add(myUDP = new ABUpDownPanel(this, img));
    
    // The mouse listeners sit on the arrow only, so event coordinates are relative to it.
    myUDP.addMouseListener(this);
    myUDP.addMouseMotionListener(this);
    myUDP.setToolTipText("Click & Drag over the arrow, or click at TOP or BOTTOM of the arrow");
    this.minVal = minVal;
    this.maxVal = maxVal;
    this.sensibilite = sensib;
    this.precision = precision;
  }

  String getText () {
    return myTF.getText();
  }

  void setText (String str) {
    myTF.setText(str);
  }

  static class ABUpDownPanel extends JPanel {
    Image img;
    private final ABTfValPanel tfValPanel;
    
    ABUpDownPanel (ABTfValPanel panel, Image img) {
      tfValPanel = panel;
      this.img = img;
      // Blocks until the image is loaded so the first paint can draw it; a failure is only
      // printed.
      try {
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(this.img, 0);
        tracker.waitForID(0);
      } catch (Throwable t) {
        System.err.println("Error : "+t);
      }
    }
    
    public void paint (Graphics g) {
      paintComponent(g);
    }
    
    public void paintComponent (Graphics g) {
      super.paintComponent(g);
      g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
    }
    
  }

  public void mousePressed (MouseEvent me) {
    mousePressedX = me.getX();
    mousePressedY = me.getY();
  }
  public void mouseReleased (MouseEvent me) {}
  public void mouseEntered (MouseEvent me) {}
  public void mouseExited (MouseEvent me) {}

  public void mouseClicked (MouseEvent me) {
    int aY = me.getY();
    int height = getHeight();
    // With value 2.5, sensibilite 0.1 and precision 10, a top click gives (2.5+1.0)*10 = 35, hence
    // 3.5. A click in the middle third changes nothing but still calls apply.
    if (aY<height/3) {
      // tratement specifique des doubles
      double newValue = (double)((int)((
        Double.parseDouble(myTF.getText())+10*sensibilite)*precision))/precision;
      // The int cast above truncates toward zero. Text that isn't a number makes parseDouble throw
      // NumberFormatException out of this handler, so apply is not reached.
      double compValue = newValue<minVal ? minVal : (newValue>maxVal ? maxVal
        : newValue);
      myTF.setText(""+compValue);
    }
    if (aY>2*height/3) {
      // tratement specifique des doubles
      double newValue = (double)((int)((
        Double.parseDouble(myTF.getText())-10*sensibilite)*precision))/precision;
      double compValue = newValue<minVal ? minVal : (newValue>maxVal ? maxVal
        : newValue);
      myTF.setText(""+compValue);
    }
    myApplier.apply();
  }

  public void mouseDragged (MouseEvent me) {
    if (me.getSource().equals(myUDP)) {
      // Upward movement counts fully and rightward movement a quarter: 4 px up and 8 px right give
      // 4+2 = 6 steps of sensibilite.
      double aY = mousePressedY-me.getY()-0.25*(mousePressedX-me.getX());
      double newValue = (double)((int)((
        Double.parseDouble(myTF.getText())+aY*sensibilite)*precision))/precision;
      double compValue = newValue<minVal ? minVal : (newValue>maxVal ? maxVal
        : newValue);
      myTF.setText(""+compValue);
      // The reference point moves with each event, so every drag event adds only its own
      // increment.
      mousePressedX = me.getX();
      mousePressedY = me.getY();
      myApplier.apply();
    }
  }
  public void mouseMoved (MouseEvent me) {}

  public void keyTyped (KeyEvent ke) {}
  /**
   * Only Enter without Ctrl calls apply; typed text alone is not applied. A number that can't be
   * read is reported as the window's Apply button reports it.
   */
  public void keyPressed (KeyEvent ke) {
    if (ke.isControlDown()) {
      switch (ke.getKeyCode()) {
      }
    } else {
      switch (ke.getKeyCode()) {
        case KeyEvent.VK_ENTER:
          try {
            myApplier.apply();
          } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Une erreur s'est produite : " + e, "Erreur", JOptionPane.ERROR_MESSAGE);
          }
          break;
      }
    }
    switch (ke.getKeyChar()) {
    }
  }
  public void keyReleased (KeyEvent ke) {}

}
