/*
 * Runs the forum window against a local HttpServer that serves files from a temporary folder, and
 * checks the index, a thumbnail click and an unregistered send. start writes the account and image
 * lists, two thumbnails, and one crossed picture with its comment file. It starts the server on a
 * free port and passes the address through a system property before main runs. The tests share one
 * ABForum, opened on the event thread after a grey and a white picture are loaded. The requests
 * counter shows whether a send reached the network.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// Issue 5: the forum window against a stand-in server (a folder served over HTTP on 127.0.0.1).
public class ForumTest extends TestHelp {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static HttpServer server;
  /**
   * Incremented by the handler for every request, found or not; compared before and after a send.
   */
  static int requests;
  static String host;
  static AnaBuilderMain abM;
  static ABForum forum;

  /**
   * Writes a JPEG with one colour on the left half and another on the right; JPEG is lossy, so the
   * tests check channels against thresholds, not exact values.
   */
  static void picture(File f, Color left, Color right, int w, int h) throws Exception {
    // Creates folders such as alice/Tiny as needed.
    f.getParentFile().mkdirs();
    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics g = bi.getGraphics();
    g.setColor(left);
    g.fillRect(0, 0, w / 2, h);
    g.setColor(right);
    g.fillRect(w / 2, 0, w, h);
    ImageIO.write(bi, "jpg", f);
  }

  @BeforeClass public static void start() throws Exception {
    File root = tmp.newFolder("forum");
    Files.writeString(new File(root, "accountList.txt").toPath(), "alice\nbob\n");
    Files.writeString(new File(root, "lastImgList.txt").toPath(), "alice/Tower\nbob/Bridge\n");
    picture(new File(root, "alice/Tiny/TowerTiny.jpg"), Color.orange, Color.orange, 160, 120);
    picture(new File(root, "bob/Tiny/BridgeTiny.jpg"), Color.blue, Color.blue, 160, 120);
    // Green left, red right; clickingThumbnailLoadsThePair finds these halves swapped in the pair,
    // red on the left picture and green on the right.
    picture(new File(root, "alice/TowerCrossed.jpg"), Color.green, Color.red, 320, 240);
    Files.writeString(new File(root, "alice/TowerCrossed.jpg.txt").toPath(), "A tower by the sea.\n");
    // Port 0 lets the system pick a free port, read back from getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      requests++;
      // The request path maps straight onto the folder; a missing file gets 404 with length -1,
      // meaning no body, and the write of an empty array sends nothing.
      File f = new File(root, x.getRequestURI().getPath());
      byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
      x.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? b.length : -1);
      try (OutputStream o = x.getResponseBody()) { o.write(b); }
    });
    server.start();
    host = "127.0.0.1:" + server.getAddress().getPort();
    // Set before main and the forum window are created.
    System.setProperty("anabuilder.serverHTTP", host);
    AnaBuilder.main(new String[0]);
    abM = AnaBuilder.anaBuilderMain;
    File l = tmp.newFile("l.jpg"), r = tmp.newFile("r.jpg");
    picture(l, Color.gray, Color.gray, 400, 300);
    picture(r, Color.white, Color.white, 400, 300);
    // Pictures are opened and the forum shown on the event thread; checked exceptions are rethrown
    // unchecked because the lambda is a Runnable.
    SwingUtilities.invokeAndWait(() -> {
      try {
        abM.openImage(true, l);
        abM.openImage(false, r);
        forum = (ABForum) abM.showTool("ABForum");
      } catch (Exception e) { throw new RuntimeException(e); }
    });
  }

  @AfterClass public static void stop() {
    server.stop(0);
    System.clearProperty("anabuilder.serverHTTP");
    if (forum.commentFrame != null) forum.commentFrame.dispose();
    forum.dispose();
    abM.ab.frameMain.dispose();
  }

  @Test public void loadIndexShowsThumbnailsOrSaysNoList() throws Exception {
    SwingUtilities.invokeAndWait(() -> forum.getInfosB.doClick());
    // The index lists the entries of lastImgList.txt in file order.
    assertEquals("[alice/Tower, bob/Bridge]", forum.imageNameV.toString());
    BufferedImage shown = new BufferedImage(400, 160, BufferedImage.TYPE_INT_RGB);
    // Into a 400x160 image, (80, 60) falls in the first 160-wide thumbnail (orange: high red, low
    // blue) and (240, 60) in the second (blue).
    forum.paintIndex(shown.getGraphics());
    assertTrue((shown.getRGB(80, 60) >> 16 & 0xff) > 200 && (shown.getRGB(80, 60) & 0xff) < 60);
    assertTrue((shown.getRGB(240, 60) & 0xff) > 200 && (shown.getRGB(240, 60) >> 16 & 0xff) < 60);
    // A free port is taken and released at once, so connecting to it is refused and the list
    // request fails.
    ServerSocket s = new ServerSocket(0);
    forum.serverHTTP = "127.0.0.1:" + s.getLocalPort();
    s.close();
    messages.clear();
    answer("", 1);
    SwingUtilities.invokeAndWait(() -> forum.getInfosB.doClick());
    // serverHTTP is put back before the assertion, so a failing check cannot leave later tests on
    // the closed port.
    forum.serverHTTP = host;
    assertTrue(messages.toString().contains("can't get image list"));
  }

  @Test public void clickingThumbnailLoadsThePair() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      forum.getInfosB.doClick();
      // A click at (10, 10) of imageP falls in the first thumbnail, alice/Tower, whose crossed
      // picture becomes the pair.
      forum.imageP.dispatchEvent(new MouseEvent(forum.imageP, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false));
    });
    BufferedImage left = (BufferedImage) abM.abView.leftImage, right = (BufferedImage) abM.abView.rightImage;
    // 160 is half the 320-wide crossed picture, one half per side.
    assertEquals(160, left.getWidth());
    assertTrue((left.getRGB(80, 120) >> 16 & 0xff) > 200 && (left.getRGB(80, 120) >> 8 & 0xff) < 60);
    assertTrue((right.getRGB(80, 120) >> 8 & 0xff) > 200 && (right.getRGB(80, 120) >> 16 & 0xff) < 60);
    BufferedImage fit = abM.abView.leftFitBI;
    assertTrue((fit.getRGB(fit.getWidth() / 2, fit.getHeight() / 2) >> 16 & 0xff) > 200);
    assertTrue(forum.commentFrame.isShowing());
  }

  @Test public void unregisteredSendSendsNothing() throws Exception {
    messages.clear();
    int before = requests;
    answer("", 1);
    SwingUtilities.invokeAndWait(() -> forum.sendStereoB.doClick());
    assertEquals(1, messages.size());
    assertTrue(messages.get(0).toString().contains("are you registered"));
    // An unchanged count shows the refusal comes before any HTTP call.
    assertEquals(before, requests);
  }
}
