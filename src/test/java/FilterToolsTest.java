/*
 * Drives five filter windows through their text fields and Apply buttons, then reads the view's
 * fitted or final images to check the colours each filter gives. Each test opens a pair of
 * pictures and types values with type, which remembers each field's first text. It clicks Apply on
 * the event thread and waits with applied or waitWhile until the tool's background rebuild has
 * landed. After every test, reset puts each typed field back, hides the tool windows and clicks
 * ResetFilters, so no filter setting carries over to the next test.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import javax.swing.JFrame;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// Issue 11: Tools -> Saturation, Saturation by hue, L*a*b*, Trapezoid and AbaLux change the view's pixels
public class FilterToolsTest extends TestHelp {
  /**
   * Class rule, so the three pictures are written once in start and the folder is deleted after
   * the last test.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * L is RED and BLUE in two halves, so a filter acting by hue can be seen to change only one
   * half; R is all CYAN.
   */
  static final int RED = 0xC83232, BLUE = 0x3232C8, CYAN = 0x1E78DC;
  // The grey of L* = 50: Y = ((50+16)/116)^3 of white, in the filters' linear RGB
  static final int MID = 0x10101 * (int) Math.round(255 * Math.pow(66 / 116.0, 3));
  /**
   * Names under which the tool windows are kept in m.tools; reset hides each one that has been
   * opened.
   */
  static final String[] TOOLS = {"ABSat", "ABSat6", "ABLab", "ABTrap", "ABAbaLux"};
  /**
   * Original text of each field changed by type, so reset can restore it; putIfAbsent keeps the
   * first text when a field is typed twice.
   */
  static final Map<ABTfValPanel, String> typed = new HashMap<>();
  static AnaBuilderMain m;
  static ABView v;
  static File L, R, K;

  /**
   * One application serves the whole class; K is black on its left half and white on its right,
   * for the lightness tests.
   */
  @BeforeClass public static void start() throws Exception {
    m = main();
    v = m.abView;
    L = pic(tmp.newFile("L.png"), 320, 240, (x, y) -> x < 160 ? RED : BLUE);
    R = pic(tmp.newFile("R.png"), 320, 240, (x, y) -> CYAN);
    K = pic(tmp.newFile("K.png"), 320, 240, (x, y) -> x < 160 ? 0 : 0xFFFFFF);
  }

  /**
   * Field texts are restored and windows hidden on the event thread before typed is cleared;
   * ResetFilters then drops whatever filter the test applied.
   */
  @After public void reset() throws Exception {
    edt(() -> {
      typed.forEach(ABTfValPanel::setText);
      for (String t : TOOLS) if (m.tools.get(t) != null) ((JFrame) m.tools.get(t)).setVisible(false);
    });
    typed.clear();
    click("ResetFilters");
  }

  /**
   * Clicking the tool's name opens its window, which is then read back from m.tools under the same
   * name.
   */
  static JFrame tool(String name) throws Exception { click(name); return (JFrame) m.tools.get(name); }
  static void type(ABTfValPanel f, String s) throws Exception { edt(() -> { typed.putIfAbsent(f, f.getText()); f.setText(s); }); }
  /**
   * Polls every 100 ms while pending holds and gives up after 50 polls, about 5 s, without
   * failing, so a timeout shows up in the assertions that follow.
   */
  static void waitWhile(BooleanSupplier pending) throws Exception {
    for (int i = 0; i < 50 && pending.getAsBoolean(); i++) Thread.sleep(100);
  }
  // The tool's thread clears needApply before it rebuilds, and counts its ticks only between rebuilds
  static void applied(BooleanSupplier pending, IntSupplier ticks) throws Exception {
    waitWhile(pending);
    // Read once needApply is false; a later change of the counter means the rebuild that began
    // after the clear has finished.
    int t = ticks.getAsInt();
    waitWhile(() -> ticks.getAsInt() == t);
  }
  /**
   * Samples at a fraction of the image's size, so the checks hold whatever size the view fits to:
   * .25, .5 on an 800x600 image reads pixel (200, 300). The mask drops alpha.
   */
  static int at(BufferedImage b, double fx, double fy) { return b.getRGB((int) (fx * b.getWidth()), (int) (fy * b.getHeight())) & 0xFFFFFF; }
  static void assertNear(int want, int got) {
    // Checks the channels at shifts 0, 8 and 16, each within 3 levels, to absorb rounding in the
    // colour conversions; the failure message shows the whole colour in hex.
    for (int s = 0; s < 24; s += 8) assertEquals(Integer.toHexString(got), want >> s & 255, got >> s & 255, 3);
  }

  @Test public void saturationZeroMakesGreysAndRestoreGivesTheColoursBack() throws Exception {
    open(L, R);
    ABSat w = (ABSat) tool("ABSat");
    type(w.satTF, "0");
    edt(() -> w.apply.doClick());
    applied(() -> w.needApply, () -> w.countBefApply);
    // Brightness is kept, so each colour becomes the grey of its largest channel
    assertEquals(0xC8C8C8, at(v.leftFitBI, .25, .5));
    assertEquals(0xC8C8C8, at(v.leftFitBI, .75, .5));
    assertEquals(0xDCDCDC, at(v.rightFitBI, .5, .5));
    // The colours are read right after Restore, with no wait.
    edt(() -> w.restore.doClick());
    assertEquals(RED, at(v.leftFitBI, .25, .5));
    assertEquals(CYAN, at(v.rightFitBI, .5, .5));
  }

  @Test public void saturationByHueChangesOnlyItsSector() throws Exception {
    open(L, R);
    ABSat6 w = (ABSat6) tool("ABSat6");
    type(w.sat1TF, "-1");
    edt(() -> w.apply.doClick());
    applied(() -> w.needApply, () -> w.countBefApply);
    // Red's own offset -1 takes all its saturation; blue and cyan lie in other sectors
    assertEquals(0xC8C8C8, at(v.leftFitBI, .25, .5));
    assertEquals(BLUE, at(v.leftFitBI, .75, .5));
    assertEquals(CYAN, at(v.rightFitBI, .5, .5));
  }

  @Test public void labContrastZeroPutsBlackAndWhiteAtMidLightness() throws Exception {
    open(K, K);
    ABLab w = (ABLab) tool("ABLab");
    type(w.lContTF, "0");
    edt(() -> w.apply.doClick());
    applied(() -> w.needApply, () -> w.countBefApply);
    // Black and white halves both land on MID, within 3 levels per channel.
    assertNear(MID, at(v.leftFitBI, .25, .5));
    assertNear(MID, at(v.leftFitBI, .75, .5));
  }

  @Test public void labHalfContrastDarkensWhite() throws Exception {
    open(K, K);
    ABLab w = (ABLab) tool("ABLab");
    type(w.lContTF, "0.5");
    edt(() -> w.apply.doClick());
    applied(() -> w.needApply, () -> w.countBefApply);
    // L* 100 becomes 50 + 50 * 0.5 = 75, and black 25
    assertNear(0x10101 * (int) Math.round(255 * Math.pow(91 / 116.0, 3)), at(v.leftFitBI, .75, .5));
    assertNear(0x10101 * (int) Math.round(255 * Math.pow(41 / 116.0, 3)), at(v.leftFitBI, .25, .5));
  }

  /**
   * No pictures are opened: paint runs while the gamma field holds only "-", and the contrast
   * field's 0.5 must still reach labFilter.
   */
  @Test public void labChartPaintsWhileANumberIsTyped() throws Exception {
    ABLab w = (ABLab) tool("ABLab");
    type(w.lContTF, "0.5");
    type(w.lGammaTF, "-");
    BufferedImage b = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
    edt(() -> w.paint(b.getGraphics()));
    assertEquals(0.5, w.labFilter.lContCor, 0);
  }

  @Test public void trapezoidNarrowsTheLeftPictureAtTheBottom() throws Exception {
    open(L, R);
    ABTrap w = (ABTrap) tool("ABTrap");
    type(w.trapXLTF, "20");
    edt(() -> w.apply.doClick());
    // The trapezoid is waited on through needRedisplay alone, with no tick counter.
    waitWhile(() -> w.needRedisplay);
    // 20 % narrower at the bottom edge, wider at the top: only the bottom corners lose the picture
    assertEquals(0, at(v.leftFitBI, .02, .98));
    assertEquals(0, at(v.leftFitBI, .98, .98));
    assertEquals(RED, at(v.leftFitBI, .02, .02));
    assertEquals(BLUE, at(v.leftFitBI, .98, .5));
    // The right picture keeps its bottom corner colour, so only the left one is warped.
    assertEquals(CYAN, at(v.rightFitBI, .02, .98));
  }

  @Test public void abaLuxDarkDeghostingLiftsBlackToMidLightness() throws Exception {
    open(K, K);
    ABAbaLux w = (ABAbaLux) tool("ABAbaLux");
    type(w.darkTF, "100");
    edt(() -> w.apply.doClick());
    applied(() -> w.needApply, () -> w.countBefApply);
    // L* becomes 100 (L* + 100) / 200: black rises to 50, white stays 100
    assertNear(MID, at(v.finalBI, .25, .5));
    assertNear(0xFFFFFF, at(v.finalBI, .75, .5));
  }
}
