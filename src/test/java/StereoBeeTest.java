/*
 * Tests the StereoBee viewer both as an application and as an applet inside AppletHost, using
 * picture pairs written under target. pair writes a 200x150 PNG with one colour on each half, plus
 * an optional .sbl file beside it. openApp builds pair.png and b.png, whose .sbl files link each
 * to the other, adds a comment for pair.png and opens the viewer. Colours are read back through
 * shown, which maps view pixel (10, 10) through the panel's paint offset, crop and zoom. Every
 * frame is disposed after each test.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StereoBeeTest extends TestHelp {
  // Under target/ so that the applet host's document base (the working folder) reaches the files.
  @Rule public TemporaryFolder tmp=new TemporaryFolder(new File("target"));
  /**
   * Includes the alpha byte FF because it is compared with unmasked getRGB results.
   */
  static final int ANA=0xFFDC6496; // red 220 of the right half, green 100 / blue 150 of the left half
  /**
   * URL passed to showDocument by the browse button, recorded by the AppletHost subclass in
   * clickApplet.
   */
  URL browsed;

  @After public void close() {
    for (Frame f : Frame.getFrames()) f.dispose();
  }

  /**
   * Pixels with x below 100 get left, the rest right; a null sbl writes no link file.
   */
  File pair(String name, int left, int right, String sbl) throws Exception {
    BufferedImage b=new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
    for (int y=0; y<150; y++) for (int x=0; x<200; x++) b.setRGB(x, y, x<100 ? left : right);
    File f=new File(tmp.getRoot(), name);
    ImageIO.write(b, "png", f);
    if (sbl != null) write(name+".sbl", sbl);
    return f;
  }

  void write(String name, String text) throws Exception {
    try (FileWriter w=new FileWriter(new File(tmp.getRoot(), name))) { w.write(text); }
  }

  // colour shown for the view pixel (10,10) in the given slot (0 left, 1 right)
  static int shown(StereoBeePanel p, BufferedImage bi, int slot) {
    // slot*(width/2) moves to the right half of imgPanel for side-by-side views. With paintX 30,
    // cropX 0 and paintFact 2, slot 0 gives x 30 + 10*2 = 50.
    return bi.getRGB(slot*(p.imgPanel.getWidth()/2)+p.paintX+(int)((10-p.cropX)*p.paintFact), p.paintY+(int)((10-p.cropY)*p.paintFact));
  }

  StereoBeePanel openApp() throws Exception {
    // b.png is black on the left and white on the right; the two .sbl files make each picture link
    // to the other.
    pair("b.png", 0xFF000000, 0xFFFFFFFF, "1\n50 75 0 40 40 pair.png\n");
    File f=pair("pair.png", 0xFF0A6496, 0xFFDC1E28, "1\n50 75 5 40 40 b.png\n");
    // Comment file named after the picture plus .txt, shown in commentFrame.
    write("pair.png.txt", "Hello\ncomment\n");
    return openViewer(f.getPath());
  }

  @Test public void applicationShowsTheThreeViewsAndZooms() throws Exception {
    StereoBeePanel p=openApp();
    assertEquals(ANA, shown(p, paint(p), 0));
    // Kind 1 shows the left and right halves side by side; kind 2 shows the right half alone in
    // slot 0.
    edt(() -> p.kindViewC.select(1));
    BufferedImage bi=paint(p);
    assertEquals(0xFF0A6496, shown(p, bi, 0));
    assertEquals(0xFFDC1E28, shown(p, bi, 1));
    edt(() -> p.kindViewC.select(2));
    assertEquals(0xFFDC1E28, shown(p, paint(p), 0));
    double f=p.paintFact;
    // One + key zooms a step: the expected factor is 1.2 times the one before, within 0.05.
    edt(() -> p.keyPressed(new KeyEvent(p.imgPanel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PLUS, '+')));
    paint(p);
    assertEquals(f*1.2, p.paintFact, 0.05);
  }

  @Test public void applicationFollowsLinksAndShowsComment() throws Exception {
    StereoBeePanel p=openApp();
    assertTrue(p.commentFrame.isShowing());
    assertTrue(((TextArea)p.commentFrame.getComponent(0)).getText().contains("comment"));
    paint(p);
    // (50, 75) is the link's point in picture coordinates, mapped to panel pixels the way shown
    // does.
    int x=p.paintX+(int)((50-p.cropX)*p.paintFact), y=p.paintY+(int)((75-p.cropY)*p.paintFact);
    edt(() -> p.mouseMoved(new MouseEvent(p.imgPanel, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false)));
    assertEquals(0, p.selectedLink);
    BufferedImage bi=paint(p);
    // With the link selected, the pixel at picture x 35 (50 + 5 - 20) on that row no longer shows
    // the plain anaglyph.
    assertNotEquals(ANA, bi.getRGB((int)(p.paintX+(-p.cropX+50+5-20)*p.paintFact), y));
    edt(() -> p.mousePressed(new MouseEvent(p.imgPanel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false)));
    // Pressing on the link loads b.png, waited for with waitLoaded.
    waitLoaded(p);
    assertEquals("b.png", p.imageName);
    // b.png gives red 255 from its white right half and green and blue 0 from its black left half:
    // 0xFFFF0000.
    assertEquals(0xFFFF0000, shown(p, paint(p), 0));
    // After a link is followed, the Index button appears and brings pair.png back.
    assertTrue(p.indexB.isVisible());
    edt(() -> p.actionPerformed(new ActionEvent(p.indexB, ActionEvent.ACTION_PERFORMED, "Index")));
    waitLoaded(p);
    assertEquals(ANA, shown(p, paint(p), 0));
  }

  @Test public void applicationShowsSameNameFromAnotherFolder() throws Exception {
    StereoBeePanel p=openApp();
    // Another pair.png, black and white, in another folder: it must be loaded even though its name
    // matches the one shown, and its anaglyph is pure red.
    File other=pic(new File(tmp.newFolder("other"), "pair.png"), 200, 150, (x, y) -> x<100 ? 0 : 0xFFFFFF);
    edt(() -> p.load(other.getPath()));
    waitLoaded(p);
    assertEquals(0xFFFF0000, shown(p, paint(p), 0));
  }

  @Test public void applicationLoadsDroppedFileAndEndsOnClose() throws Exception {
    StereoBeePanel p=openApp();
    final File b=new File(tmp.getRoot(), "b.png");
    DropTarget dt=p.imgPanel.getDropTarget();
    // The drop event is subclassed so it offers a file list holding b.png without any real drag.
    dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
      public boolean isDataFlavorSupported(DataFlavor d) { return true; }
      public Transferable getTransferable() {
        return new Transferable() {
          public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
          public boolean isDataFlavorSupported(DataFlavor d) { return true; }
          public Object getTransferData(DataFlavor d) { return Arrays.asList(b); }
        };
      }
    });
    waitLoaded(p);
    assertEquals("b.png", p.imageName);

    // Records the code passed to System.exit.
    final int[] status={-1};
    SecurityManager old=System.getSecurityManager();
    // Permits everything but turns exit into an exception, so closing the window can be seen
    // without ending the test JVM; the old manager is put back in finally.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(java.security.Permission perm) {}
      public void checkExit(int s) { status[0]=s; throw new SecurityException("exit"); }
    });
    try {
      // Each window listener gets the closing event; reaching fail means none of them called exit.
      for (WindowListener l : p.getWindowListeners()) l.windowClosing(new WindowEvent(p, WindowEvent.WINDOW_CLOSING));
      fail("window closed without ending the program");
    } catch (SecurityException e) {
      assertEquals(0, status[0]);
    } finally {
      System.setSecurityManager(old);
    }
  }

  @Test public void applicationShowsErrorForMissingFile() throws Exception {
    // The path does not exist; the message is polled up to 200 times every 50 ms, about 10 s.
    StereoBee.main(new String[] {new File(tmp.getRoot(), "none.png").getPath()});
    StereoBeePanel p=viewer();
    for (int i=0; i<200 && (p.msg == null || !p.msg.startsWith("Error")); i++) Thread.sleep(50);
    assertTrue(p.msg, p.msg.startsWith("Error"));
    // A file that is no picture is tried again, then reported and neither kept nor shown
    write("broken.png", "no picture");
    edt(() -> p.load(new File(tmp.getRoot(), "broken.png").getPath()));
    for (int i=0; i<200 && (p.msg == null || !p.msg.startsWith("Error")); i++) Thread.sleep(50);
    assertEquals("Error : can't load image", p.msg);
    // Nothing from the broken file is kept: loadedNames stays empty and crossedI null.
    assertTrue(p.loadedNames.isEmpty());
    assertNull(p.crossedI);
  }

  /**
   * Writes pair.png without links, hosts the applet with the given name=value parameters and
   * clicks it, which opens the viewer panel sbVP.
   */
  StereoBeePanel clickApplet(String... params) throws Exception {
    pair("pair.png", 0xFF0A6496, 0xFFDC1E28, null);
    AppletHost host=new AppletHost(params) {
      public void showDocument(URL url, String target) { browsed=url; }
    };
    host.applet.dispatchEvent(new MouseEvent(host.applet, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
    StereoBeePanel p=((StereoBee)host.applet).sbVP;
    waitLoaded(p);
    return p;
  }

  // A second picture asked for while the first still loads is shown once both loads are done
  @Test public void appletShowsTheLastOfTwoLoads() throws Exception {
    pair("a.png", 0xFF000000, 0xFFFFFFFF, null);
    pair("pair.png", 0xFF0A6496, 0xFFDC1E28, null);
    // The latch holds the loader of a.png inside getImage until it is released, so the second load
    // starts while the first is still running.
    CountDownLatch release=new CountDownLatch(1);
    // Threads that called getImage, in order; copy-on-write because loader threads add to it while
    // the test thread reads it.
    List<Thread> loaders=new CopyOnWriteArrayList<>();
    // Relative path under target, resolved against the applet host's document base.
    String dir="target/"+tmp.getRoot().getName()+"/";
    AppletHost host=new AppletHost(new String[] {"filename="+dir+"a.png"}) {
      public Image getImage(URL url) {
        loaders.add(Thread.currentThread());
        if (url.getPath().endsWith("/a.png")) try { release.await(); } catch (InterruptedException e) {}
        return super.getImage(url);
      }
    };
    host.applet.dispatchEvent(new MouseEvent(host.applet, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
    StereoBeePanel p=((StereoBee)host.applet).sbVP;
    // Waits until the first loader has reached getImage.
    for (int i=0; i<200 && loaders.isEmpty(); i++) Thread.sleep(25);
    Thread second=new Thread(() -> p.load(dir+"pair.png"));
    second.start();
    // the second load waits for the first, or has loaded its picture
    for (int i=0; i<200 && second.getState() != Thread.State.BLOCKED && !(loaders.size() == 2 && !loaders.get(1).isAlive()); i++) Thread.sleep(25);
    // Released only after the second load has blocked or finished, so the first load cannot end
    // before the second request is made.
    release.countDown();
    second.join();
    // Waits for both getImage calls, then joins every loader before reading the result.
    for (int i=0; i<200 && loaders.size() < 2; i++) Thread.sleep(25);
    for (Thread t : loaders) t.join();
    assertEquals("pair.png", p.imageName);
    // the picture kept is the second one, read apart from the window and its size
    int[] c=new int[1];
    // PixelGrabber reads crossedI itself at (10, 10), apart from the panel's layout; 0xFF0A6496 is
    // pair.png's left-half colour, not a.png's black.
    assertTrue(new PixelGrabber(p.crossedI, 10, 10, 1, 1, c, 0, 1).grabPixels(5000));
    assertEquals(0xFF0A6496, c[0]);
  }

  @Test public void appletOpensViewerWithItsParameters() throws Exception {
    // kindview=C selects index 1, and zoom=2 sets paintFact to 2.
    StereoBeePanel p=clickApplet("filename=target/"+tmp.getRoot().getName()+"/pair.png", "kindview=C", "zoom=2",
        "desat=WR 1 ThRH 0.4 RtoGB 0.5 GfromR 0.3 BfromR 0.3 ThRL 0.2 RfromGB 0.2 GtoR 0.1 BtoR 0.1");
    assertEquals(1, p.kindViewC.getSelectedIndex());
    paint(p);
    assertEquals(2., p.paintFact, 0.001);
    // red 220 loses 0.5*(220-0.4*290); green 100 and blue 150 lose 0.1*(0.2*260-10)
    BufferedImage a=new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    // Drawing into a 1x1 image keeps only the anaglyph's top-left pixel.
    a.getGraphics().drawImage(p.anaglyphI, 0, 0, null);
    // 220 - 0.5*104 = 168 (A8); 100 - 4.2 and 150 - 4.2 truncate to 95 (5F) and 145 (91).
    assertEquals(0xFFA85F91, a.getRGB(0, 0));
  }

  @Test public void appletIgnoresBadDesatAndHandsUrlToBrowser() throws Exception {
    // System.err is swapped to capture the error printed for a desat with too few values, and
    // restored in finally even if the click throws.
    PrintStream err=System.err;
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    StereoBeePanel p;
    System.setErr(new PrintStream(out, true));
    try {
      p=clickApplet("filename=target/"+tmp.getRoot().getName()+"/pair.png", "desat=WR 1 ThRH 0.4");
    } finally {
      System.setErr(err);
    }
    assertTrue(out.toString().contains("Error : not the good number of values"));
    // The bad desat is dropped: flagDesat stays false and the plain anaglyph ANA is shown.
    assertFalse(p.flagDesat);
    assertEquals(ANA, shown(p, paint(p), 0));
    // Browser view passes the picture's absolute file URL to showDocument, captured in browsed.
    p.actionPerformed(new ActionEvent(p.browseB, ActionEvent.ACTION_PERFORMED, "Browser view"));
    assertEquals(new File(tmp.getRoot(), "pair.png").getAbsoluteFile().toURI().toString(), browsed.toString());
  }
}
