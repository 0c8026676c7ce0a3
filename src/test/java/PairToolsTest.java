import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.File;
import java.util.Random;
import java.util.function.IntBinaryOperator;
import javax.swing.JFrame;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// Issue 11: the Tools windows working on the pair, through their own buttons
public class PairToolsTest extends TestHelp {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static final int LC = 0xC86432, RC = 0x1E96DC;
  static AnaBuilderMain m;
  static ABView v;

  @BeforeClass public static void start() throws Exception {
    m = main();
    v = m.abView;
  }

  @After public void reset() throws Exception {
    for (String n : new String[] {"ABDiffCorrector", "ABDepther", "ABExpMerger3", "ABExpMerger", "ABNoiseReducer", "ABBrush"})
      if (m.tools.get(n) != null) edt(() -> ((JFrame) m.tools.get(n)).setVisible(false));
    for (String c : new String[] {"RemoveCrop", "ResetFilters", "ClearObjects", "Fit"}) click(c);
  }

  static <T> T open(File l, File r, String tool) throws Exception {
    open(l, r);
    click(tool);
    return (T) m.tools.get(tool);
  }
  static int[] pixels(Image im, int w, int h) throws Exception {
    int[] p = new int[w * h];
    assertTrue(new PixelGrabber(im, 0, 0, w, h, p, 0, w).grabPixels(5000));
    return p;
  }
  static int grey(int rgb) { return rgb >> 8 & 255; }
  static double variance(int[] p) {
    double s = 0, q = 0;
    for (int c : p) { s += grey(c); q += grey(c) * grey(c); }
    return q / p.length - s * s / p.length / p.length;
  }

  @Test public void diffCorrectorBringsTheRightPictureToTheLeftBrightness() throws Exception {
    ABDiffCorrector d = open(pic(tmp.newFile("dl.png"), 320, 240, (x, y) -> x < 160 ? 0xC0C0C0 : 0x404040),
      pic(tmp.newFile("dr.png"), 320, 240, (x, y) -> 0x808080), "ABDiffCorrector");
    edt(() -> { d.correctBlurHTF.setText("5"); d.correctBlurVTF.setText("5"); d.correctB.doClick(); });
    int w = (int) v.cropRect.width, h = (int) v.cropRect.height;
    int[] p = pixels(d.newRightI, w, h);
    // Right grey 0x80 under the left's 0xC0 half, then under its 0x40 half
    assertEquals(0xC0, grey(p[w * (h / 2) + w / 4]));
    assertEquals(0x40, grey(p[w * (h / 2) + 3 * w / 4]));
  }

  @Test public void depthMapGreyFollowsTheShiftOfThePair() throws Exception {
    int[] t = new Random(1).ints(420, 0, 0x1000000).toArray();
    // The right picture's middle is the left one moved 5 pixels left: 10 once fitted to 800 wide
    ABDepther d = open(pic(tmp.newFile("tl.png"), 400, 40, (x, y) -> t[x]),
      pic(tmp.newFile("tr.png"), 400, 40, (x, y) -> t[x >= 130 && x < 270 ? x + 5 : x]), "ABDepther");
    edt(() -> d.goB.doClick());
    int row = d.leftBI.getHeight() / 2;
    // Grey 127 is no shift
    assertArrayEquals(new int[] {127, 137, 127},
      new int[] {grey(d.leftBI.getRGB(120, row)), grey(d.leftBI.getRGB(400, row)), grey(d.leftBI.getRGB(680, row))});
    // The right picture is the left one moved 10 pixels right: each line's walk reaches the left
    // border before the right one, and blackens none of the other side's pixels
    open(pic(tmp.newFile("ul.png"), 400, 40, (x, y) -> t[x + 10]), pic(tmp.newFile("ur.png"), 400, 40, (x, y) -> t[x]));
    edt(() -> d.goB.doClick());
    for (int y = 0; y < d.leftBI.getHeight(); y++) assertNotEquals(0, grey(d.leftBI.getRGB(d.leftBI.getWidth() - 1, y)));
  }

  @Test public void edgeMergerKeepsTheDetailedSideOfEachArea() throws Exception {
    IntBinaryOperator stripes = (x, y) -> x / 8 % 2 == 0 ? 0xFFFFFF : 0;
    ABExpMerger3 e = open(pic(tmp.newFile("el.png"), 320, 240, (x, y) -> x < 160 ? stripes.applyAsInt(x, y) : 0x808080),
      pic(tmp.newFile("er.png"), 320, 240, (x, y) -> x >= 160 ? stripes.applyAsInt(x, y) : 0x808080), "ABExpMerger3");
    // White stripes 5 pixels right of their edge, where only one picture has edges (they trail rightward)
    assertTrue(grey(e.fusBI.getRGB(45, 300)) > 0xF0);
    assertTrue(grey(e.fusBI.getRGB(685, 300)) > 0xF0);
  }

