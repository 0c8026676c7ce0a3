/*
 * Repeats the main jobs as a new user would, on a main window of its own started through
 * AnaBuilder.main. It checks tool windows, saved link maps, borders, frames and zoom. start writes
 * four 640x480 pictures, two pairs in different colours, each with a black square at (300,220);
 * stop disposes the tool windows and the main frame. Each test opens a pair first and sets back
 * the settings it changed, such as borders, frame, resizing, objects, crop or zoom.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// Issue 9: faults seen when the jobs were tried as a new user would
public class FaultsTest extends TestHelp {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static AnaBuilderMain m;
  static ABView v;
  static File A1, A2, B1, B2;

  // 640x480 of one colour with a black square at (300,220)
  static File pic(String name, int c) throws Exception {
    return pic(tmp.newFile(name), 640, 480, (x, y) -> x >= 300 && x < 340 && y >= 220 && y < 260 ? 0 : c);
  }

  @BeforeClass public static void start() throws Exception {
    // A window of its own: its tool windows are not built yet
    edt(() -> AnaBuilder.main(new String[0]));
    m = AnaBuilder.anaBuilderMain;
    v = m.abView;
    // A1 and A2 form the first pair, B1 and B2 the second.
    A1 = pic("a1.png", 0xC83264);
    A2 = pic("a2.png", 0x1E78DC);
    B1 = pic("b1.png", 0x3CC828);
    B2 = pic("b2.png", 0xF0F014);
  }

  @AfterClass public static void stop() throws Exception {
    edt(() -> {
      for (Object w : m.tools.values()) ((Window) w).dispose();
      m.ab.frameMain.dispose();
    });
  }


  @Test public void windowsCopyingThePairOrItsResultAreBuiltAfreshForANewPair() throws Exception {
    open(A1, A2);
    // These tools hold a copy of the pair or its result, so opening a new pair must replace them.
    String[] copying = {"ABPrint", "ABExpMerger3", "ABPhanto", "ABDiffCorrector", "ABExpMerger", "ABNoiseReducer", "ABDepther"};
    JFrame[] before = new JFrame[copying.length];
    for (int i = 0; i < copying.length; i++) {
      click(copying[i]);
      before[i] = (JFrame) m.tools.get(copying[i]);
    }
    click("ABStd");
    // Standard colours is kept, to check that it survives a new pair.
    JFrame std = (JFrame) m.tools.get("ABStd");
    open(B1, B2);
    for (int i = 0; i < copying.length; i++) {
      click(copying[i]);
      assertNotSame(copying[i], before[i], m.tools.get(copying[i]));
      // The old window must be disposed, not only hidden.
      assertFalse(copying[i], before[i].isDisplayable());
    }
    click("ABStd");
    assertSame(std, m.tools.get("ABStd"));
    ABPrint pr = (ABPrint) m.tools.get("ABPrint");
    BufferedImage page = new BufferedImage(pr.previewP.getWidth(), pr.previewP.getHeight(), BufferedImage.TYPE_INT_RGB);
    edt(() -> pr.previewP.paint(page.getGraphics()));
    // The rebuilt Print window shows the new pair's anaglyph, the same as the view.
    assertEquals(rgb(v.finalBI, 5, 5), rgb((BufferedImage) pr.images.get(0), 5, 5));
    // Red 0x3C comes from B1, and green 0xF0 and blue 0x14 from B2.
    assertEquals(0x3CF014, rgb(v.finalBI, 5, 5));
    for (String n : copying) edt(() -> ((JFrame) m.tools.get(n)).setVisible(false));
  }

  @Test public void stampedTextKeepsItsPlaceInFullSizeSavesAndAFailedSaveKeepsTheResizedView() throws Exception {
    open(A1, A2);
    // 800/640 = 1.25: the 640x480 pictures are shown at 800x600.
    assertEquals(1.25, v.factResize, 1e-9);
    // Tools -> Text draws its default text as soon as it opens
    click("ABText");
    ABViewPanel p = v.paintPanel;
    edt(() -> p.paintImmediately(p.getVisibleRect()));
    // View point (200,150) mapped to panel pixels through the panel's offset and scale.
    int x = (int) Math.round(p.posX + 200 * p.rs), y = (int) Math.round(p.posY + 150 * p.rs);
    // The move shows the text as a brush before the click stamps it.
    mouse(MouseEvent.MOUSE_MOVED, x, y, 0, MouseEvent.NOBUTTON);
    assertNotNull(v.brush);
    mouse(MouseEvent.MOUSE_CLICKED, x, y, 0, MouseEvent.BUTTON1);
    edt(() -> ((JFrame) m.tools.get("ABText")).setVisible(false));
    File out = new File(tmp.getRoot(), "crossed.png");
    answer(out.getPath(), 1);
    click("SaveLinkMap");
    String[] line = Files.readAllLines(new File(out + ".sbl").toPath()).get(1).split(" ");
    // The link map is saved at full size: 200/1.25=160 and 150/1.25=120, within a pixel.
    assertEquals(160, Integer.parseInt(line[0]), 1);
    assertEquals(120, Integer.parseInt(line[1]), 1);
    ABObject o = (ABObject) v.abObjects.elementAt(0);
    // The object itself keeps view coordinates after the full-size save.
    assertEquals(200, o.X, 1);
    // A border that is not a number makes the next save fail.
    edt(() -> m.abBorderer.blackBorderTF.setText("ten"));
    messages.clear();
    answer(new File(tmp.getRoot(), "ana.png").getPath(), 2);
    click("SaveAnaglyph");
    edt(() -> m.abBorderer.blackBorderTF.setText("0"));
    assertTrue(messages.toString(), messages.get(0).startsWith("Une erreur s'est produite"));
    // After the failed save, both the view's resize factor and the object's place are unchanged.
    assertEquals(1.25, v.factResize, 1e-9);
    assertEquals(200, o.X, 1);
    click("ClearObjects");
  }

  @Test public void linkMapObjectsFireTheirLinksWhereTheCroppedResizedBorderedOrFramedPictureShowsThem() throws Exception {
    open(A1, A2);
    ABViewPanel p = v.paintPanel;
    ABBorderer bo = m.abBorderer;
    edt(() -> p.paintImmediately(p.getVisibleRect()));
    click("ABText");
    ABText t = (ABText) m.tools.get("ABText");
    // A red fill lets the text be found by colour in the saved picture; updateFont applies the
    // fill and the link b1.png.
    edt(() -> { t.fontP.fillColor = Color.red; t.linkTF.setText("b1.png"); t.updateFont(); });
    int x = (int) (p.posX + 300 * p.rs), y = (int) (p.posY + 250 * p.rs);
    mouse(MouseEvent.MOUSE_MOVED, x, y, 0, MouseEvent.NOBUTTON);
    mouse(MouseEvent.MOUSE_CLICKED, x, y, 0, MouseEvent.BUTTON1);
    // Closed, the Text window's preview leaves the view with the pointer's next move
    edt(() -> t.setVisible(false));
    // Moves the pointer so that the closed Text window's preview leaves the view.
    mouse(MouseEvent.MOUSE_MOVED, 0, 0, 0, MouseEvent.NOBUTTON);
    // A right drag crops 100..500 x 100..400 of the view; the save fits 800x600 with 40-pixel
    // orange borders, more than half the link's height; then in a frame whose hole is off centre
    int x0 = (int) (p.posX + 100 * p.rs), y0 = (int) (p.posY + 100 * p.rs), x1 = (int) (p.posX + 500 * p.rs), y1 = (int) (p.posY + 400 * p.rs);
    drag(MouseEvent.BUTTON3, 0, x0, y0, x1, y1);
    edt(() -> bo.blackBorder2TF.setText("40"));
    click("ResizeOut");
    // A 500x400 green frame with a white hole at 150..450 x 50..250, nearer the right and top
    // edges.
    File frame = pic(tmp.newFile("frame.png"), 500, 400, (i, j) -> i >= 150 && i < 450 && j >= 50 && j < 250 ? 0xFFFFFF : 0x00FF00);
    for (int k = 0; k < 2; k++) {
      File out = new File(tmp.getRoot(), "linked" + k + ".png");
      answer(out.getPath(), 1);
      click("SaveLinkMap");
      BufferedImage s = ImageIO.read(out);
      int w = s.getWidth() / 2, h = s.getHeight();
      // The 400x300 crop fits 800x600 at twice its size, and 40 on each side gives 880 per view.
      if (k == 0) assertEquals(880, w);
      else {
        // The panel fills the hole: the first pixel inside its right and bottom edges is the border's
        int i = w - 1, j = h - 1;
        while (rgb(s, i, h * 150 / 400) == 0x00FF00) i--;
        while (rgb(s, w * 300 / 500, j) == 0x00FF00) j--;
        // Scanning inward from the right and bottom edges along the hole's middle row and column,
        // the first pixel that is not green must be the orange border.
        assertEquals(0xFF9650, rgb(s, i, h * 150 / 400));
        assertEquals(0xFF9650, rgb(s, w * 300 / 500, j));
      }
      // The red text's middle in the saved picture's first view
      int[] box = {w, h, 0, 0};
      // The bounding box of the red pixels in the first view.
      for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++)
          if (rgb(s, i, j) == 0xFF0000) box = new int[] {Math.min(box[0], i), Math.min(box[1], j), Math.max(box[2], i), Math.max(box[3], j)};
      int cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2;
      // The .sbl places the text there, in the first view's pixels (its glyphs lie 4 px right of its middle)
      String[] link = Files.readAllLines(new File(out + ".sbl").toPath()).get(1).split(" ");
      // The .sbl position must fall within 6 pixels of the drawn text's middle.
      assertEquals(cx, Integer.parseInt(link[0]), 6);
      assertEquals(cy, Integer.parseInt(link[1]), 6);
      StereoBeePanel b = openViewer(out.getPath());
      paint(b);
      // Maps the saved picture's pixel to the viewer panel through its crop, scale and paint
      // offset.
      int bx = b.paintX + (int) ((cx - b.cropX) * b.paintFact), by = b.paintY + (int) ((cy - b.cropY) * b.paintFact);
      edt(() -> {
        // Moving onto the link first and then pressing there opens the linked picture.
        b.mouseMoved(new MouseEvent(b.imgPanel, MouseEvent.MOUSE_MOVED, 0, 0, bx, by, 0, false));
        b.mousePressed(new MouseEvent(b.imgPanel, MouseEvent.MOUSE_PRESSED, 0, 0, bx, by, 1, false));
      });
      waitLoaded(b);
      edt(() -> b.dispose());
      // The press loaded b1.png, the text's link.
      assertEquals("b1.png", b.imageName);
      // Only the first pass goes on to choose the frame.
      if (k > 0) continue;
      // The frame is chosen through the Borders window's Frame button and the standard dialog
      edt(() -> m.abOptions.imageLoaderC.select("standard dialog"));
      answer(frame.getPath(), 1);
      // Frame picks the file through the standard dialog with the answer queued above; the check
      // box turns the frame on.
      edt(() -> { bo.frameB.doClick(); bo.frameCB.doClick(); });
    }
    // Removes the frame and the border so that later tests save plain pictures.
    edt(() -> { bo.frameCB.setSelected(false); bo.framePath = null; bo.loadFrame(); bo.blackBorder2TF.setText("0"); });
    click("ResizeOut");
    click("ClearObjects");
    click("RemoveCrop");
  }

  @Test public void zoomInAndOutZoomTheFittedDisplay() throws Exception {
    open(A1, A2);
    click("Fit");
    ABViewPanel p = v.paintPanel;
    edt(() -> p.paintImmediately(p.getVisibleRect()));
    double fit = p.rs;
    click("ZoomIn");
    edt(() -> p.paintImmediately(p.getVisibleRect()));
    // Each ZoomIn multiplies the scale by 1.25. Two ZoomOuts from fit*1.25 then give fit/1.25.
    assertEquals(fit * 1.25, p.rs, 0.01);
    click("ZoomOut");
    click("ZoomOut");
    edt(() -> p.paintImmediately(p.getVisibleRect()));
    assertEquals(fit / 1.25, p.rs, 0.01);
    click("Fit");
  }
}
