/*
 * Builds the main panel of the anaglyph builder and turns menu commands, mouse gestures and key
 * presses into changes of the shared ABView's fields, followed by a call to rebuild that redraws
 * it. actionPerformed picks the handler from the action command string that item and check attach
 * to each menu entry, and shows any Throwable in an error dialog. Tool windows are created on
 * first use in showTool and cached in tools; windows tied to the current left/right pictures are
 * rebuilt when builtFrom shows the pair has changed. Saves switch to full-size pictures with
 * workResized(false) and switch back to the menu's resize state in a finally block.
 */
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.ButtonGroup;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Main window's content: the view, the status bar and the menus that open pictures, save the
 * results and show the tool windows.
 */
class AnaBuilderMain extends JPanel implements ActionListener, DocumentListener, MouseListener, MouseMotionListener, KeyListener {
  /**
   * Start object: gives the home folder jarPath and the main frame used as the parent of the
   * dialogs.
   */
  AnaBuilder ab;
  /**
   * The view whose fields (offsets, rotations, flags, filters, objects, brush) the handlers edit
   * directly before calling rebuild.
   */
  ABView abView;
  ABLanguager abLanguager;
  /**
   * Language code, "EN" at start; set from the Language menu item's text and used to build the
   * help file's name.
   */
  String language;
  ABOptions abOptions;
  ABBorderer abBorderer;
  /**
   * Shared save dialog, starting in the home folder; being one instance, it stays in the last
   * folder used between saves.
   */
  JFileChooser chooser;
  /**
   * Read from the user.home system property.
   */
  String userPath;
  //Forum server strings, taken from the system properties anabuilder.serverHTTP, anabuilder.serverFTP,
  //anabuilder.loginFTP and anabuilder.psswdFTP (empty when unset)
  byte[][] hiddenBytes;
  /**
   * Byte count of each entry of hiddenBytes, same order as the keys in the constructor; zero for
   * an unset property.
   */
  int[] hiddenLengths;
  String serverHTTP, serverFTP, loginFTP, psswdFTP;
  //Flag: saved pictures are shrunk to the maximum size of the preferences
  int flagResizeOut;
  /**
   * The "Work on resized pictures" item; its state decides which size the view goes back to after
   * every full-size save and in reset.
   */
  JCheckBoxMenuItem actionResizeCMI;
  /**
   * Status bar labels, created holding a single space.
   */
  JLabel statusResL, statusFilterL, statusScaleL;
  NumberFormat nf;
  /**
   * Number of crop grid divisions; starts at "1", and each edit is parsed and passed to the view
   * panel's setNbGrid.
   */
  JTextField cropDivTF;
  /**
   * Built in the constructor; AnaBuilder installs it on the main frame.
   */
  JMenuBar menuBar;
  //Tool windows by class name, created once
  Hashtable tools;
  //View menu items that follow the view's flags and anaglyph kind
  JCheckBoxMenuItem diffCMI, transpCMI, panoCMI, color64CMI, edgesCMI, noFilterCMI, croppedCMI;
  /**
   * Item i stands for anaglyphKind i, with action command "Kind" + i; updateChecks selects the one
   * matching the view.
   */
  JRadioButtonMenuItem[] kindItems;
  JCheckBoxMenuItem swapColorsCMI;
  //Mouse: where a drag started, and the left picture's position then
  int pressX, pressY;
  /**
   * Left offsets at the moment of the press, so a drag sets the position from the start point
   * instead of adding up each motion event.
   */
  double pressDx, pressDy;

  //The pictures that each tool window was built from
  Hashtable builtFrom;

