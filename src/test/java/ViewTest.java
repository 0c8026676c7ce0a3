/*
 * Checks the main window's view by driving its menu items, mouse and keys on the Swing event
 * thread, then reading pixels of finalBI, leftFitBI and rightFitBI and fields of ABView. Once per
 * class, start opens or reuses the main window and writes four pictures: two plain ones whose
 * squares differ by 10 pixels, and two sine textures offset by (6,4). After each test, reset turns
 * off Alternate and Burn, clears positions, filters and objects, refits and closes the histogram,
 * so no test inherits another's state. The helpers x, y, px and py map picture points to
 * fitted-image and panel coordinates.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import javax.swing.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// Issue 4: the view's own jobs, through the main window's View and Image menus, mouse and keys.
public class ViewTest extends TestHelp {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static AnaBuilderMain m;
  static ABView v;
  static File L, R, TL, TR;
  /**
   * The anaglyph checks mix these channels. Kind 0 at (40,40) gives 0xC896DC: red C8 from the
   * left, green 96 and blue DC from the right.
   */
  static final int LC = 0xC86432, RC = 0x1E96DC;

  // Plain colour, a 40x40 white square at (sx,80) and a black 10x10 mark in the top-left corner
  static File plain(String name, int c, int sx) throws Exception {
    // Black in the 10x10 corner, white for x in [sx,sx+40) and y in [80,120), colour c elsewhere.
    // R's square therefore sits 10 pixels right of L's.
    return pic(tmp.newFile(name), 320, 240, (x, y) -> x < 10 && y < 10 ? 0 : x >= sx && x < sx + 40 && y >= 80 && y < 120 ? 0xFFFFFF : c); }
  static File texture(String name, int dx, int dy) throws Exception {
    // The grey level 127 plus two sines stays within 27..227. Multiplying by 0x10101 copies it
    // into red, green and blue.
    return pic(tmp.newFile(name), 320, 240, (x, y) -> 0x10101 * (int) (127 + 50 * Math.sin((x - dx) / 9.0) + 50 * Math.sin((y - dy) / 6.0))); }

  @BeforeClass public static void start() throws Exception {
    m = main();
    v = m.abView;
    L = plain("L.png", LC, 100);
    R = plain("R.png", RC, 110);
    TR = texture("TR.png", 0, 0);
    TL = texture("TL.png", 6, 4);
  }

  @After public void reset() throws Exception {
    // A click toggles Alternate and Burn, so they are clicked only when selected. The plain
    // commands after them are clicked every time.
    for (String c : new String[] {"Alternate", "Burn"})
      if (item(c).isSelected()) click(c);
    for (String c : new String[] {"ResetPositions", "ResetFilters", "ClearObjects", "Interlaced-1", "Fit"}) click(c);
    edt(() -> {
      m.cropDivTF.setText("1");
      if (v.abHisto != null) v.abHisto.dispatchEvent(new WindowEvent(v.abHisto, WindowEvent.WINDOW_CLOSING));
    });
  }

  static void open(File left, File right) throws Exception {
    TestHelp.open(left, right);
    // Painting at once makes the panel show the new pair before pixels or its scale fields are
    // read.
    edt(() -> v.paintPanel.paintImmediately(v.paintPanel.getVisibleRect()));
  }

  // Point (x,y) of a 320x240 picture in the fitted images, and a point of those on the panel
  static int x(double x) { return (int) (x * v.finalBI.getWidth() / 320); }
  /**
   * Scales by the fitted size: with finalBI 480 high, y(40) is 80. The cast truncates.
   */
  static int y(double y) { return (int) (y * v.finalBI.getHeight() / 240); }
  /**
   * posX and posY offset the image in the panel and rs scales it. With posX 10 and rs 0.5, px(100)
   * is 60.
   */
  static int px(double x) { return (int) (v.paintPanel.posX + x * v.paintPanel.rs); }
  static int py(double y) { return (int) (v.paintPanel.posY + y * v.paintPanel.rs); }

  static BufferedImage shot() throws Exception {
    BufferedImage b = new BufferedImage(v.paintPanel.getWidth(), v.paintPanel.getHeight(), BufferedImage.TYPE_INT_RGB);
    // The panel paints into an off-screen image of its own size, so two shots can be compared
    // pixel by pixel.
    edt(() -> v.paintPanel.paint(b.getGraphics()));
    return b;
  }

  static void key(int code, char c) throws Exception {
    // CHAR_UNDEFINED sends a pressed key, such as an arrow. Any real char is sent as a typed key,
    // as '+' is.
    int id = c == KeyEvent.CHAR_UNDEFINED ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_TYPED;
    edt(() -> v.paintPanel.dispatchEvent(new KeyEvent(v.paintPanel, id, 0, 0, code, c))); }
  @Test public void anaglyphKindsAndColourSwap() throws Exception {
    open(L, R);
    int[] want = {0xC896DC, 0xC800DC, 0xC89600, 0xC89632, 0xC864DC, 0x8768F5};
    for (int k = 0; k < 6; k++) {
      click("Kind" + k);
      assertEquals("kind " + k, want[k], rgb(v.finalBI, x(40), y(40)));
    }
    click("Kind0");
    click("SwapColors");
    // Swapping takes red 1E from the right and green 64, blue 32 from the left.
    assertEquals(0x1E6432, rgb(v.finalBI, x(40), y(40)));
  }

  @Test public void differenceTransparencyAlternateBurn() throws Exception {
    open(L, L);
    click("flagDiff");
    // With one picture on both sides, the difference is black in the plain area and in the square.
    // OR-ing the two colours tests both at once.
    assertEquals(0, rgb(v.finalBI, x(40), y(40)) | rgb(v.finalBI, x(120), y(100)));
    click("flagDiff");
    open(L, R);
    click("flagTransp");
    // 0x737D87 is the channel-wise mean of LC and RC, e.g. red (0xC8+0x1E)/2 = 0x73.
    assertEquals(0x737D87, rgb(v.finalBI, x(40), y(40)));
    click("flagTransp");
    click("Alternate");
    assertEquals(LC, rgb(v.finalBI, x(40), y(40)));
    // Alternate shows the left picture first. The loop waits for alternSide to stop being
    // positive, and the check runs on the event thread to see the switched image.
    for (int i = 0; i < 100 && v.alternSide > 0; i++) Thread.sleep(50);
    edt(() -> assertEquals(RC, rgb(v.finalBI, x(40), y(40))));
    click("Alternate");
    assertEquals(0xC896DC, rgb(v.finalBI, x(40), y(40)));
    click("Burn");
    // Burn blackens the white square at (120,100) once burnState drops to zero. Turning Burn off
    // restores white.
    for (int i = 0; i < 100 && v.burnState > 0; i++) Thread.sleep(50);
    edt(() -> assertEquals(0, rgb(v.finalBI, x(120), y(100))));
    click("Burn");
    assertEquals(0xFFFFFF, rgb(v.finalBI, x(120), y(100)));
  }

  @Test public void panoramaColoursEdges() throws Exception {
    open(L, R);
    // Each right arrow moves the left picture one fitted pixel. Ten leave a black strip at
    // leftFitBI's left edge and a crop starting at x 9 or more.
    for (int i = 0; i < 10; i++) key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
    int mid = v.finalBI.getHeight() / 2;
    assertEquals(0, rgb(v.leftFitBI, 2, mid));
    assertTrue(v.cropRect.x >= 9);
    // Panorama fills that strip with the picture's colour and widens the crop to the full width,
    // keeping its y and height.
    click("flagPano");
    assertEquals(LC, rgb(v.leftFitBI, 2, mid));
    assertEquals(new Rectangle(0, (int) v.cropRect.y, v.finalBI.getWidth(), (int) v.cropRect.height), v.cropRect.getBounds());
    click("flagPano");
    click("ResetPositions");
    click("flagEdgeDetect");
    // Edge detection blackens the flat area, while the square's edge at (100,100) stays non-black.
    assertEquals(0, rgb(v.leftFitBI, x(40), y(40)));
    assertTrue(rgb(v.leftFitBI, x(100), y(100)) != 0);
    click("flagEdgeDetect");
    assertEquals(LC, rgb(v.leftFitBI, x(40), y(40)));
    open(TL, TR);
    // The textures hold many greys, and the 64-colour flag must cut leftFitBI to at most 64
    // distinct values.
    long before = colours(v.leftFitBI);
    click("flag64Color");
    assertTrue(before > 64 && colours(v.leftFitBI) <= 64);
  }

  static long colours(BufferedImage b) {
    return IntStream.of(b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth())).distinct().count(); }

  @Test public void mouseKeysSwapRotateReset() throws Exception {
    open(L, R);
    double rs = v.paintPanel.rs, w = v.finalBI.getWidth();
    // The left-button drag moves 40 panel pixels right and 20 down. leftDx is a fraction of the
    // fitted width, so it becomes 40/rs fitted pixels divided by w.
    drag(MouseEvent.BUTTON1, 0, 300, 300, 340, 320);
    assertEquals(40 / rs / w, v.leftDx, 1e-9);
    assertTrue(v.cropRect.x > 0 && v.cropRect.y > 0);
    // A point two pixels inside the moved square's corner (100,80) must be white.
    assertEquals(0xFFFFFF, rgb(v.leftFitBI, x(100) + (int) (40 / rs) + 2, y(80) + (int) (20 / rs) + 2));
    key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
    // One right arrow adds one fitted pixel, 1/w, on top of the drag.
    assertEquals(40 / rs / w + 1 / w, v.leftDx, 1e-9);
    key(KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED);
    key(KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED);
    assertTrue(v.leftR > 0 && v.leftHx > 1 && v.leftHy > 1);
    click("ResetPositions");
    assertEquals(new Rectangle(0, 0, (int) w, v.finalBI.getHeight()), v.cropRect.getBounds());
    click("invertLR");
    // invertLR swaps the files, so (40,40) shows the same colour as SwapColors did.
    assertTrue(v.leftFile.equals(R) && v.rightFile.equals(L));
    assertEquals(0x1E6432, rgb(v.finalBI, x(40), y(40)));
    click("rotate90p");
    // After +90 both 320x240 pictures are 240 wide, and their black marks sit top right.
    assertEquals(240, v.leftImage.getWidth(null));
    assertEquals(240, v.rightImage.getWidth(null));
    int right = v.finalBI.getWidth() - 2, bottom = v.finalBI.getHeight() - 2;
    assertEquals(0, rgb(v.leftFitBI, right, 1) | rgb(v.rightFitBI, right, 1));
    click("rotate90m");
    // rotate90pm turns the sides opposite ways. The left mark goes top right and the right mark
    // bottom left.
    click("rotate90pm");
    assertEquals(0, rgb(v.leftFitBI, right, 1) | rgb(v.rightFitBI, 1, bottom));
  }

  @Test public void manualCropGridAndSave() throws Exception {
    open(L, R);
    // A Shift right-button drag from picture point (90,70) draws a manual crop. Its
    // width-to-height ratio follows abOptions.shiftCrop, within 0.02.
    drag(MouseEvent.BUTTON3, InputEvent.SHIFT_DOWN_MASK, px(x(90)), py(y(70)), px(x(150)), py(y(90)));
    assertEquals(x(90), v.cropRectManu.x, 1);
    assertEquals(y(70), v.cropRectManu.y, 1);
    assertEquals(m.abOptions.shiftCrop, v.cropRectManu.width / v.cropRectManu.height, 0.02);
    // Crop div 3 draws two more vertical lines across the crop's rows: at a quarter and three quarters
    BufferedImage one = shot();
    edt(() -> m.cropDivTF.setText("3"));
    BufferedImage three = shot();
    Rectangle2D.Double r = v.cropRectManu;
    // A row an eighth down stays clear of the horizontal lines at a quarter and three quarters, so
    // only new vertical lines differ there.
    int row = py(r.y + r.height / 8), lines = 0;
    for (int i = px(r.x) + 2; i < px(r.x + r.width) - 2; i++) if (one.getRGB(i, row) != three.getRGB(i, row)) lines++;
    assertEquals(2, lines);
    // and two more horizontal lines across its columns, also at a quarter and three quarters
    int col = px(r.x + r.width / 8), n = 0;
    int[] at = new int[3];
    // The loop stops after three differing rows, and exactly two are expected.
    for (int j = py(r.y) + 2; j < py(r.y + r.height) - 2 && n < 3; j++) if (one.getRGB(col, j) != three.getRGB(col, j)) at[n++] = j;
    assertEquals(2, n);
    assertEquals(py(r.y + r.height / 4), at[0], 1);
    assertEquals(py(r.y + r.height * 3 / 4), at[1], 1);
    click("flagCropped");
    // In the cropped view the panel's image is as wide as the crop.
    assertEquals((int) v.cropRect.width, v.paintPanel.img.getWidth(null));
    click("flagCropped");
    // The saved file must measure cw/f by ch/f, so factResize is the fitted-to-full size ratio.
    // The crop itself must be left unchanged by the save.
    double f = v.factResize, cw = v.cropRect.width, ch = v.cropRect.height;
    File out = new File(tmp.getRoot(), "crop.png");
    answer(out.getPath(), 1);
    click("SaveAnaglyph");
    // Saved at full size: the same area, the white square (120,100) of the pictures at 30,30
    BufferedImage s = ImageIO.read(out);
    assertEquals(cw / f, s.getWidth(), 1);
    assertEquals(ch / f, s.getHeight(), 1);
    assertEquals(0xFFFFFF, rgb(s, 30, 30));
    assertEquals(cw, v.cropRect.width, 0.01);
    click("RemoveCrop");
    // Removing the crop brings back the whole fitted width.
    assertEquals(v.finalBI.getWidth(), v.cropRect.width, 0.5);
  }

  @Test public void displayInterlacingHistogram() throws Exception {
    open(L, R);
    ABViewPanel p = v.paintPanel;
    double scale = p.scale;
    for (String c : new String[] {"Zoomed", "ZoomIn"}) click(c);
    edt(() -> p.paintImmediately(p.getVisibleRect()));
    // Zoomed, then ZoomIn, gives 1.25 times the scale found after opening.
    assertEquals(scale * 1.25, p.rs, 0.01);
    for (String c : new String[] {"ZoomOut", "Fit"}) click(c);
    edt(() -> p.paintImmediately(p.getVisibleRect()));
    // Fit takes the smaller panel-to-image ratio. A 800x500 panel and a 640x480 image give
    // min(1.25, 1.04) = 1.04.
    assertEquals(Math.min(p.getWidth() / (double) p.img.getWidth(null), p.getHeight() / (double) p.img.getHeight(null)), p.rs, 1e-9);
    // Pixels (30,30), (31,30) and (30,31) of each interlaced kind
    int[][] want = {{0xC89632, 0x1E64DC, 0xC89632}, {LC, LC, RC}, {LC, RC, LC}, {LC, LC, LC}, {RC, RC, RC}};
    // Kind 1 alternates rows of the two pictures and kind 2 columns. Kinds 3 and 4 place them side
    // by side at double width, left first in 3 and right first in 4.
    for (int k = 0; k <= 4; k++) {
      click("Interlaced" + k);
      Image im = p.abInterlacer.getImage(1);
      BufferedImage b = new BufferedImage(im.getWidth(null), im.getHeight(null), BufferedImage.TYPE_INT_RGB);
      b.getGraphics().drawImage(im, 0, 0, null);
      assertEquals((k >= 3 ? 2 : 1) * p.img.getWidth(null), b.getWidth());
      assertArrayEquals("kind " + k, want[k], new int[] {rgb(b, 30, 30), rgb(b, 31, 30), rgb(b, 30, 31)});
      if (k >= 3) assertEquals(k == 3 ? RC : LC, rgb(b, b.getWidth() - 30, 30));
    }
    click("Histogram");
    int all = v.finalBI.getWidth() * v.finalBI.getHeight();
    // Red 200 (0xC8) counts L's plain area, which is every pixel minus the 40x40 square and the
    // 10x10 mark, within one percent.
    assertEquals(all - x(40) * y(40) - x(10) * y(10), v.abHisto.reds[200], all / 100);
    click("Kind1");
    // Kind 1 gives every pixel a green of 0.
    assertEquals(all, v.abHisto.greens[0], 0);
  }

  @Test public void autoFitMovesTheLeftPictureBack() throws Exception {
    open(TL, TR);
    click("AutoFit");
    // TL is TR moved by (6,4), so AutoFit should move the left picture back by -6/320 and -4/240,
    // within one pixel.
    assertEquals(-6 / 320., v.leftDx, 1 / 320.);
    assertEquals(-4 / 240., v.leftDy, 1 / 240.);
  }

  @Test public void textPlacedWithDepthAndItsLink() throws Exception {
    open(L, R);
    if (m.tools.get("ABBrush") != null) edt(() -> ((JFrame) m.tools.get("ABBrush")).setVisible(false));
    click("ABText");
    ABText t = (ABText) m.tools.get("ABText");
    edt(() -> { t.textTF.setText("XX"); t.linkTF.setText("http://a/b"); });
    // Waits up to five seconds for the tool to render the text before placing it.
    for (int n = 0; n < 50 && t.fontP.textBI == null; n++) Thread.sleep(100);
    mouse(MouseEvent.MOUSE_MOVED, 300, 300, 0, MouseEvent.NOBUTTON);
    // Four '+' keys raise the depth to 4 before the click places the object.
    for (int i = 0; i < 4; i++) key(KeyEvent.VK_UNDEFINED, '+');
    mouse(MouseEvent.MOUSE_CLICKED, 300, 300, 0, MouseEvent.BUTTON1);
    edt(() -> t.setVisible(false));
    // After the tool is hidden, moving away must leave no brush on the view.
    mouse(MouseEvent.MOUSE_MOVED, 10, 10, 0, MouseEvent.NOBUTTON);
    assertNull(v.brush);
    assertEquals(1, v.abObjects.size());
    ABObject o = (ABObject) v.abObjects.elementAt(0);
    assertEquals(4, o.Z, 0);
    // The first black pixel of the text on its middle row: 2*Z further right in the left view
    int row = (int) o.Y, lx = -1, rx = -1;
    for (int x = 0; x < v.finalBI.getWidth(); x++) {
      if (lx < 0 && rgb(v.leftFitBI, x, row) == 0) lx = x;
      if (rx < 0 && rgb(v.rightFitBI, x, row) == 0) rx = x;
    }
    assertTrue(rx > 0);
    assertEquals(8, lx - rx);
    File out = new File(tmp.getRoot(), "linked.png");
    answer(out.getPath(), 1);
    click("SaveLinkMap");
    // Line two of the .sbl file written beside the saved picture ends with the link.
    assertTrue(Files.readAllLines(new File(out + ".sbl").toPath()).get(1).endsWith(" http://a/b"));
  }

  @Test public void threeFiltersAndARefusedLine() throws Exception {
    open(L, R);
    // The desaturation filter's parameter line, typed into the input pane by answer.
    String desat = "WR 1.0 ThRH 0.5 RtoGB 1.0 GfromR 0.5 BfromR 0.5 ThRL 0.0 RfromGB 0.0 GtoR 0.0 BtoR 0.0 Zone 0";
    answer(desat, 1);
    click("desatFilter");
    assertEquals(0xAF703E, rgb(v.leftFitBI, x(40), y(40)));
    assertEquals(RC, rgb(v.rightFitBI, x(40), y(40)));
    assertEquals("Filter=[Desat]", m.statusFilterL.getText());
    click("flagNoFilter");
    assertEquals(LC, rgb(v.leftFitBI, x(40), y(40)));
    assertEquals("Filter=", m.statusFilterL.getText());
    click("flagNoFilter");
    messages.clear();
    ABDesatFilter d = v.desatFilter;
    // Two dialogs follow: the input pane, answered with an empty line, then the pane reporting the
    // unreadable line.
    answer("", 2);
    click("desatFilter");
    // The dialog shows the current values; a line that can't be read is reported, the filter stays
    assertEquals("[" + desat + ", Valeurs illisibles : ]", messages.toString());
    assertSame(d, v.desatFilter);
    click("ResetFilters");
    answer("WR 1 ThRH 0.3 RtoGB 0.1 GfromR 0.1 BfromR 0.1 ThRL 0 RfromGB 0 GtoR 0 BtoR 0", 1);
    click("deghostFilter");
    // Deghost changes both sides, unlike desaturation, which left the right unchanged.
    assertEquals(0xCC5F2D, rgb(v.leftFitBI, x(40), y(40)));
    assertEquals(0x278CD2, rgb(v.rightFitBI, x(40), y(40)));
    answer("redG 20 redGDark 0 redGMid 0 redGLight 0 redGDarkBand 0 redGMidBand 0 redGLightBand 0 cyanG 0 cyanGDark 0"
      + " cyanGMid 0 cyanGLight 0 cyanGDarkBand 0 cyanGMidBand 0 cyanGLightBand 0 keepRC TRUE keepCC false", 1);
    click("ghostBusterFilter");
    // keepRC TRUE keeps the red as it was (0xBF without it)
    assertEquals(0xC98CD2, rgb(v.finalBI, x(40), y(40)));
    // The status lists the filters still applied, in order.
    assertEquals("Filter=[Deghost][BG]", m.statusFilterL.getText());
  }
}
