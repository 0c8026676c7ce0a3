/*
 * A window for designing a piece of styled text. Controls set the font family, size, style, fill
 * and stroke colours, stroke width, angle and opacity. Each change re-reads all of them in
 * updateFont, pushes them into the ABFontPanel preview and repaints it. Combo boxes, text fields
 * and the two colour buttons reach updateFont through the three listener interfaces this frame
 * implements. Button and label texts come from abM.abLanguager for abM.language.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ABText extends JFrame implements
ActionListener, ItemListener, DocumentListener {

  /**
   * Owner whose abView, ab.screenSize, abLanguager and language are read here.
   */
  AnaBuilderMain abM;
  ABView abView;
  ABFontPanel fontP;
  JComboBox fonts, styles;
  JTextField sizeTF, textTF;
  JLabel angleL, alphaL, depthL, linkL;
  int index=0;
  /**
   * Overwritten in the constructor with the first installed font family.
   */
  String fontChoice = "fontChoice";
  /**
   * Passed straight to Font as its style: the style list's indices 0 to 3 equal Font.PLAIN, BOLD,
   * ITALIC and BOLD|ITALIC.
   */
  int stChoice = 0;
  JButton colorFillB, colorStrokeB;
  JTextField alphaTF, angleTF, strokeSizeTF, linkTF;

  ABText (AnaBuilderMain abM) {
    super();
    this.abM = abM;
    this.abView = this.abM.abView;
    // Closing clears the preview's textBI; nothing here disposes the frame.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        fontP.textBI = null;
      }
      public void windowIconified(WindowEvent we) {}
      public void windowDeiconified(WindowEvent we) {}
    });

    getContentPane().setLayout(new BorderLayout());

    JPanel tP = new JPanel();
    tP.setLayout(new BorderLayout());
    getContentPane().add(tP, BorderLayout.NORTH);

    JPanel caracP = new JPanel();
    // Four columns with rows added as needed; GridLayout places cells by order only, so the
    // BorderLayout constraints passed below have no effect.
    caracP.setLayout(new GridLayout(0,4));
    String fontName[] =
      GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    Vector fontsV = new Vector();

    // the first family heads the list, selected, and is the default choice
    for (int f=0; f<fontName.length; f++) {
      fontsV.addElement(fontName[f]);
    }
    fonts = new JComboBox(fontsV);
    fonts.setMaximumRowCount(9);
    fonts.addItemListener(this);
    // At least one font family must exist or this throws.
    fontChoice = fontName[0];
    
    // Starts at 30, the same size updateFont falls back to.
    sizeTF = new JTextField("30");
    sizeTF.getDocument().addDocumentListener(this);

    String sN[] = {"PLAIN", "BOLD", "ITALIC", "BOLD & ITALIC"};
    styles = new JComboBox(sN);
    styles.setMaximumRowCount(9);
    styles.addItemListener(this);

    caracP.add(fonts);
    caracP.add(sizeTF);
    caracP.add(styles);
    caracP.add(colorFillB = new JButton("Remplissage"), BorderLayout.SOUTH);
    colorFillB.addActionListener(this);
    caracP.add(colorStrokeB = new JButton("Contour"), BorderLayout.SOUTH);
    colorStrokeB.addActionListener(this);
    caracP.add(strokeSizeTF = new JTextField("1"));
    strokeSizeTF.getDocument().addDocumentListener(this);
    caracP.add(angleL = new JLabel("Angle"));
    caracP.add(angleTF = new JTextField("0"));
    angleTF.getDocument().addDocumentListener(this);
    caracP.add(alphaL = new JLabel("Opacité"));
    caracP.add(alphaTF = new JTextField("1.0"));
    alphaTF.getDocument().addDocumentListener(this);
    // Fills a cell so depthL lands in the fourth column of the last row.
    caracP.add(new JLabel(""));
    caracP.add(depthL = new JLabel("(Profondeur avec + et -)", JLabel.CENTER));
    tP.add(caracP, BorderLayout.SOUTH);

    tP.add(textTF = new JTextField("Votre texte"), BorderLayout.NORTH);
    textTF.getDocument().addDocumentListener(this);

    fontP = new ABFontPanel();
    fontP.setBackground(Color.white);
    getContentPane().add("Center", fontP);

    JPanel southP = new JPanel();
    southP.setLayout(new BorderLayout());
    southP.add(linkL = new JLabel("Lien :"), BorderLayout.WEST);
    southP.add(linkTF = new JTextField(""), BorderLayout.CENTER);
    getContentPane().add(southP, BorderLayout.SOUTH);

    pack();
    // pack lays the components out, then the size is reset to 80% of abM.ab.screenSize in each
    // direction.
    setSize((int)(abM.ab.screenSize.width*0.8),
      (int)(abM.ab.screenSize.height*0.8));
    // The French texts above are defaults; only the two buttons and the four labels are replaced
    // by language entries.
    setLanguage(this.abM.language);
  }

  /**
   * Can be called again to relabel the window; every entry is looked up in the Text section for
   * lang.
   */
  void setLanguage (String lang) {
    colorFillB.setText(abM.abLanguager.getEntry("Text","colorFillB",lang));
    colorStrokeB.setText(abM.abLanguager.getEntry("Text","colorStrokeB",lang));
    angleL.setText(abM.abLanguager.getEntry("Text","l1",lang));
    alphaL.setText(abM.abLanguager.getEntry("Text","l2",lang));
    depthL.setText(abM.abLanguager.getEntry("Text","l3",lang));
    linkL.setText(abM.abLanguager.getEntry("Text","l4",lang));
  }

  public void itemStateChanged(ItemEvent e) {
    // A new selection fires DESELECTED for the old item and SELECTED for the new one; ignoring the
    // first keeps updateFont to one call per change.
    if (e.getStateChange()!=ItemEvent.SELECTED) return;

    Object aChoice = e.getSource();
    if (aChoice==fonts) {
      fontChoice = (String)fonts.getSelectedItem();
    } else if (aChoice==styles) {
      index = styles.getSelectedIndex();
      stChoice = index;
    }
    updateFont();
  }

  /**
   * Each keystroke in any of the five fields refreshes the preview, so a half-typed value such as
   * "-" is shown with its fallback.
   */
  public void insertUpdate(DocumentEvent e) { updateFont(); }
  public void removeUpdate(DocumentEvent e) { updateFont(); }
  public void changedUpdate(DocumentEvent e) { updateFont(); }

  public void actionPerformed (ActionEvent ae) {
    if (ae.getSource().equals(colorFillB)) {
      // showDialog returns null on cancel, which leaves the colour and the preview unchanged.
      Color aColor = JColorChooser.showDialog(this,"", fontP.fillColor);
      if (aColor!=null) {
        fontP.fillColor = aColor;
        updateFont();
      }
    } else if (ae.getSource().equals(colorStrokeB)) {
      Color aColor = JColorChooser.showDialog(this,"", fontP.strokeColor);
      if (aColor!=null) {
        fontP.strokeColor = aColor;
        updateFont();
      }
    }
  }

  /**
   * Every field is re-read on each call; one that can't be parsed falls back on its own, to size
   * 30, stroke 1, angle 0 or opacity 1.0, without touching the others.
   */
  void updateFont () {
    int size;
    try { size = Integer.parseInt(sizeTF.getText()); }
    catch (Throwable t) { size = 30; }
    try { fontP.strokeSize = Integer.parseInt(strokeSizeTF.getText()); }
    catch (Throwable t) { fontP.strokeSize = 1; }
    // Entered in degrees and stored in radians: 90 becomes about 1.5708.
    try { fontP.angle = Double.parseDouble(angleTF.getText())*Math.PI/180; }
    catch (Throwable t) { fontP.angle = 0; }
    try { fontP.alpha = Float.parseFloat(alphaTF.getText()); }
    catch (Throwable t) { fontP.alpha = 1.0f; }
    fontP.text = textTF.getText();
    fontP.font = new Font(fontChoice, stChoice, size);
    fontP.repaint();
  }

}
