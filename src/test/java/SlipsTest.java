import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// Issue 6: plain slips that gave wrong results.
public class SlipsTest extends TestHelp {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static AnaBuilderMain abM;
  static ABView v;

  @BeforeClass public static void start() throws Exception {
    AnaBuilder.main(new String[0]);
    abM = AnaBuilder.anaBuilderMain;
    v = abM.abView;
    // left: white top half, light grey bottom half; right: black with a red band at x 20..39
    BufferedImage l = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), r = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 200; x++)
      for (int y = 0; y < 100; y++) {
        l.setRGB(x, y, y < 50 ? 0xffffff : 0xe0e0e0);
        r.setRGB(x, y, x >= 20 && x < 40 ? 0xff0000 : 0);
      }
    File lf = tmp.newFile("l.png"), rf = tmp.newFile("r.png");
    ImageIO.write(l, "png", lf);
    ImageIO.write(r, "png", rf);
    abM.openImage(true, lf);
    abM.openImage(false, rf);
  }

  @AfterClass public static void stop() {
    for (Window w : Window.getWindows()) w.dispose();
  }

  // The phantogram window, shown on the event thread, which also draws its canvases
  static ABPhanto phanto() throws Exception {
    ABPhanto[] ph = new ABPhanto[1];
    edt(() -> ph[0] = (ABPhanto) abM.showTool("ABPhanto"));
    return ph[0];
  }

  static void rebuild() {
    v.zeroImageTmp();
    v.buildFinalBI();
  }

  @Test public void phantoAutoMakerTakesFourCornersAndFillsTheFields() throws Exception {
    ABPhanto ph = phanto();
    // From a view tilted 45 degrees, twice as wide as high
    edt(() -> { ph.rxTF.setText("45.0"); ph.xyRatioTF.setText("2.0"); });
    ABPhantoMaker m = null;
    // Without a window manager the maker window can keep its packed size, too small to click on: open it again
    for (int i = 0; i < 5 && (m == null || m.myImg.getWidth() < 500); i++) {
      if (m != null) m.dispose();
      edt(() -> ph.autoLB.doClick());
      for (Window w : Window.getWindows()) if (w instanceof ABPhantoMaker && w.isShowing()) m = (ABPhantoMaker) w;
    }
    ABPhantoMaker mk = m;
    // Three corners are refused with a message; the fourth lets Go fit the view to them
    click(mk, 100, 80);
    click(mk, 400, 80);
    click(mk, 420, 300);
    messages.clear();
    answer("", 1);
    edt(() -> mk.goB.doClick());
    assertTrue(messages.toString(), messages.get(0).contains("4 points"));
    click(mk, 80, 300);
    edt(() -> mk.goB.doClick());
    assertFalse(mk.isShowing());
    ABPhantoGL gl = mk.abPhantoGl;
    assertNotEquals("45.0", ph.rxTF.getText());
    assertEquals(gl.xrot + " " + -gl.camX * 100 + " " + gl.xyRatio + " " + gl.fov + " " + gl.camY,
      ph.rxTF.getText() + " " + ph.xLeftTF.getText() + " " + ph.xyRatioTF.getText() + " " + ph.fovTF.getText() + " " + ph.yCamTF.getText());
    edt(() -> ph.setVisible(false));
  }

  static void click(ABPhantoMaker m, int x, int y) {
    m.mainP.dispatchEvent(new MouseEvent(m.mainP, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
  }

  @Test public void expMergerFollowsTheCrop() throws Exception {
    edt(() -> { v.leftDx = 0.1; rebuild(); });
    click("ABExpMerger");
    ABExpMerger m = (ABExpMerger) abM.tools.get("ABExpMerger");
    sized(m, (int) (abM.ab.screenSize.width * 0.8), (int) (abM.ab.screenSize.height * 0.8));
    JPanel p = m.newImgPanel;
    int shift = InputEvent.SHIFT_DOWN_MASK;
    // No blur nor noise; a Shift drag over the panel's third quarter adds an opaque rectangle, then Merge
    edt(() -> {
      int pw = p.getWidth(), ph = p.getHeight();
      m.transpBlurHTF.setText("0");
      m.transpBlurVTF.setText("0");
      m.tranpNoiseTF.setText("0");
      p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, shift, pw / 2, 0, 1, false, MouseEvent.BUTTON1));
      p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_DRAGGED, 0, shift, pw * 3 / 4, ph, 1, false, MouseEvent.NOBUTTON));
      p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, shift, pw * 3 / 4, ph, 1, false, MouseEvent.BUTTON1));
      m.mergeB.doClick();
      v.leftDx = 0;
    });
    BufferedImage mask = (BufferedImage) m.maskI;
    int w = mask.getWidth(), y = mask.getHeight() / 4;
    assertEquals(w / 9, (int) v.cropRect.x);
    // white is transparent (0) up to the crop's right edge; the opaque rectangle covers 0.5w..0.75w
    assertEquals(0, mask.getRaster().getSample(w * 19 / 20, y, 0));
    assertEquals(255, mask.getRaster().getSample(w * 7 / 10, y, 0));
    assertEquals(0, mask.getRaster().getSample(w * 9 / 20, y, 0));
    File saveTo = new File(tmp.getRoot(), "merge.png");
    answer(saveTo.getPath(), 1);
    edt(() -> m.saveB.doClick());
    edt(() -> rebuild());
    edt(() -> m.setVisible(false));
    // through the transparent left, the right picture's crop shows, starting with its red band
    assertEquals(0xff0000, ImageIO.read(saveTo).getRGB(w / 20, y) & 0xffffff);
  }

  @Test public void stdLRCorrectionRefreshesPreview() throws Exception {
    ABStd s = (ABStd) abM.showTool("ABStd");
    Thread.sleep(300);
    SwingUtilities.invokeAndWait(() -> {});
    byte[] before = s.redR.clone();
    s.lrCorrectionTF.setText("2.0");
    for (int i = 0; i < 20 && Arrays.equals(before, s.redR); i++) Thread.sleep(50);
    boolean same = Arrays.equals(before, s.redR);
    s.lrCorrectionTF.setText("1.0");
    assertFalse(same);
  }

  @Test public void phantoStereoPushesTheRenderedPicture() throws Exception {
    Image l = v.leftImage, r = v.rightImage;
    ABPhanto ph = phanto();
    BufferedImage[] shot = new BufferedImage[1];
    // a flat, square view straight at the picture
    edt(() -> {
      ph.rxTF.setText("0");
      ph.xyRatioTF.setText("1");
      ph.actionPerformed(new ActionEvent(ph.showB, 0, ""));
      ph.actionPerformed(new ActionEvent(ph.exportB, 0, ""));
      shot[0] = (BufferedImage) v.leftImage;
      v.leftImage = l;
      v.rightImage = r;
      rebuild();
      ph.dispose();
    });
    // the flat view shows the left picture: white top half, light grey bottom half
    int w = shot[0].getWidth(), h = shot[0].getHeight();
    assertEquals(0xffffff, shot[0].getRGB(w / 2, h / 3) & 0xffffff);
    assertEquals(0xe0e0e0, shot[0].getRGB(w / 2, h * 2 / 3) & 0xffffff);
  }
}
