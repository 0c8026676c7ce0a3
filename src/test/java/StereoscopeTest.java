/*
 * Drives the two Stereoscope entry points through JUnit. Started from the command line with a
 * picture's name, it lists the stereo pictures of that picture's folder and writes the ini
 * settings back under user.home when its window closes. As an applet, it resolves a picture name
 * against a base URL through its stub's context. The first test swaps user.home, System.out and
 * the security manager, and restores all three in a finally block so later tests see the real
 * ones.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StereoscopeTest extends TestHelp {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void listsFolderAndSavesSettingsOnClose() throws Exception {
    File dir = tmp.newFolder("pics").getCanonicalFile(), home = tmp.newFolder("home");
    // Two .jps names and one upper-case .PNS get real JPEG data, written out of order. The check
    // below needs them right after the heading, sorted by name.
    for (String n : new String[] {"c.jps", "a.jps", "b.PNS"})
      ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, n));
    new File(dir, "x.jpg").createNewFile();
    FileWriter ini = new FileWriter(new File(home, "stereoscope.ini"));
    ini.write("viewType=parallel\npreload=on\n");
    ini.close();
    String oldHome = System.getProperty("user.home");
    PrintStream oldOut = System.out;
    SecurityManager oldSm = System.getSecurityManager();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      System.setProperty("user.home", home.getPath());
      System.setOut(new PrintStream(out, true));
      // Started with a relative name, as the README shows
      Stereoscope.main(new String[] {new File("").getAbsoluteFile().toPath().relativize(new File(dir, "b.PNS").toPath()).toString()});
      String nl = System.lineSeparator();
      assertTrue(out.toString(), out.toString().contains("Stereo images:" + nl + new File(dir, "a.jps") + nl
        + new File(dir, "b.PNS") + nl + new File(dir, "c.jps") + nl));
      // With the ini deleted here, the file read back after the finally block can only come from
      // the save made when the window closes.
      new File(home, "stereoscope.ini").delete();
      // Closing the viewer saves the settings, then exits
      petersik.stereo.stereoscope.a w = Stereoscope.goto_;
      // Every permission is allowed except exit. The System.exit that follows closing becomes a
      // SecurityException, caught below, so the test JVM keeps running.
      System.setSecurityManager(new SecurityManager() {
        public void checkPermission(Permission p) {}
        public void checkExit(int status) { throw new SecurityException("exit"); }
      });
      try {
        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
      } catch (SecurityException e) {}
      // Disposed here, so no window stays open for later tests.
      w.dispose();
    } finally {
      System.setSecurityManager(oldSm);
      System.setOut(oldOut);
      System.setProperty("user.home", oldHome);
    }
    Properties p = new Properties();
    FileInputStream in = new FileInputStream(new File(home, "stereoscope.ini"));
    p.load(in);
    in.close();
    assertEquals("parallel", p.getProperty("viewType"));
    assertEquals("on", p.getProperty("preload"));
  }

  @Test public void appletLoadsTheNamedImage() throws Exception {
    List<URL> asked = new ArrayList<>();
    // One proxy serves as both stub and context. getAppletContext returns the proxy itself,
    // getImage records its URL, and any other call returns null.
    Object page = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class}, (o, m, a) -> {
      if (m.getName().equals("getImage")) asked.add((URL) a[0]);
      return m.getName().equals("getAppletContext") ? o : null;
    });
    Stereoscope s = new Stereoscope();
    s.setStub((AppletStub) page);
    s.getImage(new URL("http://pics.example/dir/"), "pic.jps");
    // The name resolves relative to the base, so a base ending in a slash gives dir/pic.jps.
    assertEquals("http://pics.example/dir/pic.jps", asked.get(0).toString());
  }
}
