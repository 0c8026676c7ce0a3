// Stand-in for the Stereoscope Applet (petersik.stereo.stereoscope), which is not served by any
// registry: only what the project's Stereoscope.java calls or overrides. Settings, images and links
// go through the overridable methods; startViewer shows image i in a window of class a, Left/Right
// step through l, closing the window calls destroy() and exits.
package petersik.stereo.stereoscope;

import java.applet.Applet;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Vector;

public class Stereoscope extends Applet {
  static final String[] names = {"crossed", "parallel", "kmq", "pureredgreen", "pureredblue",
    "grayredgreen", "grayredblue", "grayredcyan", "colorredgreen", "colorredblue", "colorredcyan",
    "truecolorredcyan", "monol", "monor", "shutterl", "shutterr", "d4d", "pageflip"};
  static final int[] types = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 20, 21, 30, 31, 40, 99};

  public String i, f;
  public boolean null_;
  public Vector l;
  public a int_;
  public static a goto_;
  Stereoscope shown;

  /* a stored setting wins over the page parameter */
  String setting(String key) {
    String s = new_(key);
    return s != null ? s : getParameter(key);
  }

  public a a() {
    int_ = new a();
    String v = setting(int_());
    for (int n = 0; n < names.length; n++)
      if (names[n].equalsIgnoreCase(v)) int_.d = types[n];
    int_.w = "on".equalsIgnoreCase(setting("preload"));
    return int_;
  }

  public void a(Throwable e) {
    e.printStackTrace();
  }

  /* the applet has no store of its own */
  public boolean a(String key, String value) {
    return false;
  }

  public String new_(String key) {
    return null;
  }

  /* key of the view type setting */
  public String int_() {
    return "viewType";
  }

  public void if_(String url, String target) {
    try {
      getAppletContext().showDocument(new URL(url), target);
    } catch (Exception e) { a(e); }
  }

  public void char_() {
    for (int n = 0; n < types.length; n++)
      if (types[n] == int_.d) a(int_(), names[n]);
  }

  public void startViewer() {
    if (int_.w)
      for (int n = 0; n < l.size(); n++) {
        Stereoscope s = (Stereoscope) l.elementAt(n);
        int_.prepareImage(s.getImage(s.getDocumentBase(), s.i), int_);
      }
    int_.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        int step = e.getKeyCode() == KeyEvent.VK_RIGHT ? 1 : e.getKeyCode() == KeyEvent.VK_LEFT ? -1 : 0;
        if (step != 0 && l.size() > 0) show((Stereoscope) l.elementAt((l.indexOf(shown) + step + l.size()) % l.size()));
      }
    });
    int_.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        destroy();
        System.exit(0);
      }
    });
    show(this);
    int_.setSize(800, 450);
    int_.setVisible(true);
  }

  void show(Stereoscope s) {
    shown = s;
    int_.setTitle(s.i);
    int_.image = s.getImage(s.getDocumentBase(), s.i);
    int_.repaint();
  }
}
