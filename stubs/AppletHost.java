import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Stand-in for the web browser that hosted the StereoBee applet (no applet host is served any
 * more): creates the applet, hands it the page's parameters (command line arguments name=value)
 * with the working folder as document base, calls init() and start() and shows it in a frame.
 * Documents and status messages the applet asks for are printed.
 * Start: java -cp ... AppletHost filename=pair.jpg kindview=C zoom=1.5
 */
public class AppletHost implements AppletStub, AppletContext {
  Hashtable<String, String> params=new Hashtable<String, String>();
  Applet applet;
  Frame frame;

  public static void main(String[] args) {
    new AppletHost(args);
  }

  AppletHost(String[] args) {
    for (String a : args) {
      int i=a.indexOf('=');
      if (i > 0) params.put(a.substring(0, i).toLowerCase(), a.substring(i+1));
    }
    applet=new StereoBee();
    applet.setStub(this);
    frame=new Frame("StereoBee applet");
    frame.add(applet);
    frame.setSize(200, 160);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    applet.init();
    applet.start();
    frame.setVisible(true);
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() {
    try {
      return new File(System.getProperty("user.dir")).toURI().toURL();
    } catch (Exception e) {
      return null;
    }
  }
  public URL getCodeBase() { return getDocumentBase(); }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  // AppletContext
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
  public void showDocument(URL url) { showDocument(url, "_self"); }
  public void showDocument(URL url, String target) { System.out.println("showDocument : "+url+" ("+target+")"); }
  public void showStatus(String status) { System.out.println("showStatus : "+status); }
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
