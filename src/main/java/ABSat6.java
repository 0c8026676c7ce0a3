/*
 * A Swing window that edits brightness, global saturation, a saturation threshold, six
 * per-hue-sector saturation offsets and a hue shift, and previews them on a generated HSB colour
 * wheel. Each text-field edit triggers a repaint. paint() then reads the fields into a local
 * ABSat6Filter, and into the view's filter when one exists, and draws the wheel unfiltered above
 * and filtered below, with hexagon overlays. Apply makes sure the view has a filter, copies the
 * values into it and raises needApply. A background thread started by the constructor polls every
 * 50 ms on the event thread and rebuilds the view once four polls have passed since the last
 * request. Restore drops the view's filter and rebuilds the view at once.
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

/**
 * Window adjusting brightness, saturation per hue sector and hue of the image,
 * with a preview of the filter on an HSB test chart.
 * It uses a media tracker to verify if all operations on images are finished
 * Inherits from the JFrame class.
 */
public class ABSat6 extends JFrame implements ABApplier, ActionListener, DocumentListener, KeyListener, Runnable {
  // Utility variables
  AnaBuilderMain abM;
  /**
   * View holding the filter applied to the real image; zeroImageTmp, buildFinalBI and repaint are
   * called on it, in that order, to rebuild what it shows.
   */
  ABView abView;

  // Value text fields
  ABTfValPanel satTF,colTF,lumTF,sat1TF,sat2TF,sat3TF,sat4TF,sat5TF,sat6TF,satThTF;

  // Buttons and labels
  JButton apply,restore,reset,fullB,partialB,halfB,compensatedB;
  JLabel lumL,satL,colL,sat1L,sat2L,sat3L,sat4L,sat5L,sat6L,satThL;
  /**
   * Panel whose area receives the chart: the upper half shows the raw wheel and the lower half the
   * filtered wheel.
   */
  JPanel mireP;
  /**
   * 100x100 HSB colour wheel drawn once in the constructor and never modified afterwards.
   */
  BufferedImage mireHSB;
  /**
   * Preview-only filter that always receives the latest parsed values, whether or not the view has
   * a filter.
   */
  ABSat6Filter sat6Filter;

  // Deferred apply state
  volatile boolean needApply=false; 
  /**
   * needApply is raised by apply() and cleared by the poll in run(); countBefApply counts polls
   * since the last apply(), so repeated applies keep postponing the rebuild until four quiet polls
   * have passed.
   */
  volatile int countBefApply=0; 
  