  @Test public void noiseReducerSmoothsTheLeftPicture() throws Exception {
    int[] n = new Random(2).ints(800 * 600, 98, 158).map(g -> g * 0x10101).toArray();
    File noisy = pic(tmp.newFile("nl.png"), 800, 600, (x, y) -> n[x + 800 * y]);
    ABNoiseReducer r = open(noisy, pic(tmp.newFile("nr.png"), 800, 600, (x, y) -> 0x808080), "ABNoiseReducer");
    edt(() -> r.mergeB.doClick());
    assertTrue(variance(pixels(r.newLeftI, 800, 600)) < variance(n) / 2);
    // A zone of one pixel leaves each pixel as it is
    edt(() -> { r.sizeHTF.setText("1"); r.sizeVTF.setText("1"); r.mergeB.doClick(); });
    assertEquals(n[1234] & 0xFFFFFF, pixels(r.newLeftI, 800, 600)[1234] & 0xFFFFFF);
  }

  @Test public void expMergerBlurKeepsAPlainMaskPlainUpToItsEdges() throws Exception {
    // A dark left picture is opaque all over, so its blurred mask stays opaque, with an odd blur
    // size or with a blur one pixel wide
    ABExpMerger e = open(pic(tmp.newFile("xl.png"), 320, 240, (x, y) -> 0x404040), pic(tmp.newFile("xr.png"), 320, 240, (x, y) -> 0xFFFFFF), "ABExpMerger");
    for (String[] b : new String[][] {{"3", "3"}, {"1", "4"}}) {
      edt(() -> { e.transpBlurHTF.setText(b[0]); e.transpBlurVTF.setText(b[1]); e.tranpNoiseTF.setText("0"); e.mergeB.doClick(); });
      Raster k = ((BufferedImage) e.maskI).getRaster();
      int w = k.getWidth(), h = k.getHeight();
      for (int[] p : new int[][] {{w / 2, h / 2}, {w - 1, h / 2}, {w / 2, h - 1}, {0, 0}})
        assertTrue(b[0] + "x" + b[1] + " at " + p[0] + "," + p[1], k.getSample(p[0], p[1], 0) >= 250);
    }
  }

  @Test public void brushTakenFromTheCroppedAreaIsStampedByAClick() throws Exception {
    // A white square at x 100..140 on the left, 130..170 on the right; the drag takes 300..500 x 250..400 once fitted to 800x600
    ABBrush b = open(pic(tmp.newFile("bl.png"), 320, 240, (x, y) -> x >= 100 && x < 140 && y >= 80 && y < 120 ? 0xFFFFFF : LC),
      pic(tmp.newFile("br.png"), 320, 240, (x, y) -> x >= 130 && x < 170 && y >= 80 && y < 120 ? 0xFFFFFF : RC), "ABBrush");
    ABViewPanel p = v.paintPanel;
    edt(() -> p.paintImmediately(p.getVisibleRect()));
    int x0 = (int) (p.posX + 300 * p.rs), y0 = (int) (p.posY + 250 * p.rs), x1 = (int) (p.posX + 500 * p.rs), y1 = (int) (p.posY + 400 * p.rs);
    drag(MouseEvent.BUTTON3, 0, x0, y0, x1, y1);
    edt(() -> b.loadAOIB.doClick());
    BufferedImage l = b.brushP.leftBI, r = b.brushP.rightBI;
    assertEquals(200, l.getWidth(), 2);
    assertEquals(150, r.getHeight(), 2);
    assertArrayEquals(new int[] {0xFFFFFF, LC, RC, 0xFFFFFF},
      new int[] {l.getRGB(3, 3) & 0xFFFFFF, l.getRGB(60, 3) & 0xFFFFFF, r.getRGB(3, 3) & 0xFFFFFF, r.getRGB(60, 3) & 0xFFFFFF});
    // Stamped on the left picture's white square, the brush's plain middle covers it (its white is
    // transparent); on the right one's, the right brush's plain corner
    for (int i = 0; i < 50 && b.brushP.leftBrushBI == null; i++) Thread.sleep(100);
    assertEquals(0xFFFFFF, v.leftFitBI.getRGB(300, 250) & 0xFFFFFF);
    assertEquals(0xFFFFFF, v.rightFitBI.getRGB(350, 250) & 0xFFFFFF);
    int sx = (int) (p.posX + 300 * p.rs), sy = (int) (p.posY + 250 * p.rs);
    mouse(MouseEvent.MOUSE_MOVED, sx, sy, 0, MouseEvent.NOBUTTON);
    mouse(MouseEvent.MOUSE_CLICKED, sx, sy, 0, MouseEvent.BUTTON1);
    assertEquals(1, v.abObjects.size());
    // Once the window is closed, the pointer's next move takes the brush's preview off the view
    edt(() -> b.setVisible(false));
    mouse(MouseEvent.MOUSE_MOVED, 0, 0, 0, MouseEvent.NOBUTTON);
    assertNull(v.brush);
    assertEquals(LC, v.leftFitBI.getRGB(300, 250) & 0xFFFFFF);
    assertEquals(RC, v.rightFitBI.getRGB(350, 250) & 0xFFFFFF);
  }
}