  /**
   * Sets AnaBuilder.anaBuilderMain before anything else: AnaBuilder discards the result of new and
   * reads menuBar through that static field right after this constructor returns.
   */
  AnaBuilderMain(AnaBuilder aB) {
    ab = aB;
    AnaBuilder.anaBuilderMain = this;
    tools = new Hashtable();
    builtFrom = new Hashtable();
    // Convention used by every flag here: 1 is on, -1 is off; outScale treats anything up to 0 as
    // off.
    flagResizeOut = -1;
    nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(3);
    statusResL = new JLabel(" ");
    statusFilterL = new JLabel(" ");
    statusScaleL = new JLabel(" ");
    // Created with "1" so the Integer.parseInt call below always succeeds on the first run.
    cropDivTF = new JTextField("1", 3);
    language = "EN";
    // The language table is read from Languages.txt in the home folder.
    abLanguager = new ABLanguager(ab.jarPath + File.separator + "Languages.txt");
    userPath = System.getProperty("user.home");
    chooser = new JFileChooser();
    chooser.setCurrentDirectory(new File(ab.jarPath));
    // Each key k is read from the system property "anabuilder." + k; an unset property yields an
    // empty string, so a zero-length byte array.
    String[] keys = {"serverHTTP", "serverFTP", "loginFTP", "psswdFTP"};
    hiddenBytes = new byte[keys.length][];
    hiddenLengths = new int[keys.length];
    for (int i = 0; i < keys.length; i++) {
      hiddenBytes[i] = System.getProperty("anabuilder." + keys[i], "").getBytes();
      hiddenLengths[i] = hiddenBytes[i].length;
    }
    // Preferences.par is loaded only after the view, the options window and the borderer have all
    // been created.
    abView = new ABView(ab);
    abOptions = new ABOptions(this);
    abBorderer = new ABBorderer(this);
    abOptions.load(ab.jarPath + File.separator + "Preferences.par");
    // From here on each edit of the grid field reaches changedUpdate through the three
    // DocumentListener methods.
    cropDivTF.getDocument().addDocumentListener(this);
    // The view panel takes all mouse and key input; making it focusable lets the keyPressed and
    // keyTyped handlers receive keys after mousePressed requests focus.
    abView.paintPanel.addMouseListener(this);
    abView.paintPanel.addMouseMotionListener(this);
    abView.paintPanel.addKeyListener(this);
    addKeyListener(this);
    abView.paintPanel.setFocusable(true);
    // Starts the grid at the field's initial single division.
    abView.paintPanel.setNbGrid(Integer.parseInt(cropDivTF.getText()));

    // View in the centre, status bar with the grid field along the bottom.
    setLayout(new BorderLayout());
    add(abView, BorderLayout.CENTER);
    JPanel status = new JPanel();
    status.add(statusResL);
    status.add(statusFilterL);
    status.add(statusScaleL);
    status.add(new JLabel("Grid"));
    status.add(cropDivTF);
    add(status, BorderLayout.SOUTH);

    // Each entry's action command, not its label, decides what actionPerformed does.
    menuBar = new JMenuBar();
    JMenu m = new JMenu("File");
    item(m, "Open left picture...", "OpenLeft");
    item(m, "Open right picture...", "OpenRight");
    m.addSeparator();
    item(m, "Save anaglyph...", "SaveAnaglyph");
    item(m, "Save parallel...", "SaveParallel");
    item(m, "Save crossed...", "SaveCrossed");
    item(m, "Save crossed with link map (for StereoBee)...", "SaveLinkMap");
    item(m, "Save wobble GIF...", "SaveWobble");
    item(m, "Print...", "ABPrint");
    item(m, "Rename/convert files...", "ABRenamer");
    m.addSeparator();
    item(m, "Preferences", "Preferences");
    item(m, "Borders", "Borders");
    menuBar.add(m);
    m = new JMenu("View");
    // The order of this array fixes the anaglyphKind index, 0 to 5; item 0, Red/Cyan, starts
    // selected.
    String[] kinds = {"Red/Cyan", "Red/Blue", "Red/Green", "Magenta/Green", "Yellow/Blue", "Colour-optimised"};
    kindItems = new JRadioButtonMenuItem[kinds.length];
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < kinds.length; i++) {
      m.add(kindItems[i] = new JRadioButtonMenuItem(kinds[i], i == 0));
      kindItems[i].setActionCommand("Kind" + i);
      kindItems[i].addActionListener(this);
      group.add(kindItems[i]);
    }
    // Kept in a field so updateChecks can set it from the view's switchAGColors.
    swapColorsCMI = check(m, "Swap colours", "SwapColors");
    m.addSeparator();
    // Commands beginning with "flag" share one branch in actionPerformed, which tells them apart
    // by comparing the event source with these fields.
    diffCMI = check(m, "Difference", "flagDiff");
    transpCMI = check(m, "Transparency", "flagTransp");
    panoCMI = check(m, "Panorama", "flagPano");
    color64CMI = check(m, "64 colours", "flag64Color");
    edgesCMI = check(m, "Edges", "flagEdgeDetect");
    noFilterCMI = check(m, "No filter", "flagNoFilter");
    croppedCMI = check(m, "Cropped", "flagCropped");
    // These two commands don't begin with "flag" and each starts or stops a view timer.
    check(m, "Alternate left/right", "Alternate");
    check(m, "Burn", "Burn");
    m.addSeparator();
    // Checked at start; reset and ResetFilters copy this state into the view's flagResize.
    actionResizeCMI = check(m, "Work on resized pictures", "WorkResized");
    actionResizeCMI.setState(true);
    // Toggles flagResizeOut, which outScale reads when saving.
    check(m, "Resize saved pictures", "ResizeOut");
    m.addSeparator();
    item(m, "Fit to the window", "Fit");
    item(m, "Zoomed", "Zoomed");
    item(m, "Zoom in", "ZoomIn");
    item(m, "Zoom out", "ZoomOut");
    JMenu sub = new JMenu("Interlaced display");
    String[] interlaced = {"None", "Columns, colour mix", "Rows", "Columns", "Side by side", "Side by side swapped"};
    // The command carries i - 1: "None" becomes "Interlaced-1", which actionPerformed turns into
    // no interlacer, and "Rows" at i = 2 becomes "Interlaced1", interlacer kind 1.
    for (int i = 0; i < interlaced.length; i++)
      item(sub, interlaced[i], "Interlaced" + (i - 1));
    m.add(sub);
    item(m, "Remove manual crop", "RemoveCrop");
    item(m, "Histogram", "Histogram");
    m.addSeparator();
    // These three commands end with "Filter", the test actionPerformed uses to send them to
    // askFilter.
    item(m, "Desaturation...", "desatFilter");
    item(m, "Deghost...", "deghostFilter");
    item(m, "Ghost buster...", "ghostBusterFilter");
    menuBar.add(m);
    m = new JMenu("Image");
    // Each of these commands runs only when both pictures are loaded.
    item(m, "Swap left/right", "invertLR");
    item(m, "Rotate 90 left+/right+", "rotate90p");
    item(m, "Rotate 90 left-/right-", "rotate90m");
    item(m, "Rotate 180", "rotate180");
    item(m, "Rotate 90 left+/right-", "rotate90pm");
    item(m, "Rotate 90 left-/right+", "rotate90mp");
    m.addSeparator();
    item(m, "Reset positions", "ResetPositions");
    item(m, "Reset filters", "ResetFilters");
    item(m, "Clear objects", "ClearObjects");
    item(m, "Auto fit", "AutoFit");
    menuBar.add(m);
    m = new JMenu("Tools");
    // Every Tools command starts with "AB" and so goes to showTool, which uses the command as the
    // class name to create; ABPrint and ABRenamer in the File menu go the same way.
    item(m, "Standard colours", "ABStd");
    item(m, "Saturation", "ABSat");
    item(m, "Saturation by hue", "ABSat6");
    item(m, "L*a*b*", "ABLab");
    item(m, "Trapezoid", "ABTrap");
    item(m, "AbaLux", "ABAbaLux");
    item(m, "Difference corrector", "ABDiffCorrector");
    item(m, "Depth map", "ABDepther");
    item(m, "Exposure merger", "ABExpMerger");
    item(m, "Edge merger", "ABExpMerger3");
    item(m, "Noise reducer", "ABNoiseReducer");
    item(m, "Phantogram", "ABPhanto");
    item(m, "Brush", "ABBrush");
    item(m, "Text", "ABText");
    item(m, "EXIF", "ABExif");
    item(m, "Forum", "ABForum");
    menuBar.add(m);
    m = new JMenu("Language");
    // Both entries share one command; actionPerformed passes the item's text, "EN" or "FR", as the
    // language code.
    item(m, "EN", "Lang");
    item(m, "FR", "Lang");
    menuBar.add(m);
    m = new JMenu("Help");
    item(m, "Help", "Help");
    item(m, "About", "ABAbout");
    menuBar.add(m);
  }

  /**
   * Adds a plain menu entry whose command this panel handles; returned so callers can keep it.
   */
  JMenuItem item(JMenu m, String label, String command) {
    JMenuItem i = new JMenuItem(label);
    i.setActionCommand(command);
    i.addActionListener(this);
    m.add(i);
    return i;
  }

  /**
   * Same as item but with a check box; callers read getState in actionPerformed.
   */
  JCheckBoxMenuItem check(JMenu m, String label, String command) {
    JCheckBoxMenuItem i = new JCheckBoxMenuItem(label);
    i.setActionCommand(command);
    i.addActionListener(this);
    m.add(i);
    return i;
  }

  /**
   * The tests run in order and the first match wins, so the prefix and suffix tests ("AB", "Kind",
   * "flag", "Interlaced", "Filter") must not catch a command handled by an earlier or later exact
   * test.
   */
  public void actionPerformed(ActionEvent e) {
    String c = e.getActionCommand();
    try {
      if (c.equals("OpenLeft") || c.equals("OpenRight")) {
        // Only a file that is not null is opened, into the side named by the command.
        File f = new ABImageLoader(ab.frameMain, this, c.equals("OpenLeft") ? "Open left picture" : "Open right picture", null).theFile;
        if (f != null) openImage(c.equals("OpenLeft"), f);
      } else if (c.equals("SaveAnaglyph") || c.equals("SaveParallel") || c.equals("SaveCrossed")) {
        String path;
        // hasPair runs first, so the save dialog never appears without both pictures; a cancelled
        // dialog gives null and nothing is saved.
        if (hasPair() && (path = askSavePath()) != null) save(c, path);
      } else if (c.equals("SaveLinkMap")) {
        // Saves with borders and asks for the path.
        if (hasPair()) saveCrossedLinkMap(true, true);
      } else if (c.equals("SaveWobble")) {
        String path;
        if (hasPair() && (path = askSavePath()) != null) new ABWobbleSaver(this, path);
      } else if (c.equals("Preferences")) {
        abOptions.setVisible(true);
      } else if (c.equals("Borders")) {
        abBorderer.setVisible(true);
      } else if (c.equals("WorkResized")) {
        workResized(actionResizeCMI.getState());
      } else if (c.equals("ResizeOut")) {
        // Read by outScale for every later save.
        flagResizeOut = ((JCheckBoxMenuItem) e.getSource()).getState() ? 1 : -1;
      } else if (c.equals("Lang")) {
        setLanguage(((JMenuItem) e.getSource()).getText());
      } else if (c.equals("Help")) {
        // For language EN this opens jarPath/Doc/AnaBuilderEN.html.
        showHelp(ab.jarPath + File.separator + "Doc" + File.separator + "AnaBuilder" + language + ".html");
      } else if (c.startsWith("AB")) {
        showTool(c);
      } else if (c.startsWith("Kind")) {
        // "Kind3" selects anaglyph kind 3; only the colours change, so the pixels aren't
        // refiltered.
        abView.anaglyphKind = Integer.parseInt(c.substring(4));
        rebuild(false);
      } else if (c.equals("SwapColors")) {
        abView.switchAGColors = swapColorsCMI.getState();
        rebuild(false);
      } else if (c.startsWith("flag")) {
        // Checked gives 1, unchecked -1; the chosen flag is the one whose menu item sent the
        // event.
        int on = ((JCheckBoxMenuItem) e.getSource()).getState() ? 1 : -1;
        if (e.getSource().equals(diffCMI)) abView.flagDiff = on;
        else if (e.getSource().equals(transpCMI)) abView.flagTransp = on;
        else if (e.getSource().equals(panoCMI)) abView.flagPano = on;
        else if (e.getSource().equals(color64CMI)) abView.flag64Color = on;
        else if (e.getSource().equals(edgesCMI)) abView.flagEdgeDetect = on;
        else if (e.getSource().equals(noFilterCMI)) abView.flagNoFilter = on;
        else if (e.getSource().equals(croppedCMI)) abView.flagCropped = on;
        // Flags change the filtered pixels, so the view refilters.
        rebuild(true);
      } else if (c.equals("Alternate")) {
        boolean on = ((JCheckBoxMenuItem) e.getSource()).getState();
        // alternSide and burnState go to 1 or 0 together with their timers starting or stopping.
        abView.alternSide = on ? 1 : 0;
        if (on) abView.alternTimer.start();
        else abView.alternTimer.stop();
        rebuild(false);
      } else if (c.equals("Burn")) {
        boolean on = ((JCheckBoxMenuItem) e.getSource()).getState();
        abView.burnState = on ? 1 : 0;
        if (on) abView.burnTimer.start();
        else abView.burnTimer.stop();
        rebuild(false);
      } else if (c.equals("Fit")) {
        // Mode 0 fits the picture to the window, mode 1 uses the explicit scale.
        abView.paintPanel.setMode(0);
      } else if (c.equals("Zoomed")) {
        abView.paintPanel.setMode(1);
      } else if (c.equals("ZoomIn") || c.equals("ZoomOut")) {
        ABViewPanel p = abView.paintPanel;
        // Outside zoomed mode the zoom starts from the fit scale rs, so the first step follows
        // what is on screen: rs 0.5 with Zoom in gives 0.625.
        if (p.paintMode != 1) p.scale = p.rs;
        p.setMode(1);
        p.setScale(c.equals("ZoomIn") ? p.scale * 1.25 : p.scale / 1.25);
      } else if (c.startsWith("Interlaced")) {
        // "Interlaced-1" gives -1 and removes the interlacer; 0 and up pick an interlacer kind.
        int kind = Integer.parseInt(c.substring(10));
        abView.paintPanel.abInterlacer = kind < 0 ? null : new ABInterlacer(this, kind);
        // Setting the same picture again makes the panel apply the new interlacer.
        abView.paintPanel.setImage(abView.paintPanel.img);
      } else if (c.equals("RemoveCrop")) {
        abView.cropRectManu = null;
        rebuild(false);
      } else if (c.equals("Histogram")) {
        // The close listener is added only when the histogram window is first created, so closing
        // it clears the view's reference and the view stops feeding it.
        if (!tools.containsKey("ABHisto"))
          showTool("ABHisto").addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
              abView.abHisto = null;
            }
          });
        // The second showTool returns the cached window, since the histogram isn't in the list of
        // windows rebuilt for a new pair.
        abView.abHisto = (ABHisto) showTool("ABHisto");
        rebuild(false);
      } else if (c.endsWith("Filter")) {
        askFilter(c);
      } else if (c.startsWith("invertLR") || c.startsWith("rotate")) {
        if (!hasPair()) return;
        if (c.equals("invertLR")) abView.invertLR();
        else if (c.equals("rotate90p")) abView.rotate90p();
        else if (c.equals("rotate90m")) abView.rotate90m();
        else if (c.equals("rotate180")) abView.rotate180();
        else if (c.equals("rotate90pm")) abView.rotate90pm();
        else if (c.equals("rotate90mp")) abView.rotate90mp();
      } else if (c.equals("ResetPositions")) {
        resetPositions();
        rebuild(false);
      } else if (c.equals("ResetFilters")) {
        abView.resetFilters();
        // Filter reset clears flags, so the resize flag is set back from the menu and the menu is
        // then made to match the view.
        abView.flagResize = actionResizeCMI.getState() ? 1 : -1;
        updateChecks();
        rebuild(true);
      } else if (c.equals("ClearObjects")) {
        // Placed objects are removed; the brush following the mouse stays.
        abView.abObjects.removeAllElements();
        rebuild(false);
      } else if (c.equals("AutoFit")) {
        autoFit();
      }
    } catch (Throwable t) {
      // Any failure in a handler ends here, so one bad command doesn't stop the event thread.
      JOptionPane.showMessageDialog(this, "Une erreur s'est produite : " + t, "Erreur", JOptionPane.ERROR_MESSAGE);
      System.err.println("Error : " + t);
    }
  }

  /**Rebuilds and shows the view; refilter: the pictures' pixels must be filtered again
   */
  void rebuild(boolean refilter) {
    // Zeroing the view's temporary images happens only when refiltering is asked; otherwise just
    // the final picture is rebuilt from them.
    if (refilter) abView.zeroImageTmp();
    abView.buildFinalBI();
    abView.repaint();
  }

  /**Sets the view's menu items back to the view's flags
   */
  void updateChecks() {
    diffCMI.setState(abView.flagDiff > 0);
    transpCMI.setState(abView.flagTransp > 0);
    panoCMI.setState(abView.flagPano > 0);
    color64CMI.setState(abView.flag64Color > 0);
    edgesCMI.setState(abView.flagEdgeDetect > 0);
    noFilterCMI.setState(abView.flagNoFilter > 0);
    croppedCMI.setState(abView.flagCropped > 0);
    // anaglyphKind must be 0 to 5 to index kindItems.
    kindItems[abView.anaglyphKind].setSelected(true);
    swapColorsCMI.setState(abView.switchAGColors);
  }

  /**Asks for the values of the Desaturation, Deghost or Ghost buster filter as one line
   * "name value ...", in the filter's field order; a line that can't be read leaves the filter as it was
   */
  void askFilter(String c) {
    // Each dialog starts from the view's current filter, or from a new default one when the view
    // has none.
    ABDesatFilter d = abView.desatFilter != null ? abView.desatFilter : new ABDesatFilter();
    ABDeghostFilter h = abView.deghostFilter != null ? abView.deghostFilter : new ABDeghostFilter();
    ABGhostBusterFilter b = abView.ghostBusterFilter != null ? abView.ghostBusterFilter : new ABGhostBusterFilter();
    String line;
    // The line lists name/value pairs in the same order the parser below expects them.
    if (c.equals("desatFilter"))
      line = "WR " + d.wR + " ThRH " + d.tRH + " RtoGB " + d.rToGB + " GfromR " + d.gFromR + " BfromR " + d.bFromR
        + " ThRL " + d.tRL + " RfromGB " + d.rFromGB + " GtoR " + d.gToR + " BtoR " + d.bToR + " Zone " + d.zoneMode;
    else if (c.equals("deghostFilter"))
      line = "WR " + h.wR + " ThRH " + h.tRH + " RtoGB " + h.rToGB + " GfromR " + h.gFromR + " BfromR " + h.bFromR
        + " ThRL " + h.tRL + " RfromGB " + h.rFromGB + " GtoR " + h.gToR + " BtoR " + h.bToR;
    else
      line = "redG " + b.redG + " redGDark " + b.redGDark + " redGMid " + b.redGMid + " redGLight " + b.redGLight
        + " redGDarkBand " + b.redGDarkBand + " redGMidBand " + b.redGMidBand + " redGLightBand " + b.redGLightBand
        + " cyanG " + b.cyanG + " cyanGDark " + b.cyanGDark + " cyanGMid " + b.cyanGMid + " cyanGLight " + b.cyanGLight
        + " cyanGDarkBand " + b.cyanGDarkBand + " cyanGMidBand " + b.cyanGMidBand + " cyanGLightBand " + b.cyanGLightBand
        + " keepRC " + b.keepRC + " keepCC " + b.keepCC;
    // The dialog is pre-filled with the current values; Cancel gives null and leaves everything
    // unchanged.
    line = JOptionPane.showInputDialog(this, "Values (name value ...):", line);
    if (line == null) return;
    // Commas become dots so a decimal comma is accepted, and '=' works as a separator: "WR=0,5"
    // yields the tokens "WR" and "0.5".
    StringTokenizer st = new StringTokenizer(line.replace(',', '.'), " =\n");
    try {
      // Values go into a fresh filter object, which replaces the view's filter only after the
      // whole line has parsed.
      if (c.equals("desatFilter")) {
        d = new ABDesatFilter();
        d.wR = value(st, "WR");
        d.tRH = value(st, "ThRH");
        d.rToGB = value(st, "RtoGB");
        d.gFromR = value(st, "GfromR");
        d.bFromR = value(st, "BfromR");
        d.tRL = value(st, "ThRL");
        d.rFromGB = value(st, "RfromGB");
        d.gToR = value(st, "GtoR");
        d.bToR = value(st, "BtoR");
        // Read as a double and truncated to an int zone mode, so 2.7 becomes 2.
        d.zoneMode = (int) value(st, "Zone");
      } else if (c.equals("deghostFilter")) {
        h = new ABDeghostFilter();
        h.wR = value(st, "WR");
        h.tRH = value(st, "ThRH");
        h.rToGB = value(st, "RtoGB");
        h.gFromR = value(st, "GfromR");
        h.bFromR = value(st, "BfromR");
        h.tRL = value(st, "ThRL");
        h.rFromGB = value(st, "RfromGB");
        h.gToR = value(st, "GtoR");
        h.bToR = value(st, "BtoR");
      } else {
        b = new ABGhostBusterFilter();
        b.redG = value(st, "redG");
        b.redGDark = value(st, "redGDark");
        b.redGMid = value(st, "redGMid");
        b.redGLight = value(st, "redGLight");
        b.redGDarkBand = value(st, "redGDarkBand");
        b.redGMidBand = value(st, "redGMidBand");
        b.redGLightBand = value(st, "redGLightBand");
        b.cyanG = value(st, "cyanG");
        b.cyanGDark = value(st, "cyanGDark");
        b.cyanGMid = value(st, "cyanGMid");
        b.cyanGLight = value(st, "cyanGLight");
        b.cyanGDarkBand = value(st, "cyanGDarkBand");
        b.cyanGMidBand = value(st, "cyanGMidBand");
        b.cyanGLightBand = value(st, "cyanGLightBand");
        // Boolean.parseBoolean gives true only for "true" in any case; any other word gives false
        // without an error.
        b.keepRC = Boolean.parseBoolean(word(st, "keepRC"));
        b.keepCC = Boolean.parseBoolean(word(st, "keepCC"));
      }
      // A line with extra tokens after the last expected value is rejected like a bad one.
      if (st.hasMoreTokens()) throw new IllegalArgumentException(st.nextToken());
    } catch (Exception e) {
      // A wrong name, missing value, bad number or extra token all land here, and the view keeps
      // its previous filter.
      JOptionPane.showMessageDialog(this, "Valeurs illisibles : " + line, "Erreur", JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (c.equals("desatFilter")) abView.desatFilter = d;
    else if (c.equals("deghostFilter")) abView.deghostFilter = h;
    else abView.ghostBusterFilter = b;
    // A new filter changes pixels, so the view refilters.
    rebuild(true);
  }

  /**The word that follows the given name in a filter's line
   */
  String word(StringTokenizer st, String name) {
    // Names must appear in exactly the expected order; a different name throws, and a missing
    // token makes nextToken throw, both caught in askFilter.
    if (!name.equals(st.nextToken())) throw new IllegalArgumentException(name);
    return st.nextToken();
  }

  double value(StringTokenizer st, String name) {
    // The token after the name must parse as a double; "0.5" does, "half" throws
    // NumberFormatException.
    return Double.parseDouble(word(st, name));
  }

  /**Moves the left picture onto the right one, a bounded number of steps
   */
  void autoFit() throws Exception {
    // showTool returns null without a pair, which skips the loop.
    ABAutoFitter fitter = (ABAutoFitter) showTool("ABAutoFitter");
    // At most 200 rounds, so a fit that never settles still ends.
    for (int n = 0; fitter != null && n < 200; n++) {
      fitter.buildProfiles();
      fitter.evalSmooth();
      fitter.evalMoves();
      // Stops as soon as a round proposes no shift, rotation or scale change.
      if (fitter.moveLeftDx == 0 && fitter.moveLeftDy == 0 && fitter.moveLeftR == 0 && fitter.moveLeftH == 0) break;
      abView.leftDx += fitter.moveLeftDx;
      abView.leftDy += fitter.moveLeftDy;
      abView.leftR += fitter.moveLeftR;
      abView.leftHy += fitter.moveLeftH;
      // The final picture is rebuilt after each move, before the next round builds its profiles.
      abView.buildFinalBI();
    }
    abView.repaint();
    if (fitter != null) fitter.repaint();
  }

  /**The picture placed by the mouse: the Brush window's brush or the Text window's text
   */
  ABObject brushSource() {
    // The Brush window wins over the Text window; each counts only while visible and holding a
    // picture.
    ABBrush brush = (ABBrush) tools.get("ABBrush");
    ABText text = (ABText) tools.get("ABText");
    ABObject o = new ABObject();
    if (brush != null && brush.isVisible() && brush.brushP.leftBrushBI != null) {
      o.leftBI = brush.brushP.leftBrushBI;
      o.rightBI = brush.brushP.rightBrushBI;
      o.link = brush.linkTF.getText();
    } else if (text != null && text.isVisible() && text.fontP.textBI != null) {
      // A text has a single picture, used for both eyes.
      o.leftBI = o.rightBI = text.fontP.textBI;
      o.link = text.linkTF.getText();
    } else return null;
    return o;
  }

  public void mousePressed(MouseEvent e) {
    // Focus goes to the view panel so the arrow, page and +/- keys reach it.
    abView.paintPanel.requestFocus();
    pressX = e.getX();
    pressY = e.getY();
    pressDx = abView.leftDx;
    pressDy = abView.leftDy;
  }

  public void mouseDragged(MouseEvent e) {
    ABViewPanel p = abView.paintPanel;
    // Without a final picture there is nothing to crop or move.
    if (abView.finalBI == null) return;
    // Right-drag only draws a temporary crop rectangle in screen coordinates; mouseReleased
    // converts it.
    if (SwingUtilities.isRightMouseButton(e)) {
      p.tmpCropX = Math.min(pressX, e.getX());
      p.tmpCropY = Math.min(pressY, e.getY());
      p.tmpCropW = Math.abs(e.getX() - pressX);
      p.tmpCropH = Math.abs(e.getY() - pressY);
      // With Shift the rectangle keeps a fixed ratio: a width of 300 and shiftCrop 1.5 give a
      // height of 200.
      if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) p.tmpCropH = (int) (p.tmpCropW / abOptions.shiftCrop);
      p.repaint();
    } else {
      // Offsets are fractions of the final picture's size: a 100-pixel drag at rs 0.5 on a
      // 1000-pixel-wide picture adds 100 / 0.5 / 1000 = 0.2.
      abView.leftDx = pressDx + (e.getX() - pressX) / p.rs / abView.finalBI.getWidth();
      abView.leftDy = pressDy + (e.getY() - pressY) / p.rs / abView.finalBI.getHeight();
      rebuild(false);
    }
  }

  public void mouseReleased(MouseEvent e) {
    ABViewPanel p = abView.paintPanel;
    // An empty rectangle, from a click without a drag, sets no crop.
    if (SwingUtilities.isRightMouseButton(e) && p.tmpCropW > 0 && p.tmpCropH > 0) {
      // Screen position and size are turned into picture coordinates, then the temporary rectangle
      // is cleared so it isn't drawn again.
      abView.cropRectManu = new Rectangle2D.Double(imageX(p.tmpCropX), imageY(p.tmpCropY), p.tmpCropW / p.rs, p.tmpCropH / p.rs);
      p.tmpCropW = p.tmpCropH = 0;
      rebuild(false);
    }
  }

  /**Picture coordinates of a point of the view; the cropped display starts at the crop
   */
  double imageX(int x) {
    // With posX 20, rs 0.5 and x 120 this gives (120 - 20) / 0.5 = 200, plus the crop's left edge
    // while the cropped view is shown.
    return (x - abView.paintPanel.posX) / abView.paintPanel.rs + (abView.flagCropped > 0 ? abView.cropRect.x : 0);
  }

  double imageY(int y) {
    return (y - abView.paintPanel.posY) / abView.paintPanel.rs + (abView.flagCropped > 0 ? abView.cropRect.y : 0);
  }

  public void mouseMoved(MouseEvent e) {
    // A brush object is rebuilt on each move; with no source and no current brush there is nothing
    // to update or hide.
    ABObject o = brushSource();
    if (o == null && abView.brush == null) return;
    if (o != null) {
      o.X = imageX(e.getX());
      o.Y = imageY(e.getY());
      // The new object keeps the previous brush's depth, so +/- changes survive mouse moves.
      o.Z = abView.brush != null ? abView.brush.Z : 0;
    }
    // A null source clears the brush, so it disappears once its window is hidden.
    abView.brush = o;
    rebuild(false);
  }

  public void mouseClicked(MouseEvent e) {
    if (abView.brush != null && SwingUtilities.isLeftMouseButton(e)) {
      // A clone is stored, so later moves of the brush don't move the placed object.
      abView.abObjects.add(abView.brush.getClone());
      rebuild(false);
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void keyPressed(KeyEvent e) {
    if (abView.finalBI == null) return;
    // Keys move by one pixel of the final picture expressed as a fraction: on a 1000-pixel-wide
    // picture, left arrow subtracts 0.001 from leftDx.
    double w = abView.finalBI.getWidth(), h = abView.finalBI.getHeight();
    switch (e.getKeyCode()) {
      case KeyEvent.VK_LEFT: abView.leftDx -= 1 / w; break;
      case KeyEvent.VK_RIGHT: abView.leftDx += 1 / w; break;
      case KeyEvent.VK_UP: abView.leftDy -= 1 / h; break;
      case KeyEvent.VK_DOWN: abView.leftDy += 1 / h; break;
      // Page Up/Down rotate the left picture by 0.1 degree.
      case KeyEvent.VK_PAGE_UP: abView.leftR += Math.toRadians(0.1); break;
      case KeyEvent.VK_PAGE_DOWN: abView.leftR -= Math.toRadians(0.1); break;
      // Home and End change both of the left picture's scale factors by one pixel's fraction of
      // the width.
      case KeyEvent.VK_HOME: abView.leftHx += 1 / w; abView.leftHy += 1 / w; break;
      case KeyEvent.VK_END: abView.leftHx -= 1 / w; abView.leftHy -= 1 / w; break;
      // Other keys return without rebuilding.
      default: return;
    }
    rebuild(false);
  }

  public void keyTyped(KeyEvent e) {
    // Only '+' and '-' with a brush present act; each press moves the brush depth by 1.
    if (abView.brush == null || (e.getKeyChar() != '+' && e.getKeyChar() != '-')) return;
    abView.brush.Z += e.getKeyChar() == '+' ? 1 : -1;
    rebuild(false);
  }

  public void keyReleased(KeyEvent e) {
  }

  /**Shows a tool window, creating it the first time; a window that copies the pictures when it is
   * built, or holds a result made from them, is built afresh for other pictures
   */
  JFrame showTool(String name) {
    // These windows need both pictures; for them showTool returns null without a pair, so callers
    // must allow a null result.
    boolean needPair = name.equals("ABStd") || name.equals("ABDiffCorrector") || name.equals("ABDepther") || name.equals("ABExpMerger")
      || name.equals("ABExpMerger3") || name.equals("ABNoiseReducer") || name.equals("ABPhanto") || name.equals("ABAutoFitter")
      || name.equals("ABForum") || name.equals("ABPrint");
    if (needPair && !hasPair()) return null;
    JFrame w = (JFrame) tools.get(name);
    // The pair recorded when a window is built; compared element by element with equals to see
    // whether the pictures changed since.
    Image[] pair = {abView.leftImage, abView.rightImage};
    // Windows of these kinds built from other pictures are disposed and recreated; other kinds are
    // reused as they are.
    if ((w instanceof ABExpMerger3 || w instanceof ABPhanto || w instanceof ABPrint || w instanceof ABDiffCorrector
      || w instanceof ABExpMerger || w instanceof ABNoiseReducer || w instanceof ABDepther) && !Arrays.equals(pair, (Image[]) builtFrom.get(name))) {
      w.dispose();
      w = null;
    }
    if (w == null) {
      if (name.equals("ABStd")) w = new ABStd(this);
      else if (name.equals("ABSat")) w = new ABSat(this);
      else if (name.equals("ABSat6")) w = new ABSat6(this);
      else if (name.equals("ABLab")) w = new ABLab(this);
      else if (name.equals("ABTrap")) w = new ABTrap(this);
      else if (name.equals("ABAbaLux")) w = new ABAbaLux(this);
      else if (name.equals("ABDiffCorrector")) w = new ABDiffCorrector(this);
      else if (name.equals("ABDepther")) w = new ABDepther(this);
      else if (name.equals("ABExpMerger")) w = new ABExpMerger(this);
      else if (name.equals("ABExpMerger3")) w = new ABExpMerger3(this);
      else if (name.equals("ABNoiseReducer")) w = new ABNoiseReducer(this);
      else if (name.equals("ABPhanto")) w = new ABPhanto(this);
      else if (name.equals("ABBrush")) w = new ABBrush(this);
      else if (name.equals("ABText")) {
        // The text window renders its font right after creation.
        w = new ABText(this);
        ((ABText) w).updateFont();
      }
      else if (name.equals("ABExif")) w = new ABExif(this);
      else if (name.equals("ABForum")) w = new ABForum(this);
      else if (name.equals("ABPrint")) w = new ABPrint(this);
      else if (name.equals("ABRenamer")) w = new ABRenamer(this);
      else if (name.equals("ABAbout")) w = new ABAbout(this);
      else if (name.equals("ABAutoFitter")) w = new ABAutoFitter(this);
      else if (name.equals("ABHisto")) w = new ABHisto(this);
      // The new window and the pair it was built from are recorded under the same name.
      tools.put(name, w);
      builtFrom.put(name, pair);
    }
    // Each call shows the window again, even one already created.
    w.setVisible(true);
    return w;
  }

  /**Tells whether both pictures are loaded, with a message when not
   */
  boolean hasPair() {
    // Only the fitted pictures count, so a pair is ready once the view has built both of them.
    if (abView.leftFitBI != null && abView.rightFitBI != null) return true;
    JOptionPane.showMessageDialog(this, "Open a left and a right picture first.", "AnaBuilder", JOptionPane.INFORMATION_MESSAGE);
    return false;
  }

  /**Reads a picture into the left or right side and rebuilds the view
   */
  void openImage(boolean left, File f) {
    // The file's extension decides the reader; null means the picture couldn't be read and nothing
    // changes.
    Image img = loadImage(f.getPath(), false);
    if (img == null) {
      JOptionPane.showMessageDialog(this, "Impossible de lire l'image " + f, "Erreur", JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (left) {
      abView.leftImage = img;
      abView.leftFile = f;
    } else {
      abView.rightImage = img;
      abView.rightFile = f;
    }
    // The new picture has to be filtered, so the view refilters.
    rebuild(true);
  }

  String askSavePath() {
    // Cancel or closing the dialog gives null.
    if (chooser.showSaveDialog(ab.frameMain) != JFileChooser.APPROVE_OPTION) return null;
    return chooser.getSelectedFile().getPath();
  }

  /**Saves the anaglyph, parallel or crossed picture at full size, with the borders
   */
  void save(String kind, String path) {
    // Switches to full-size pictures before writing; the finally block switches back to the menu's
    // state even when saving fails.
    workResized(false);
    try {
      if (kind.equals("SaveAnaglyph"))
        saveImage(abBorderer.getBordered(abView.finalBI, abView.cropRect, outScale()), path, false);
      else
        saveParallel(path, kind.equals("SaveCrossed"), true);
    } finally {
      workResized(actionResizeCMI.getState());
    }
  }

  /**Scale of the saved pictures: the crop fits the maximum size when flagResizeOut is set
   */
  double outScale() {
    // Off gives scale 1; on gives the smaller of the two ratios, so the scaled crop fits both the
    // maximum width and the maximum height.
    if (flagResizeOut <= 0) return 1;
    return Math.min(abOptions.resizeMaxX / abView.cropRect.width, abOptions.resizeMaxY / abView.cropRect.height);
  }

  /**Reads a picture, fully loaded; null when it can't be read
   */
  Image loadImage(String path, boolean b) {
    String p = path.toLowerCase();
    // The extension test ignores case; JPEG 2000 files go through a temporary PPM in the home
    // folder.
    if (p.endsWith(".jp2") || p.endsWith(".j2k"))
      return new ABJP2Saver(ab.frameMain).load(path, ab.jarPath + File.separator + "tmpLoad.ppm");
    return Jimi.getImage(path);
  }

  /**Writes a picture in the format of the path's extension
   */
  void saveImage(Image img, String path, boolean b) {
    try {
      // For .jp2 the picture is first written as a binary PPM, which ABJP2Saver then converts to
      // the requested path.
      if (path.toLowerCase().endsWith(".jp2")) {
        // Drawing into an RGB buffer gives a fully loaded picture whose pixels can be read one by
        // one.
        BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        bi.getGraphics().drawImage(img, 0, 0, null);
        File tmp = new File(ab.jarPath + File.separator + "tmpSave.ppm");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
        // Binary PPM header: P6, width and height, then the maximum sample value 255.
        out.writeBytes("P6\n" + bi.getWidth() + " " + bi.getHeight() + "\n255\n");
        for (int y = 0; y < bi.getHeight(); y++)
          for (int x = 0; x < bi.getWidth(); x++) {
            int rgb = bi.getRGB(x, y);
            // DataOutputStream.write keeps only the low eight bits, so the three shifts write red,
            // green and blue.
            out.write(rgb >> 16);
            out.write(rgb >> 8);
            out.write(rgb);
          }
        out.close();
        new ABJP2Saver(ab.frameMain, tmp, path);
      } else {
        // Other extensions are written by Jimi, which picks the format from the path, using the
        // JPEG options from the preferences.
        JimiWriter writer = Jimi.createJimiWriter(path);
        writer.setSource(img);
        writer.setOptions(abOptions.jpgOptions);
        writer.putImage(path);
      }
    } catch (Throwable t) {
      JOptionPane.showMessageDialog(this, "Une erreur s'est produite : " + t, "Erreur", JOptionPane.ERROR_MESSAGE);
      System.err.println("Error : " + t);
    }
  }

  BufferedImage getAnaglyph() {
    return abView.getCropped();
  }

  /**The two cropped views side by side; crossed puts the right view on the left
   */
  BufferedImage getParallel(boolean crossed) {
    // getCropped(true) is the left view, as getAoiImages shows, so parallel puts left then right
    // and crossed swaps them.
    BufferedImage l = abView.getCropped(!crossed), r = abView.getCropped(crossed);
    // The output is twice the first view's width and its height, with the second view drawn at its
    // right.
    BufferedImage bi = new BufferedImage(2 * l.getWidth(), l.getHeight(), BufferedImage.TYPE_INT_RGB);
    bi.getGraphics().drawImage(l, 0, 0, null);
    bi.getGraphics().drawImage(r, l.getWidth(), 0, null);
    return bi;
  }

  BufferedImage saveParallel(String path, boolean crossed, boolean borders) {
    BufferedImage bi;
    // With borders the borderer builds the picture from the fitted pictures, right first when
    // crossed.
    if (borders)
      bi = abBorderer.getBordered(crossed ? abView.rightFitBI : abView.leftFitBI, crossed ? abView.leftFitBI : abView.rightFitBI, abView.cropRect, outScale());
    else {
      BufferedImage p = getParallel(crossed);
      double scale = outScale();
      // Without borders the side-by-side picture is scaled by outScale.
      bi = new BufferedImage((int) (p.getWidth() * scale), (int) (p.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
      bi.getGraphics().drawImage(p, 0, 0, bi.getWidth(), bi.getHeight(), null);
    }
    saveImage(bi, path, false);
    // The written picture is returned so saveCrossedLinkMap can place the object links on it.
    return bi;
  }

  /**Saves the crossed picture and beside it the links of the objects (.sbl) that StereoBee reads;
   * without asking, it is the preview picture in the home folder
   */
  void saveCrossedLinkMap(boolean borders, boolean ask) {
    // Without asking, the picture goes to tmpPreview.jpg in the home folder.
    String path = ab.jarPath + File.separator + "tmpPreview.jpg";
    if (ask && (path = askSavePath()) == null) return;
    workResized(false);
    try {
      BufferedImage bi = saveParallel(path, true, borders);
      double s = outScale();
      // Objects sit in the first half of the side-by-side picture, or in the frame's hole when a
      // frame is drawn.
      Rectangle r = new Rectangle(bi.getWidth() / 2, bi.getHeight()); // the first bordered panel
      if (borders && abBorderer.frameCB.isSelected()) r = abBorderer.holeR; // in the frame's hole
      // The scaled crop is centred in that area: width 1000, crop width 1600 and scale 0.5 give bx
      // = (1000 - 800) / 2 = 100.
      int bx = r.x + (r.width - (int) (abView.cropRect.width * s)) / 2, by = r.y + (r.height - (int) (abView.cropRect.height * s)) / 2;
      try {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(path + ".sbl"));
        // The file starts with the object count, then one entry per object.
        out.writeBytes(abView.abObjects.size() + "\n");
        for (int i = 0; i < abView.abObjects.size(); i++)
          ((ABObject) abView.abObjects.elementAt(i)).save(out, bx - abView.cropRect.x * s, by - abView.cropRect.y * s, s);
        out.close();
      } catch (Throwable t) {
        // A failed link file is only logged; the picture has already been written.
        System.err.println("Error : " + t);
      }
    } finally {
      workResized(actionResizeCMI.getState());
    }
    // Set after the full-size state has been restored, to the path just written.
    abView.outLeftFile = new File(path);
  }

  /**The cropped left and right views become the brush of the Brush window
   */
  void getAoiImages() {
    // The Brush window must already exist in tools; both cropped views become its source pictures.
    ABBrush brush = (ABBrush) tools.get("ABBrush");
    brush.brushP.leftBI = abView.getCropped(true);
    brush.brushP.rightBI = abView.getCropped(false);
    brush.repaint();
  }

  /**Works on the resized or full size pictures; the manual crop and the objects follow the new size
   */
  void workResized(boolean resized) {
    // The old resize factor, kept to scale the crop and objects if the view's factor changes.
    double f = abView.factResize;
    abView.flagResize = resized ? 1 : -1;
    abView.zeroImageTmp();
    abView.buildFinalBI();
    Rectangle2D.Double c = abView.cropRectManu;
    // When the factor changes, the manual crop and every object move by the ratio: from 0.25 to 1,
    // k is 4 and a crop at x 100 moves to 400.
    if (abView.factResize != f) {
      double k = abView.factResize / f;
      if (c != null) c.setRect(c.x * k, c.y * k, c.width * k, c.height * k);
      // The brush is scaled along with the placed objects; the copy only gathers them, the objects
      // themselves are changed.
      Vector objects = new Vector(abView.abObjects);
      if (abView.brush != null) objects.add(abView.brush);
      for (int i = 0; i < objects.size(); i++) {
        ABObject o = (ABObject) objects.elementAt(i);
        o.X *= k;
        o.Y *= k;
        o.Z *= k;
      }
      // Built a second time so the picture uses the moved crop and objects.
      abView.buildFinalBI();
    }
    abView.repaint();
  }

  /**Back to a fresh pair: the pictures stay, positions, filters, objects and names go
   */
  void reset() {
    // Called for a new pair; the menu checks are updated to match the reset view.
    resetPositions();
    abView.resetFilters();
    abView.flagResize = actionResizeCMI.getState() ? 1 : -1;
    updateChecks();
    abView.abObjects.removeAllElements();
    abView.leftFile = abView.rightFile = abView.anaglyphFile = null;
  }

  void resetPositions() {
    // Offsets and rotations go to 0 and the scale factors to 1.
    abView.leftDx = abView.leftDy = abView.leftR = abView.rightDx = abView.rightDy = abView.rightR = 0;
    abView.leftHx = abView.leftHy = abView.rightHx = abView.rightHy = 1;
  }

  void showHelp(String path) {
    try {
      // A "#part" suffix is split off so only the file part becomes a URL: "Help.html#save" loads
      // the file URL of Help.html followed by "#save".
      int i = path.indexOf('#');
      String ref = i < 0 ? "" : path.substring(i);
      JEditorPane pane = new JEditorPane();
      pane.setEditable(false);
      pane.setPage(new File(i < 0 ? path : path.substring(0, i)).toURI().toURL() + ref);
      JFrame f = new JFrame("Help");
      f.getContentPane().add(new JScrollPane(pane));
      f.setSize(600, 500);
      f.setVisible(true);
    } catch (Throwable t) {
      JOptionPane.showMessageDialog(this, "Une erreur s'est produite : " + t, "Erreur", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**Sets the language and translates the windows that have a setLanguage
   */
  void setLanguage(String l) {
    language = l;
    // The options window and the borderer are translated first, then only the listed tool window
    // classes.
    abOptions.setLanguage(l);
    if (abBorderer != null) abBorderer.setLanguage(l);
    for (Enumeration e = tools.elements(); e.hasMoreElements();) {
      Object w = e.nextElement();
      if (w instanceof ABStd) ((ABStd) w).setLanguage(l);
      else if (w instanceof ABSat) ((ABSat) w).setLanguage(l);
      else if (w instanceof ABSat6) ((ABSat6) w).setLanguage(l);
      else if (w instanceof ABLab) ((ABLab) w).setLanguage(l);
      else if (w instanceof ABAbaLux) ((ABAbaLux) w).setLanguage(l);
      else if (w instanceof ABBrush) ((ABBrush) w).setLanguage(l);
      else if (w instanceof ABText) ((ABText) w).setLanguage(l);
      else if (w instanceof ABPrint) ((ABPrint) w).setLanguage(l);
      else if (w instanceof ABAutoFitter) ((ABAutoFitter) w).setLanguage(l);
    }
  }

  /**Installs a look and feel ("Default": the cross-platform one) and updates the windows
   */
  void setLookAndFeel(String className) {
    try {
      // "Default" selects the cross-platform look and feel; any other value is taken as a
      // look-and-feel class name.
      UIManager.setLookAndFeel("Default".equals(className) ? UIManager.getCrossPlatformLookAndFeelClassName() : className);
      SwingUtilities.updateComponentTreeUI(ab.frameMain);
      SwingUtilities.updateComponentTreeUI(abOptions);
      if (abBorderer != null) SwingUtilities.updateComponentTreeUI(abBorderer);
      // Every cached tool window is updated too, hidden ones included.
      for (Enumeration e = tools.elements(); e.hasMoreElements();)
        SwingUtilities.updateComponentTreeUI((JFrame) e.nextElement());
    } catch (Throwable t) {
      System.err.println("Error : " + t);
    }
  }

  //cropDivTF: number of crop grid divisions
  public void insertUpdate(DocumentEvent e) {
    // All three document events end in changedUpdate, so any edit reparses the field.
    changedUpdate(e);
  }
  public void removeUpdate(DocumentEvent e) {
    changedUpdate(e);
  }
  public void changedUpdate(DocumentEvent e) {
    try {
      // A field that isn't a whole number, empty included, is ignored and the grid stays as it
      // was.
      abView.paintPanel.setNbGrid(Integer.parseInt(cropDivTF.getText()));
    } catch (NumberFormatException ex) {
    }
  }
}