  /**
   * ABSat6 class constructor. Builds the panel
   */
  ABSat6(AnaBuilderMain abM) {
    Graphics2D g2;
    
    this.abM=abM;
    abView=this.abM.abView;
    setIconImage(Jimi.getImage("ABImages/satIco.jpg",16));
    Image adjustImage=Jimi.getImage("ABImages/UpDownArrow.png",16);
    
    // Change the layout of the main panel
    this.getContentPane().removeAll();
    getContentPane().setLayout(new BorderLayout());
    // Quick action panel
    JPanel jp1=new JPanel();
    // Zero rows means as many rows as needed with two columns, so widgets fill the grid pairwise;
    // the empty JLabels below are spacers that keep each label beside its field.
    jp1.setLayout(new GridLayout(0,2));
    this.getContentPane().add(jp1,BorderLayout.NORTH);
    // Test chart preview
    mireP=new JPanel();
    this.getContentPane().add(mireP,BorderLayout.CENTER);
    
    // Add buttons
    jp1.add(reset=new JButton("RAZ"));
    reset.addActionListener(this);
    jp1.add(new JLabel(""));
    jp1.add(fullB=new JButton("Complet"));
    fullB.addActionListener(this);
    jp1.add(partialB=new JButton("Partiel"));
    partialB.addActionListener(this);
    jp1.add(halfB=new JButton("Demi"));
    halfB.addActionListener(this);
    jp1.add(compensatedB=new JButton("Compensé"));
    compensatedB.addActionListener(this);
    jp1.add(new JLabel(""));
    jp1.add(new JLabel(""));
    
    // Create the text fields for each value
    jp1.add(lumL=new JLabel("Brillance"));
    jp1.add(lumTF=new ABTfValPanel(this,"1.0",0.0,255.0,0.01,1000,adjustImage));
    // Every field's document listener only calls repaint, so the preview follows typing without
    // rebuilding the view.
    lumTF.myTF.getDocument().addDocumentListener(this);
    jp1.add(new JLabel(""));
    jp1.add(new JLabel(""));
    
    jp1.add(satL=new JLabel("Saturation"));
    jp1.add(satTF=new ABTfValPanel(this,"1.0",0.0,255.0,0.01,1000,adjustImage));
    satTF.myTF.getDocument().addDocumentListener(this);
    
    jp1.add(satThL=new JLabel("Seuil saturation"));
    jp1.add(satThTF=new ABTfValPanel(this,"0.0",0.0,1.0,0.01,1000,adjustImage));
    satThTF.myTF.getDocument().addDocumentListener(this);
    
    jp1.add(new JLabel(""));
    
    jp1.add(new JLabel(""));
    jp1.add(sat6L=new JLabel("+ Sat magenta"));
    jp1.add(sat6TF=new ABTfValPanel(this,"0.0",-255.0,255.0,0.01,1000,adjustImage));
    sat6TF.myTF.getDocument().addDocumentListener(this);    
    
    jp1.add(sat1L=new JLabel("+ Sat rouge"));
    jp1.add(sat1TF=new ABTfValPanel(this,"0.0",-255.0,255.0,0.01,1000,adjustImage));
    sat1TF.myTF.getDocument().addDocumentListener(this);
    
    jp1.add(sat2L=new JLabel("+ Sat jaune"));
    jp1.add(sat2TF=new ABTfValPanel(this,"0.0",-255.0,255.0,0.01,1000,adjustImage));
    sat2TF.myTF.getDocument().addDocumentListener(this);    
    
    jp1.add(new JLabel(""));
    jp1.add(new JLabel(""));
    jp1.add(sat3L=new JLabel("+ Sat vert"));
    jp1.add(sat3TF=new ABTfValPanel(this,"0.0",-255.0,255.0,0.01,1000,adjustImage));
    sat3TF.myTF.getDocument().addDocumentListener(this);
    
    jp1.add(sat4L=new JLabel("+ Sat cyan"));
    jp1.add(sat4TF=new ABTfValPanel(this,"0.0",-255.0,255.0,0.01,1000,adjustImage));
    sat4TF.myTF.getDocument().addDocumentListener(this);
    
    jp1.add(sat5L=new JLabel("+ Sat bleue"));
    jp1.add(sat5TF=new ABTfValPanel(this,"0.0",-255.0,255.0,0.01,1000,adjustImage));
    sat5TF.myTF.getDocument().addDocumentListener(this);

    jp1.add(new JLabel(""));
    jp1.add(new JLabel(""));
    
    jp1.add(colL=new JLabel("Teinte [-180,+180]"));
    jp1.add(colTF=new ABTfValPanel(this,"0.0",-180.0,180.0,1.0,1000,adjustImage));
    colTF.myTF.getDocument().addDocumentListener(this);
    jp1.add(new JLabel(""));
    
    // Apply and restore buttons
    JPanel jp2=new JPanel();
    jp2.setLayout(new GridLayout(0,1));
    this.getContentPane().add(jp2,BorderLayout.SOUTH);
    
    jp2.add(apply=new JButton("Appliquer"));
    apply.addActionListener(this);
    jp2.add(restore=new JButton("Restaurer"));
    restore.addActionListener(this);

    // Only these three panels and the frame itself get the key listener, so Enter triggers Apply
    // only from them.
    satTF.addKeyListener(this);
    colTF.addKeyListener(this);
    lumTF.addKeyListener(this);
    this.addKeyListener(this);

    // Pack the mother class
    this.pack();
    // Called after pack, so the window is 300x700 whatever pack computed.
    this.setSize(300,700);

    // Build the temporary ABSat6Filter
    sat6Filter=new ABSat6Filter();

    // Build the HSB test chart
    mireHSB=new BufferedImage(100,100,BufferedImage.TYPE_INT_RGB);
    // fillRect covers more than the 100x100 image and is clipped, leaving black everywhere outside
    // the disk.
    g2=(Graphics2D)mireHSB.getGraphics();    
    g2.setColor(Color.black);
    g2.fillRect(0,0,400,400);
    double sinA,cosA;
    sinA=cosA=0.0;
    int[] xp=new int[4];
    int[] yp=new int[4];
    // One quad per degree and per ring: radius runs from s to s+0.1 (times 50 px around centre
    // 50,50), angle from a to a+1.1 degrees so neighbouring quads overlap and int truncation
    // leaves no gaps. Accumulated doubles give s about 0, 0.1, ..., 0.9999999999999999, so ten
    // rings are drawn and the outer edge reaches the image border. With a=0 and s=0.5, corners 0
    // and 1 are (75,50) and (80,50). Since y grows downward, hue increases clockwise on screen.
    for (double a=0.0;a<360.0;a=a+1.0) {
      for (double s=0.0;s<=0.9;s=s+0.1) {
        // Colour saturation is one ring step ahead (s+0.1), and brightness is fixed at 0.6.
        g2.setColor(Color.getHSBColor((float)a/360,(float)s+0.1f,0.6f));
        sinA=Math.sin(a*Math.PI/180.0);
        cosA=Math.cos(a*Math.PI/180.0);
        xp[0]=(int)(50*(1.0+(s+0.0)*cosA));
        yp[0]=(int)(50*(1.0+(s+0.0)*sinA));
        xp[1]=(int)(50*(1.0+(s+0.1)*cosA));
        yp[1]=(int)(50*(1.0+(s+0.1)*sinA));
        sinA=Math.sin((a+1.1)*Math.PI/180.0);
        cosA=Math.cos((a+1.1)*Math.PI/180.0);
        xp[2]=(int)(50*(1.0+(s+0.1)*cosA));
        yp[2]=(int)(50*(1.0+(s+0.1)*sinA));
        xp[3]=(int)(50*(1.0+(s+0.0)*cosA));
        yp[3]=(int)(50*(1.0+(s+0.0)*sinA));
        g2.fill(new Polygon(xp,yp,4));
      }
    }

    // Replaces the French placeholder captions given above with entries for the current language.
    setLanguage(abM.language);
    // Start the Thread
    Thread appT=new Thread(this);
    // Starts the polling loop in run(); without it apply() would raise needApply but the view
    // would never be rebuilt.
    appT.start();
  }

