/*
 * Builds 256-entry colour lookup curves for a left and a right image from a window of tone
 * controls, and installs them on the shared view. Any edit in a value field triggers a repaint.
 * paint re-reads every field through getValuesFromTF and redraws the six curves in the central
 * panel as a live preview. Enter or the apply button turns the curves into LookupOp objects on
 * abView and raises a flag. A background thread started by the constructor polls that flag and
 * rebuilds the view image once no new apply has come for about 200 ms.
 */
import com.sun.jimi.core.Jimi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.ByteLookupTable;
import java.awt.image.ImageObserver;
import java.awt.image.LookupOp;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Window holding the tone controls; it is its own listener for buttons, field documents and keys,
 * and its run method is the body of the polling thread.
 */
public class ABStd extends JFrame implements ABApplier, ActionListener,
      DocumentListener, KeyListener, Runnable {

  AnaBuilderMain abM;
  ABView abView;
  ABTfValPanel lumTF, contTF, gammaTF, gammaRTF, gammaGTF, gammaBTF, whiteRTF,
        whiteGTF, whiteBTF, lissTF, lrCorrectionTF;
  ABTfValPanel thHRTF, thHGTF, thHBTF, thLRTF, thLGTF, thLBTF;
  JButton lrCorrectionB, apply, restore, reset, help;
  JLabel lumL, contL, gammaL, gammaRL, gammaGL, gammaBL, whiteTitleL, whiteTitle2L, whiteRL, whiteGL, whiteBL;
  JLabel lissTitleL, lissTitle2L, lissL, lrCorrectionL, thHTitleL, thHTitle2L, thHRL, thHGL, thHBL, thLTitleL, thLTitle2L, thLRL, thLGL, thLBL;

  /**
   * Factor applied to the input level of the right-image curves only; it is parsed from
   * lrCorrectionTF or computed by autoLRCorrection.
   */
  double lrCorrection;
  /**
   * Copies of the curves last handed to the view's LookupOp objects, one row each for red, green
   * and blue.
   */
  byte[][] leftStdT, rightStdT;
  /**
   * Working curves rewritten on every getValuesFromTF call; entries are bytes, so levels 128 to
   * 255 are stored as negative values and must be masked with 0xff when read as numbers.
   */
  byte[] redL, greenL, blueL, redR, greenR, blueR;

  JPanel drawP;

  /**
   * Set by apply and cleared by the polling thread's tick before it rebuilds the image, both on
   * the event thread.
   */
  volatile boolean needApply = false;
  /**
   * Ticks of 50 ms since the last apply; apply resets it to 0 so quick repeated applies keep
   * postponing the rebuild.
   */
  volatile int countBefApply = 0;

  /**
   * Builds the controls, fills the working curves once, translates the labels and starts the
   * polling thread; abM.abView must already exist, because every later call goes through it.
   */
  ABStd(AnaBuilderMain inAbM) {
    super();

    abM = inAbM;
    abView = abM.abView;

    // Both icons are read at size 16; the arrow image is passed to every value panel.
    setIconImage(Jimi.getImage("ABImages/stdIco.jpg", 16));
    Image arrowIcon = Jimi.getImage("ABImages/UpDownArrow.png", 16);

    redL = new byte[256];
    greenL = new byte[256];
    blueL = new byte[256];

    redR = new byte[256];
    greenR = new byte[256];
    blueR = new byte[256];

    // Curve preview fills the centre, controls sit above and the apply/restore buttons below.
    JPanel contentPane = (JPanel)getContentPane();
    contentPane.removeAll();
    contentPane.setLayout(new BorderLayout());
    JPanel buttP = new JPanel();
    JPanel applyP = new JPanel();
    drawP = new JPanel();
    contentPane.add(buttP, BorderLayout.NORTH);
    contentPane.add(applyP, BorderLayout.SOUTH);
    contentPane.add(drawP, BorderLayout.CENTER);

    // ---- BEGIN CREATING GUI ----
    buttP.setLayout(new GridLayout(0, 4));
    buttP.add(reset = new JButton("RAZ"));
    reset.addActionListener(this);
    buttP.add(help = new JButton("Aide"));
    help.addActionListener(this);
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(lumL = new JLabel("Luminosité"));
    buttP.add(lumTF = new ABTfValPanel(this, "0.0", -255.0, 255.0, 1.0, 1, arrowIcon));
    // Each document listener only triggers a repaint, which previews the curves without touching
    // the image.
    lumTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(lrCorrectionL = new JLabel("Correction G/D"));
    buttP.add(lrCorrectionTF =
          new ABTfValPanel(this, "1.0", -255.0, 255.0, 0.01, 1000, arrowIcon));
    lrCorrectionTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(lrCorrectionB = new JButton("Auto"));
    lrCorrectionB.addActionListener(this);
    buttP.add(contL = new JLabel("Contraste"));
    buttP.add(contTF = new ABTfValPanel(this, "1.0", 0.0, 255.0, 0.01, 1000, arrowIcon));
    contTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(gammaL = new JLabel("Gamma"));
    buttP.add(gammaTF =
          new ABTfValPanel(this, "1.0", -255.0, 255.0, 0.01, 1000, arrowIcon));
    gammaTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(gammaRL = new JLabel("+Rouge"));
    buttP.add(gammaRTF =
          new ABTfValPanel(this, "0.0", -255.0, 255.0, 0.01, 1000, arrowIcon));
    gammaRTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(gammaGL = new JLabel("+Vert"));
    buttP.add(gammaGTF =
          new ABTfValPanel(this, "0.0", -255.0, 255.0, 0.01, 1000, arrowIcon));
    gammaGTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(gammaBL = new JLabel("+Bleu"));
    buttP.add(gammaBTF =
          new ABTfValPanel(this, "0.0", -255.0, 255.0, 0.01, 1000, arrowIcon));
    gammaBTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(whiteTitleL = new JLabel("Balance des"));
    buttP.add(whiteTitle2L = new JLabel("blancs"));
    buttP.add(whiteRL = new JLabel("Rouge"));
    buttP.add(whiteRTF =
          new ABTfValPanel(this, "255.0", 0.0, 512.0, 1.0, 1, arrowIcon));
    whiteRTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(whiteGL = new JLabel("Vert"));
    buttP.add(whiteGTF =
          new ABTfValPanel(this, "255.0", 0.0, 512.0, 1.0, 1, arrowIcon));
    whiteGTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(whiteBL = new JLabel("Bleu"));
    buttP.add(whiteBTF =
          new ABTfValPanel(this, "255.0", 0.0, 512.0, 1.0, 1, arrowIcon));
    whiteBTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(thHTitleL = new JLabel("Seuillage"));
    buttP.add(thHTitle2L = new JLabel("haut"));
    buttP.add(thHRL = new JLabel("Rouge"));
    buttP.add(thHRTF =
          new ABTfValPanel(this, "255.0", 0.0, 255.0, 1.0, 1, arrowIcon));
    thHRTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(thHGL = new JLabel("Vert"));
    buttP.add(thHGTF =
          new ABTfValPanel(this, "255.0", 0.0, 255.0, 1.0, 1, arrowIcon));
    thHGTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(thHBL = new JLabel("Bleu"));
    buttP.add(
          thHBTF = new ABTfValPanel(this, "255.0", 0.0, 255.0, 1.0, 1, arrowIcon));
    thHBTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(thLTitleL = new JLabel("Seuillage"));
    buttP.add(thLTitle2L = new JLabel("bas"));
    buttP.add(thLRL = new JLabel("Rouge"));
    buttP
          .add(thLRTF = new ABTfValPanel(this, "0.0", 0.0, 255.0, 1.0, 1, arrowIcon));
    thLRTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(thLGL = new JLabel("Vert"));
    buttP
          .add(thLGTF = new ABTfValPanel(this, "0.0", 0.0, 255.0, 1.0, 1, arrowIcon));
    thLGTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(thLBL = new JLabel("Bleu"));
    buttP
          .add(thLBTF = new ABTfValPanel(this, "0.0", 0.0, 255.0, 1.0, 1, arrowIcon));
    thLBTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(lissTitleL = new JLabel("Lisser le"));
    buttP.add(lissTitle2L = new JLabel("filtre"));
    buttP.add(lissL = new JLabel("Largeur"));
    buttP.add(lissTF = new ABTfValPanel(this, "0.0", 0.0, 255.0, 1.0, 1, arrowIcon));
    lissTF.myTF.getDocument().addDocumentListener(this);
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));
    buttP.add(new JLabel(""));

    applyP.setLayout(new GridLayout(0, 1));
    applyP.add(apply = new JButton("Appliquer"));
    apply.addActionListener(this);
    applyP.add(restore = new JButton("Restaurer"));
    restore.addActionListener(this);

    // Listen to own keyboard events
    lumTF.addKeyListener(this);
    contTF.addKeyListener(this);
    gammaTF.addKeyListener(this);
    gammaRTF.addKeyListener(this);
    gammaGTF.addKeyListener(this);
    gammaBTF.addKeyListener(this);
    whiteRTF.addKeyListener(this);
    whiteGTF.addKeyListener(this);
    whiteBTF.addKeyListener(this);
    lissTF.addKeyListener(this);
    lrCorrectionTF.addKeyListener(this);
    this.addKeyListener(this);

    // Height is 80% of the screen height, for example 864 pixels on a 1080-pixel screen.
    this.pack();
    this.setSize(300, (int)(0.8 * abM.ab.screenSize.height));
    // Fills redL to blueR before the first paint, so the preview never draws empty arrays.
    getValuesFromTF();

    // Replaces the French default texts set above with entries from the language table, keyed by
    // section "Std" and the field name.
    setLanguage(abM.language);
    (new Thread(this)).start();
  }

  void setLanguage(String inLanguage) {
    reset.setText(abM.abLanguager.getEntry("Std", "reset", inLanguage));
    help.setText(abM.abLanguager.getEntry("Std", "help", inLanguage));
    lumL.setText(abM.abLanguager.getEntry("Std", "l1", inLanguage));
    contL.setText(abM.abLanguager.getEntry("Std", "l2", inLanguage));
    gammaL.setText(abM.abLanguager.getEntry("Std", "l3", inLanguage));
    gammaRL.setText(abM.abLanguager.getEntry("Std", "l4", inLanguage));
    gammaGL.setText(abM.abLanguager.getEntry("Std", "l5", inLanguage));
    gammaBL.setText(abM.abLanguager.getEntry("Std", "l6", inLanguage));
    whiteTitleL.setText(abM.abLanguager.getEntry("Std", "l7", inLanguage));
    whiteTitle2L.setText(abM.abLanguager.getEntry("Std", "l8", inLanguage));
    whiteRL.setText(abM.abLanguager.getEntry("Std", "l9", inLanguage));
    whiteGL.setText(abM.abLanguager.getEntry("Std", "l10", inLanguage));
    whiteBL.setText(abM.abLanguager.getEntry("Std", "l11", inLanguage));
    lrCorrectionL.setText(abM.abLanguager.getEntry("Std", "l15", inLanguage));
    thHTitleL.setText(abM.abLanguager.getEntry("Std", "l16", inLanguage));
    thHTitle2L.setText(abM.abLanguager.getEntry("Std", "l17", inLanguage));
    thHRL.setText(abM.abLanguager.getEntry("Std", "l18", inLanguage));
    thHGL.setText(abM.abLanguager.getEntry("Std", "l19", inLanguage));
    thHBL.setText(abM.abLanguager.getEntry("Std", "l20", inLanguage));
    thLTitleL.setText(abM.abLanguager.getEntry("Std", "l21", inLanguage));
    thLTitle2L.setText(abM.abLanguager.getEntry("Std", "l22", inLanguage));
    thLRL.setText(abM.abLanguager.getEntry("Std", "l23", inLanguage));
    thLGL.setText(abM.abLanguager.getEntry("Std", "l24", inLanguage));
    thLBL.setText(abM.abLanguager.getEntry("Std", "l25", inLanguage));
    lissTitleL.setText(abM.abLanguager.getEntry("Std", "l12", inLanguage));
    lissTitle2L.setText(abM.abLanguager.getEntry("Std", "l13", inLanguage));
    lissL.setText(abM.abLanguager.getEntry("Std", "l14", inLanguage));
    apply.setText(abM.abLanguager.getEntry("Std", "apply", inLanguage));
    restore.setText(abM.abLanguager.getEntry("Std", "restore", inLanguage));
  }

  /**
   * Puts every control back to its default text; the image keeps its current filters until apply
   * is used again. Always returns 0.
   */
  int resetValues() {
    lrCorrectionTF.setText("1.0");
    lumTF.setText("0.0");
    contTF.setText("1.0");
    gammaTF.setText("1.0");
    gammaRTF.setText("0.0");
    gammaGTF.setText("0.0");
    gammaBTF.setText("0.0");
    whiteRTF.setText("255");
    whiteGTF.setText("255");
    whiteBTF.setText("255");
    lissTF.setText("0");
    thHRTF.setText("255");
    thHGTF.setText("255");
    thHBTF.setText("255");
    thLRTF.setText("0");
    thLGTF.setText("0");
    thLBTF.setText("0");
    return (0);
  }

  /**
   * All three document callbacks only repaint; the actual parsing and curve building happen in
   * paint.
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
   * Polling loop: every 50 ms it counts a tick, and once needApply is set and more than three
   * ticks have passed since the last apply, it rebuilds the view image with the new operators. Any
   * Throwable ends the loop and the thread without a message.
   */
  public void run() {
    needApply = false;
    try {
      while (true) {
        Thread.sleep(50);
        EventQueue.invokeAndWait(() -> {
          countBefApply++;
          // Rebuild the image only once the values have settled for a while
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
   * Recomputes the curves from the current fields and installs them as the view's left and right
   * operators. The rebuild itself is left to the polling thread.
   */
  public void apply () {
    getValuesFromTF();
    // Fresh arrays are used so the installed tables stay independent of redL to blueR, which paint
    // rewrites on every repaint.
    byte[] tmpR0, tmpG0, tmpB0;
    tmpR0 = new byte[256];
    tmpG0 = new byte[256];
    tmpB0 = new byte[256];
    for (int z = 0; z < 256; z++) {
      tmpR0[z] = redL[z];
      tmpG0[z] = greenL[z];
      tmpB0[z] = blueL[z];
    }
    leftStdT = new byte[][] { tmpR0, tmpG0, tmpB0 };
    abView.leftStdBIOp =
          new LookupOp(new ByteLookupTable(0, leftStdT), null);
    tmpR0 = new byte[256];
    tmpG0 = new byte[256];
    tmpB0 = new byte[256];
    for (int z = 0; z < 256; z++) {
      tmpR0[z] = redR[z];
      tmpG0[z] = greenR[z];
      tmpB0[z] = blueR[z];
    }
    rightStdT = new byte[][] { tmpR0, tmpG0, tmpB0 };
    abView.rightStdBIOp =
          new LookupOp(new ByteLookupTable(0, rightStdT), null);
    // Resetting the counter before raising the flag keeps the polling thread waiting at least four
    // more ticks.
    countBefApply = 0;
    needApply = true;
  }

  /**
   * Removes both operators and rebuilds at once, so the image returns to its unfiltered look; the
   * curves and fields are left as they are.
   */
  void restore() {
    abView.leftStdBIOp = null;
    abView.rightStdBIOp = null;
    abView.zeroImageTmp();
    abView.buildFinalBI();
    abView.repaint();
  }

  /**
   * Dispatches on the button that fired. Any Throwable, such as a number that cannot be parsed, is
   * shown in a dialog and logged. The view is then rebuilt and painted at once.
   */
  public void actionPerformed(ActionEvent ev) {
    try {
      if (ev.getSource().equals(lrCorrectionB)) {
        autoLRCorrection();
      } else if (ev.getSource().equals(apply)) {
        apply();
      } else if (ev.getSource().equals(restore)) {
        restore();
      } else if (ev.getSource().equals(reset)) {
        resetValues();
      } else if (ev.getSource().equals(help)) {
        // The help page path is jarPath/Doc/AnaBuilder plus the language code plus ".html", opened
        // at the #FiltresCouleurs anchor.
        abM.showHelp(abM.ab.jarPath+File.separator+"Doc"+File.separator+
              "AnaBuilder"+abM.language+".html"+"#FiltresCouleurs");
      }
    } catch (Throwable t) {
      JOptionPane.showMessageDialog(this, "Une erreur s'est produite : " + t,
            "Erreur",
            JOptionPane.ERROR_MESSAGE);
      System.err.println("Error : "+t);
      abView.zeroImageTmp();
      abView.buildFinalBI();
      abView.update(abView.getGraphics());
    }
  }

  /**
   * Parses every field and fills the six working curves; the result code is always 0. An empty
   * field reads as 0.0, including contrast and white balance. Each level z goes through contrast
   * around 127, luminosity shift, white-balance division, gamma, scaling to 255 and threshold
   * clamping, in that order. Right curves use z * lrCorrection as the input level.
   */
  int getValuesFromTF() {
    String tmpS;

    tmpS = lumTF.getText();
    double lum = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = contTF.getText();
    double cont = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = gammaTF.getText();
    double gamma = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = gammaRTF.getText();
    double gammaR = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = gammaGTF.getText();
    double gammaG = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = gammaBTF.getText();
    double gammaB = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = whiteRTF.getText();
    double whiteR = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = whiteGTF.getText();
    double whiteG = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = whiteBTF.getText();
    double whiteB = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = thHRTF.getText();
    double thHR = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = thHGTF.getText();
    double thHG = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = thHBTF.getText();
    double thHB = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = thLRTF.getText();
    double thLR = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = thLGTF.getText();
    double thLG = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = thLBTF.getText();
    double thLB = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = lissTF.getText();
    // The smoothing half-width is truncated to an int, so 2.7 gives 2.
    int liss = (int)Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    tmpS = lrCorrectionTF.getText();
    lrCorrection = Double.parseDouble(tmpS.equals("")
          ?"0.0"
          :tmpS);

    // The global gamma is added to each channel offset; with defaults 1.0 and 0.0 every channel
    // gets 1.0. The floor of 0.001 keeps 1/gamma finite and positive.
    gammaR += gamma;
    gammaG += gamma;
    gammaB += gamma;
    if (gammaR <= 0.001)
      gammaR = 0.001;
    if (gammaG <= 0.001)
      gammaG = 0.001;
    if (gammaB <= 0.001)
      gammaB = 0.001;

    double minR, maxR, minG, maxG, minB, maxB;
    double rV, gV, bV, parcSum;

    double[] redLTmp = new double[256];
    double[] greenLTmp = new double[256];
    double[] blueLTmp = new double[256];
    double[] redRTmp = new double[256];
    double[] greenRTmp = new double[256];
    double[] blueRTmp = new double[256];

    // -1 marks a minimum or maximum not yet set. Left and right curves of a channel share one
    // range, which the smoothing step later restores.
    minR = maxR = minG = maxG = minB = maxB = -1;
    for (int z = 0; z < 256; z++) {
      // Example with defaults and z = 200: (200-127)*1+127+0 = 200, 200/255 = 0.784, gamma 1
      // leaves it, times 255 gives 200 again, and the thresholds 0 and 255 keep it.
      rV = (z - 127) * cont + 127 + lum;
      rV /= whiteR;
      // Ratios at or below 0 map to 0 and at or above 1 map to 1 before the power. So a white
      // value of 200 makes every input level from 200 upward saturate to 255.
      rV = rV <= 0 ?0 :rV >= 1 ?1 :Math.pow(rV, 1 / gammaR);
      rV *= 255;
      // Values below the low threshold are raised to it and values above the high threshold are
      // lowered to it, flattening both ends of the curve.
      rV = rV <= thLR ?thLR :rV >= thHR ?thHR :rV;
      redLTmp[z] = rV;
      if (minR < 0 || minR > redLTmp[z])
        minR = redLTmp[z];
      if (maxR < 0 || maxR < redLTmp[z])
        maxR = redLTmp[z];

      // With lrCorrection 1.1 and z = 200, the input becomes 220, so the right curve reads 220
      // where the left reads 200.
      rV = (z * lrCorrection - 127) * cont + 127 + lum;
      rV /= whiteR;
      rV = rV <= 0 ?0 :rV >= 1 ?1 :Math.pow(rV, 1 / gammaR);
      rV *= 255;
      rV = rV <= thLR ?thLR :rV >= thHR ?thHR :rV;
      redRTmp[z] = rV;
      if (minR < 0 || minR > redRTmp[z])
        minR = redRTmp[z];
      if (maxR < 0 || maxR < redRTmp[z])
        maxR = redRTmp[z];

      gV = (z - 127) * cont + 127 + lum;
      gV /= whiteG;
      gV = gV <= 0 ?0 :gV >= 1 ?1 :Math.pow(gV, 1 / gammaG);
      gV *= 255;
      gV = gV <= thLG ?thLG :gV >= thHG ?thHG :gV;
      greenLTmp[z] = gV;
      if (minG < 0 || minG > greenLTmp[z])
        minG = greenLTmp[z];
      if (maxG < 0 || maxG < greenLTmp[z])
        maxG = greenLTmp[z];

      gV = (z * lrCorrection - 127) * cont + 127 + lum;
      gV /= whiteG;
      gV = gV <= 0 ?0 :gV >= 1 ?1 :Math.pow(gV, 1 / gammaG);
      gV *= 255;
      gV = gV <= thLG ?thLG :gV >= thHG ?thHG :gV;
      greenRTmp[z] = gV;
      if (minG < 0 || minG > greenRTmp[z])
        minG = greenRTmp[z];
      if (maxG < 0 || maxG < greenRTmp[z])
        maxG = greenRTmp[z];

      bV = (z - 127) * cont + 127 + lum;
      bV /= whiteB;
      bV = bV <= 0 ?0 :bV >= 1 ?1 :Math.pow(bV, 1 / gammaB);
      bV *= 255;
      bV = bV <= thLB ?thLB :bV >= thHB ?thHB :bV;
      blueLTmp[z] = bV;
      if (minB < 0 || minB > blueLTmp[z])
        minB = blueLTmp[z];
      if (maxB < 0 || maxB < blueLTmp[z])
        maxB = blueLTmp[z];

      bV = (z * lrCorrection - 127) * cont + 127 + lum;
      bV /= whiteB;
      bV = bV <= 0 ?0 :bV >= 1 ?1 :Math.pow(bV, 1 / gammaB);
      bV *= 255;
      bV = bV <= thLB ?thLB :bV >= thHB ?thHB :bV;
      blueRTmp[z] = bV;
      if (minB < 0 || minB > blueRTmp[z])
        minB = blueRTmp[z];
      if (maxB < 0 || maxB < blueRTmp[z])
        maxB = blueRTmp[z];
    }
    // Averages a window of 2*liss+1 entries, with indices clamped to 0..255. With liss = 2 at z =
    // 0, entry 0 is counted three times. Each curve is smoothed in place while the loop advances.
    // So later positions average some entries already smoothed at earlier positions.
    if (liss > 0) {
      // Smooth the curves with a moving average, then rescale them to
      // their original range
      double maxNewR, minNewR, maxNewG, minNewG, maxNewB, minNewB;
      maxNewR = minNewR = maxNewG = minNewG = maxNewB = minNewB = -1;
      for (int z = 0; z < 256; z++) {
        parcSum = 0;
        for (int zz = -liss; zz <= liss; zz++) {
          parcSum += redLTmp[(zz + z <= 0) ?0 :(zz + z >= 255) ?255 :zz + z];
        }
        parcSum /= (1 + (2 * liss));
        rV = (parcSum <= 0) ?0 :(parcSum >= 255) ?255 :parcSum;
        redLTmp[z] = rV;
        if (minNewR < 0 || minNewR > redLTmp[z])
          minNewR = redLTmp[z];
        if (maxNewR < 0 || maxNewR < redLTmp[z])
          maxNewR = redLTmp[z];

        parcSum = 0;
        for (int zz = -liss; zz <= liss; zz++) {
          parcSum += redRTmp[(zz + z <= 0) ?0 :(zz + z >= 255) ?255 :zz + z];
        }
        parcSum /= (1 + (2 * liss));
        rV = (parcSum <= 0) ?0 :(parcSum >= 255) ?255 :parcSum;
        redRTmp[z] = rV;
        if (minNewR < 0 || minNewR > redRTmp[z])
          minNewR = redRTmp[z];
        if (maxNewR < 0 || maxNewR < redRTmp[z])
          maxNewR = redRTmp[z];

        parcSum = 0;
        for (int zz = -liss; zz <= liss; zz++) {
          parcSum += greenLTmp[(zz + z <= 0) ?0 :(zz + z >= 255) ?255 :zz + z];
        }
        parcSum /= (1 + (2 * liss));
        gV = (parcSum <= 0) ?0 :(parcSum >= 255) ?255 :parcSum;
        greenLTmp[z] = gV;
        if (minNewG < 0 || minNewG > greenLTmp[z])
          minNewG = greenLTmp[z];
        if (maxNewG < 0 || maxNewG < greenLTmp[z])
          maxNewG = greenLTmp[z];

        parcSum = 0;
        for (int zz = -liss; zz <= liss; zz++) {
          parcSum += greenRTmp[(zz + z <= 0) ?0 :(zz + z >= 255) ?255 :zz + z];
        }
        parcSum /= (1 + (2 * liss));
        gV = (parcSum <= 0) ?0 :(parcSum >= 255) ?255 :parcSum;
        greenRTmp[z] = gV;
        if (minNewG < 0 || minNewG > greenRTmp[z])
          minNewG = greenRTmp[z];
        if (maxNewG < 0 || maxNewG < greenRTmp[z])
          maxNewG = greenRTmp[z];

        parcSum = 0;
        for (int zz = -liss; zz <= liss; zz++) {
          parcSum += blueLTmp[(zz + z <= 0) ?0 :(zz + z >= 255) ?255 :zz + z];
        }
        parcSum /= (1 + (2 * liss));
        bV = (parcSum <= 0) ?0 :(parcSum >= 255) ?255 :parcSum;
        blueLTmp[z] = bV;
        if (minNewB < 0 || minNewB > blueLTmp[z])
          minNewB = blueLTmp[z];
        if (maxNewB < 0 || maxNewB < blueLTmp[z])
          maxNewB = blueLTmp[z];

        parcSum = 0;
        for (int zz = -liss; zz <= liss; zz++) {
          parcSum += blueRTmp[(zz + z <= 0) ?0 :(zz + z >= 255) ?255 :zz + z];
        }
        parcSum /= (1 + (2 * liss));
        bV = (parcSum <= 0) ?0 :(parcSum >= 255) ?255 :parcSum;
        blueRTmp[z] = bV;
        if (minNewB < 0 || minNewB > blueRTmp[z])
          minNewB = blueRTmp[z];
        if (maxNewB < 0 || maxNewB < blueRTmp[z])
          maxNewB = blueRTmp[z];
      }
      // Linear rescale from the smoothed range [minNew, maxNew] back to the pre-smoothing [min,
      // max] of the same channel. Example: with old range 0..255 and new range 10..245, a value of
      // 10 becomes 0 and 245 becomes 255.
      for (int z = 0; z < 256; z++) {
        redLTmp[z] = minR + (maxR - minR)
              * (redLTmp[z] - minNewR) / (maxNewR - minNewR);
        greenLTmp[z] = minG + (maxG - minG)
              * (greenLTmp[z] - minNewG) / (maxNewG - minNewG);
        blueLTmp[z] = minB + (maxB - minB)
              * (blueLTmp[z] - minNewB) / (maxNewB - minNewB);

        redRTmp[z] = minR + (maxR - minR)
              * (redRTmp[z] - minNewR) / (maxNewR - minNewR);
        greenRTmp[z] = minG + (maxG - minG)
              * (greenRTmp[z] - minNewG) / (maxNewG - minNewG);
        blueRTmp[z] = minB + (maxB - minB)
              * (blueRTmp[z] - minNewB) / (maxNewB - minNewB);
      }
    }

    // Clamps to 0..255 and truncates toward zero before narrowing to byte. 200.9 becomes 200,
    // stored as the byte -56.
    for (int z = 0; z < 256; z++) {
      redL[z] = (byte)(int)(redLTmp[z] < 0 ?0 :redLTmp[z] > 255 ?255 :redLTmp[z]);
      greenL[z] =
            (byte)(int)(greenLTmp[z] < 0 ?0 :greenLTmp[z] > 255 ?255 :greenLTmp[z]);
      blueL[z] = (byte)(int)(blueLTmp[z] < 0 ?0 :blueLTmp[z] > 255 ?255 :blueLTmp[z]);
      redR[z] = (byte)(int)(redRTmp[z] < 0 ?0 :redRTmp[z] > 255 ?255 :redRTmp[z]);
      greenR[z] =
            (byte)(int)(greenRTmp[z] < 0 ?0 :greenRTmp[z] > 255 ?255 :greenRTmp[z]);
      blueR[z] = (byte)(int)(blueRTmp[z] < 0 ?0 :blueRTmp[z] > 255 ?255 :blueRTmp[z]);
    }

    return (0);
  }

  /**
   * Paints the frame, then recomputes the curves and draws them straight onto drawP's graphics.
   * This is why every field edit, which only calls repaint, refreshes the preview.
   */
  public void paint(Graphics inG) {
    super.paint(inG);
    // A field being typed (a lone minus) keeps the curves' last values
    try {
      getValuesFromTF();
    } catch (NumberFormatException e) {
    }

    int x0 = 0;
    int width = drawP.getSize().width;
    int height = drawP.getSize().height;

    // Graphics obtained from drawP are drawn over after super.paint has painted the children, so
    // the curves land on top of the empty panel.
    Graphics2D dg2d = (Graphics2D)drawP.getGraphics();
    dg2d.setColor(Color.black);
    dg2d.fillRect(x0, 0, width, height);

    dg2d.setColor(Color.red);
    // x maps level 0..255 across the panel width. y is inverted, so level 0 sits at the bottom
    // edge and 255 at the top. Each segment joins entry x to entry x+1, and left and right curves
    // share a colour.
    for (int x = 0; x < 254; x++) {
      dg2d.drawLine(x0 + (int)((double)x * width / 255),
            (int)((double)(255 - (redL[x] & 0xff)) * height / 255),
            x0 + (int)((double)(x + 1) * width / 255),
            (int)((double)(255 - (redL[x + 1] & 0xff)) * height / 255));
      dg2d.drawLine(x0 + (int)((double)x * width / 255),
            (int)((double)(255 - (redR[x] & 0xff)) * height / 255),
            x0 + (int)((double)(x + 1) * width / 255),
            (int)((double)(255 - (redR[x + 1] & 0xff)) * height / 255));
    }

    dg2d.setColor(Color.green);
    for (int x = 0; x < 254; x++) {
      dg2d.drawLine(x0 + (int)((double)x * width / 255),
            (int)((double)(255 - (greenL[x] & 0xff)) * height / 255),
            x0 + (int)((double)(x + 1) * width / 255),
            (int)((double)(255 - (greenL[x + 1] & 0xff)) * height / 255));
      dg2d.drawLine(x0 + (int)((double)x * width / 255),
            (int)((double)(255 - (greenR[x] & 0xff)) * height / 255),
            x0 + (int)((double)(x + 1) * width / 255),
            (int)((double)(255 - (greenR[x + 1] & 0xff)) * height / 255));
    }

    dg2d.setColor(Color.blue);
    for (int x = 0; x < 254; x++) {
      dg2d.drawLine(x0 + (int)((double)x * width / 255),
            (int)((double)(255 - (blueL[x] & 0xff)) * height / 255),
            x0 + (int)((double)(x + 1) * width / 255),
            (int)((double)(255 - (blueL[x + 1] & 0xff)) * height / 255));
      dg2d.drawLine(x0 + (int)((double)x * width / 255),
            (int)((double)(255 - (blueR[x] & 0xff)) * height / 255),
            x0 + (int)((double)(x + 1) * width / 255),
            (int)((double)(255 - (blueR[x + 1] & 0xff)) * height / 255));
    }
    dg2d.dispose();
  }

  /**
   * Sets lrCorrection to the ratio of summed weighted brightness of the left crop to the right
   * crop, taken from images built without filters. A ratio of 1.2 means the right levels will be
   * multiplied by 1.2 in the curves.
   */
  void autoLRCorrection() {
    // Only the crop rectangle is compared; its position and size are truncated to whole pixels.
    int w = (int)abView.cropRect.width;
    int h = (int)abView.cropRect.height;
    int[] rgbA1;
    int[] rgbA2;
    rgbA1 = new int[w * h];
    rgbA2 = new int[w * h];
    // Build the images without filter for the comparison
    int flagNoFilter = abView.flagNoFilter;
    abView.zeroImageTmp();
    abView.flagNoFilter = 1;
    abView.buildFinalBI();

    // Both grabbers read the same rectangle from the fitted left and right images into packed ARGB
    // ints, row by row with a scan width of w.
    PixelGrabber pg1 = new PixelGrabber(abView.leftFitBI,
          (int)abView.cropRect.x, (int)abView.cropRect.y, w, h, rgbA1,
          0, w);
    PixelGrabber pg2 = new PixelGrabber(abView.rightFitBI,
          (int)abView.cropRect.x, (int)abView.cropRect.y, w, h, rgbA2,
          0, w);
    try {
      pg1.grabPixels();
      pg2.grabPixels();
    } catch (InterruptedException t) {
      System.err.println("interrupted waiting for pixels!");
      abView.flagNoFilter = flagNoFilter;
      return;
    }
    // An aborted grab leaves the arrays incomplete, so the factor is not computed.
    if (((pg1.getStatus() & ImageObserver.ABORT) != 0) ||
          ((pg2.getStatus() & ImageObserver.ABORT) != 0)) {
      System.err.println("image fetch aborted or errored");
      abView.flagNoFilter = flagNoFilter;
      return;
    }

    int rgbVal;
    double sumL = 0;
    double sumR = 0;
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        // Red counts twice: a pixel (100, 50, 20) adds 2*100+50+20 = 270 to the sum.
        rgbVal = 2 * ((rgbA1[x + w * y] >> 16) & 0xff) +
              ((rgbA1[x + w * y] >> 8) & 0xff) +
              (rgbA1[x + w * y] & 0xff);
        sumL += rgbVal; // weighted values
        rgbVal = 2 * ((rgbA2[x + w * y] >> 16) & 0xff) +
              ((rgbA2[x + w * y] >> 8) & 0xff) +
              (rgbA2[x + w * y] & 0xff);
        sumR += rgbVal; // weighted values
      }
    lrCorrection = sumL / sumR;

    // Three fixed decimals with '.' as the separator whatever the locale, so Double.parseDouble in
    // getValuesFromTF can read the text back; 1.2 is written as "1.200".
    DecimalFormat myF2 = new DecimalFormat();
    myF2.setMaximumFractionDigits(3);
    myF2.setMinimumFractionDigits(3);
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    dfs.setDecimalSeparator('.');
    myF2.setDecimalFormatSymbols(dfs);
    lrCorrectionTF.setText("" + myF2.format(lrCorrection));
    // Restore the previous filter state
    abView.zeroImageTmp();
    abView.flagNoFilter = flagNoFilter;
    abView.buildFinalBI();
    abView.repaint();
  }

  public void keyTyped(KeyEvent inE) {
  }

  /**
   * Only Enter without Control does anything: it applies the current fields exactly like the apply
   * button. The other switches match no key and fall to their empty default.
   */
  public void keyPressed(KeyEvent inE) {
    if (inE.isControlDown()) {
      switch (inE.getKeyCode()) {

        default:
          break;
      }
    } else {
      switch (inE.getKeyCode()) {
        case KeyEvent.VK_ENTER:
          apply.doClick();
          break;

        default:
          break;
      }
    }
    switch (inE.getKeyChar()) {

      default:
        break;
    }
  }

  public void keyReleased(KeyEvent inE) {
  }
}