  /**
   * Set the language
   */
  void setLanguage(String language) {
    // Each caption is looked up in section "Sat6" under its own key.
    reset.setText(abM.abLanguager.getEntry("Sat6","reset",language));
    fullB.setText(abM.abLanguager.getEntry("Sat6","fullB",language));
    partialB.setText(abM.abLanguager.getEntry("Sat6","partialB",language));
    halfB.setText(abM.abLanguager.getEntry("Sat6","halfB",language));
    compensatedB.setText(abM.abLanguager.getEntry("Sat6","compensatedB",language));
    lumL.setText(abM.abLanguager.getEntry("Sat6","l1",language));
    satL.setText(abM.abLanguager.getEntry("Sat6","l2",language));
    satThL.setText(abM.abLanguager.getEntry("Sat6","lth",language));
    sat1L.setText(abM.abLanguager.getEntry("Sat6","ls1",language));
    sat2L.setText(abM.abLanguager.getEntry("Sat6","ls2",language));
    sat3L.setText(abM.abLanguager.getEntry("Sat6","ls3",language));
    sat4L.setText(abM.abLanguager.getEntry("Sat6","ls4",language));
    sat5L.setText(abM.abLanguager.getEntry("Sat6","ls5",language));
    sat6L.setText(abM.abLanguager.getEntry("Sat6","ls6",language));
    colL.setText(abM.abLanguager.getEntry("Sat6","l3",language));
    apply.setText(abM.abLanguager.getEntry("Sat6","apply",language));
    restore.setText(abM.abLanguager.getEntry("Sat6","restore",language));
  }
  
  /**
    * Reset values
    */
  int resetValues() {
    // Every setText fires the field's document listener and so a repaint; apply() then parses all
    // ten values and schedules the rebuild. Always returns 0.
    satTF.setText("1.0");
    satThTF.setText("0.0");
    sat1TF.setText("0.0");
    sat2TF.setText("0.0");
    sat3TF.setText("0.0");
    sat4TF.setText("0.0");
    sat5TF.setText("0.0");
    sat6TF.setText("0.0");
    lumTF.setText("1.0");
    colTF.setText("0.0");    
    apply();
    return 0;
  }
  
  /**
    * Full values
    */
  int fullValues() {
    // Same as the reset values except for global saturation 0.6.
    satTF.setText("0.6");
    satThTF.setText("0.0");
    sat6TF.setText("0.0");
    sat1TF.setText("0.0");
    sat2TF.setText("0.0");
    sat3TF.setText("0.0");
    sat4TF.setText("0.0");
    sat5TF.setText("0.0");
    lumTF.setText("1.0");
    colTF.setText("0.0");    
    apply();
    return 0;
  }
  
  /**
    * Partial values
    */
  int partialValues() {
    // Like fullValues but with a 0.2 saturation threshold.
    satTF.setText("0.6");
    satThTF.setText("0.2");
    sat6TF.setText("0.0");
    sat1TF.setText("0.0");
    sat2TF.setText("0.0");
    sat3TF.setText("0.0");
    sat4TF.setText("0.0");
    sat5TF.setText("0.0");
    lumTF.setText("1.0");
    colTF.setText("0.0");
    apply();
    return 0;
  }

  /**
    * Half Values
    */
  int halfValues() {
    // Keeps global saturation at 1.0 with a 0.2 threshold, and gives negative offsets to sectors
    // 1, 3, 4 and 5.
    satTF.setText("1.0");
    satThTF.setText("0.2");
    sat6TF.setText("0.0");
    sat1TF.setText("-0.6");
    sat2TF.setText("0.0");
    sat3TF.setText("-0.5");
    sat4TF.setText("-0.5");
    sat5TF.setText("-0.5");
    lumTF.setText("1.0");
    colTF.setText("0.0");
    apply();
    return 0;
  }

  /**
    * Compensated values
    */
  int compensatedValues() {
    // Like halfValues, but sectors 2 and 6 also get +0.6.
    satTF.setText("1.0");
    satThTF.setText("0.2");
    sat6TF.setText("0.6");
    sat1TF.setText("-0.6");
    sat2TF.setText("0.6");
    sat3TF.setText("-0.5");
    sat4TF.setText("-0.5");
    sat5TF.setText("-0.5");
    lumTF.setText("1.0");
    colTF.setText("0.0");    
    apply();
    return 0;
  }
  
  /**
   * Text inserted in a text field.
   */
  public void insertUpdate(DocumentEvent de) {
    repaint();
  }
  /**
   * Text removed from a text field.
   */
  public void removeUpdate(DocumentEvent de) {
    repaint();
  }
  /**
   * Text changed in a text field.
   */
  public void changedUpdate(DocumentEvent de) {
    repaint();
  }

  /**
   * Rebuilds the view once a requested apply has waited a few cycles.
   */
  public void run() {
    // Clears any request made before the thread started.
    needApply=false;
    try {
      while (true) {
        Thread.sleep(50);
        // invokeAndWait runs the check on the event thread, where apply() and paint() also run, so
        // the flag and counter are never updated concurrently. Example: after apply() sets the
        // counter to 0, the polls take it to 1, 2, 3, 4; the rebuild happens at 4, about 200 ms
        // later.
        EventQueue.invokeAndWait(() -> {
          countBefApply++;
          if (needApply && countBefApply>3) {
            needApply=false;
            abView.zeroImageTmp();
            abView.buildFinalBI();
            abView.repaint();
            countBefApply=0;
          }
        });
      }
    }
    catch (Throwable er) {
      // Any error, including an interrupt, ends the loop silently; after that, apply() still
      // updates the filters but nothing rebuilds the view.
      return;
    }
  }

  /**
   * Apply.
   */
  public void apply() {
    // The view's filter is created lazily so that getValuesFromTF can copy the values into it.
    // needApply is raised only if parsing succeeded; a NumberFormatException propagates to the
    // caller.
    if (abView.sat6Filter==null) {
      abView.sat6Filter=new ABSat6Filter();
    }
    getValuesFromTF();
    countBefApply=0;
    needApply=true;
    repaint();
  }

  /**
   * Restore the original image to its initial state.
   */
  void restore() {
    // Without a filter the view is rebuilt from its current state right away rather than through
    // the poll; a later apply() creates a new filter from the field values.
    abView.sat6Filter=null;
    abView.zeroImageTmp();
    abView.buildFinalBI();
    abView.repaint();
    return;
  }
  

  /**
   * Manage push on buttons.
   */
  public void actionPerformed(ActionEvent e) {
    // Every button is routed through this try, so a bad number in a field shows a dialog, is
    // logged, and the view is rebuilt and drawn synchronously via update(getGraphics()).
    try {
      if (e.getSource().equals(apply)) {
        apply();
      }
      else if (e.getSource().equals(restore)) {
        restore();
      }
      else if (e.getSource().equals(reset)) {
        resetValues();
      }
      else if (e.getSource().equals(fullB)) {
        fullValues();
      }
      else if (e.getSource().equals(partialB)) {
        partialValues();
      }
      else if (e.getSource().equals(halfB)) {
        halfValues();
      }
      else if (e.getSource().equals(compensatedB)) {
        compensatedValues();
      }
    }
    catch (Throwable er) {
      JOptionPane.showMessageDialog(this, "Une erreur s'est produite : " + er,"Erreur",JOptionPane.ERROR_MESSAGE);
      System.err.println("Error : " + er);
      abView.zeroImageTmp();
      abView.buildFinalBI();
      abView.update(abView.getGraphics());
    }
  }

  
  /**
   * Read values from text fields to get filter values
   */
  int getValuesFromTF() {
    // Transform text strings into double and apply them to the temp filter
    sat6Filter.sat=Double.parseDouble(satTF.getText());
    // The local filter is filled first. A field that fails to parse throws here and leaves the
    // fields before it updated and the rest unchanged.
    sat6Filter.satTh=Double.parseDouble(satThTF.getText());
    sat6Filter.sat1=Double.parseDouble(sat1TF.getText());
    sat6Filter.sat2=Double.parseDouble(sat2TF.getText());
    sat6Filter.sat3=Double.parseDouble(sat3TF.getText());
    sat6Filter.sat4=Double.parseDouble(sat4TF.getText());
    sat6Filter.sat5=Double.parseDouble(sat5TF.getText());
    sat6Filter.sat6=Double.parseDouble(sat6TF.getText());
    sat6Filter.lum=Double.parseDouble(lumTF.getText());
    sat6Filter.col=Double.parseDouble(colTF.getText());

    // Copy the values to the view's filter, if any
    if (abView.sat6Filter==null) {
      // Returns -1 when the view has no filter yet, and 0 after both filters have been updated.
      return -1;
    }
    
    // Each value is parsed again instead of copied from the local filter; both parse the same
    // text, so the two filters end up equal.
    abView.sat6Filter.sat=Double.parseDouble(satTF.getText());
    abView.sat6Filter.satTh=Double.parseDouble(satThTF.getText());
    abView.sat6Filter.lum=Double.parseDouble(lumTF.getText());
    abView.sat6Filter.sat1=Double.parseDouble(sat1TF.getText());
    abView.sat6Filter.sat2=Double.parseDouble(sat2TF.getText());
    abView.sat6Filter.sat3=Double.parseDouble(sat3TF.getText());
    abView.sat6Filter.sat4=Double.parseDouble(sat4TF.getText());
    abView.sat6Filter.sat5=Double.parseDouble(sat5TF.getText());
    abView.sat6Filter.sat6=Double.parseDouble(sat6TF.getText());
    abView.sat6Filter.col=Double.parseDouble(colTF.getText());
    return 0;
  }

  
  /**
   * Overriding paint action. 
   */
  public void paint(Graphics g) { 
    super.paint(g);
    double a;
    
    // paint() re-reads every field, so each edit (the document listeners call repaint) also pushes
    // the values into the view's filter when it exists, even before Apply. The view itself is
    // rebuilt only by run() or restore().
    // A field being typed (empty, a lone minus) keeps the chart's last values
    try { getValuesFromTF(); } catch (NumberFormatException er) { }
    // All coordinates below are relative to mireP's current size, so the drawing scales with the
    // window.
    int width=mireP.getSize().width;
    int height=mireP.getSize().height;
    Graphics2D g2d=(Graphics2D)mireP.getGraphics();
    g2d.drawImage(mireHSB,0,0,width,height/2,null);

    // ABSat6Filter is used as the ImageFilter of a FilteredImageSource; the result is produced
    // asynchronously, and the MediaTracker blocks until it is complete so drawImage paints the
    // whole filtered wheel.
    Image filteredImage=this.createImage(new FilteredImageSource(mireHSB.getSource(),sat6Filter));
    try {
      MediaTracker mt=new MediaTracker(this);
      mt.addImage(filteredImage,0);
      mt.waitForID(0);
    }
    catch (Throwable er) {
      JOptionPane.showMessageDialog(this, "Une erreur s'est produite : " + er,"Erreur",JOptionPane.ERROR_MESSAGE);
      System.err.println("Error : " + er);
    }
    g2d.drawImage(filteredImage,0,height/2,width,height/2,null);
    g2d.setColor(Color.black);
    // A black disk of relative radius satTh is centred in the lower half. With width=300,
    // height=600 and satTh=0.2 it is drawn at (120,420) with size 60x60, centred on (150,450).
    g2d.fillOval((int)(width/2*(1-sat6Filter.satTh)),(int)(height/2+height/4*(1-sat6Filter.satTh)),(int)(width*sat6Filter.satTh),(int)(height/2*sat6Filter.satTh));

    // Black reference hexagon: vertices at 60-degree steps, half the radius of the upper wheel,
    // around (width/2, height/4). With width=300 and height=600, the a=0 vertex is (225,150) and
    // the next is (187,214). The last edge closes back to angle 0.
    a=0.0;
    g2d.drawLine((int)(width/2*(1+0.5*Math.cos(a))),(int)(height/4*(1+0.5*Math.sin(a))),(int)(width/2*(1+0.5*Math.cos(a+Math.PI/3))),(int)(height/4*(1+0.5*Math.sin(a+Math.PI/3))));
    a=Math.PI/3;
    g2d.drawLine((int)(width/2*(1+0.5*Math.cos(a))),(int)(height/4*(1+0.5*Math.sin(a))),(int)(width/2*(1+0.5*Math.cos(a+Math.PI/3))),(int)(height/4*(1+0.5*Math.sin(a+Math.PI/3))));
    a=2*Math.PI/3;
    g2d.drawLine((int)(width/2*(1+0.5*Math.cos(a))),(int)(height/4*(1+0.5*Math.sin(a))),(int)(width/2*(1+0.5*Math.cos(a+Math.PI/3))),(int)(height/4*(1+0.5*Math.sin(a+Math.PI/3))));
    a=3*Math.PI/3;
    g2d.drawLine((int)(width/2*(1+0.5*Math.cos(a))),(int)(height/4*(1+0.5*Math.sin(a))),(int)(width/2*(1+0.5*Math.cos(a+Math.PI/3))),(int)(height/4*(1+0.5*Math.sin(a+Math.PI/3))));
    a=4*Math.PI/3;
    g2d.drawLine((int)(width/2*(1+0.5*Math.cos(a))),(int)(height/4*(1+0.5*Math.sin(a))),(int)(width/2*(1+0.5*Math.cos(a+Math.PI/3))),(int)(height/4*(1+0.5*Math.sin(a+Math.PI/3))));
    a=5*Math.PI/3;
    g2d.drawLine((int)(width/2*(1+0.5*Math.cos(a))),(int)(height/4*(1+0.5*Math.sin(a))),(int)(width/2*(1+0.5*Math.cos(0))),(int)(height/4*(1+0.5*Math.sin(0))));
    g2d.setColor(Color.white);

    // White hexagon whose vertex for sector N lies at radius 0.5+0.2*satN, so sector 1 is at angle
    // 0 and sector 6 at 5π/3. Zero offsets make it coincide with the black one. With sat1=-0.6 the
    // radius is 0.38, and in the 300x600 example the first vertex moves to x=207.
    a=0.0;
    g2d.drawLine((int)(width/2*(1+(0.5+0.2*sat6Filter.sat1)*Math.cos(a))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat1)*Math.sin(a))),(int)(width/2*(1+(0.5+0.2*sat6Filter.sat2)*Math.cos(a+Math.PI/3))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat2)*Math.sin(a+Math.PI/3))));
    a=Math.PI/3;
    g2d.drawLine((int)(width/2*(1+(0.5+0.2*sat6Filter.sat2)*Math.cos(a))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat2)*Math.sin(a))),(int)(width/2*(1+(0.5+0.2*sat6Filter.sat3)*Math.cos(a+Math.PI/3))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat3)*Math.sin(a+Math.PI/3))));
    a=2*Math.PI/3;
    g2d.drawLine((int)(width/2*(1+(0.5+0.2*sat6Filter.sat3)*Math.cos(a))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat3)*Math.sin(a))),(int)(width/2*(1+(0.5+0.2*sat6Filter.sat4)*Math.cos(a+Math.PI/3))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat4)*Math.sin(a+Math.PI/3))));
    a=3*Math.PI/3;
    g2d.drawLine((int)(width/2*(1+(0.5+0.2*sat6Filter.sat4)*Math.cos(a))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat4)*Math.sin(a))),(int)(width/2*(1+(0.5+0.2*sat6Filter.sat5)*Math.cos(a+Math.PI/3))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat5)*Math.sin(a+Math.PI/3))));
    a=4*Math.PI/3;
    g2d.drawLine((int)(width/2*(1+(0.5+0.2*sat6Filter.sat5)*Math.cos(a))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat5)*Math.sin(a))),(int)(width/2*(1+(0.5+0.2*sat6Filter.sat6)*Math.cos(a+Math.PI/3))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat6)*Math.sin(a+Math.PI/3))));
    a=5*Math.PI/3;
    g2d.drawLine((int)(width/2*(1+(0.5+0.2*sat6Filter.sat6)*Math.cos(a))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat6)*Math.sin(a))),(int)(width/2*(1+(0.5+0.2*sat6Filter.sat1)*Math.cos(0))),(int)(height/4*(1+(0.5+0.2*sat6Filter.sat1)*Math.sin(0))));
    // Releases the Graphics obtained from mireP.getGraphics in this call.
    g2d.dispose();
  }

  public void keyTyped(KeyEvent ke) {
  }

  public void keyPressed(KeyEvent ke) {
    if (ke.isControlDown()) {
      switch (ke.getKeyCode()) {
        default:
        break;
      }
    }
    else {
      // Enter without Control clicks Apply, so it takes the same path as the button, including its
      // error dialog.
      switch (ke.getKeyCode()) {
        case KeyEvent.VK_ENTER:
          apply.doClick();
        break;
        default:
        break;
      }
    }
    switch(ke.getKeyChar()) {
      default:
      break;
    }
    return;
  }

  public void keyReleased(KeyEvent ke) {
  }
}
