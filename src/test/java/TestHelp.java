import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

// Shared by the test classes: the main window's menu items, components and the answers to modal dialogs
class TestHelp {
  // The messages of the option panes answered, oldest first
  static final List<String> messages = new CopyOnWriteArrayList<>();
  // The kinds of the dialogs answered, oldest first
  static final List<Class<?>> answered = new CopyOnWriteArrayList<>();
  // The threads answering this test's dialogs, ended with it
  static final List<Thread> answering = new CopyOnWriteArrayList<>();
  @Rule public Timeout limit = Timeout.seconds(60);

  @After public void endAnswers() {
    for (Thread t : answering) t.interrupt();
    answering.clear();
  }

  static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

  static <T> T find(Component c, Class<T> k) {
    T r = k.isInstance(c) ? k.cast(c) : null;
    if (c instanceof Container)
      for (Component s : ((Container) c).getComponents()) if (r == null) r = find(s, k);
    return r;
  }

  // Writes a w x h picture whose pixel (x,y) is f(x,y) to the PNG file
  static File pic(File file, int w, int h, IntBinaryOperator f) throws Exception {
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) b.setRGB(x, y, f.applyAsInt(x, y));
    ImageIO.write(b, "png", file);
    return file;
  }

  static int rgb(BufferedImage b, int x, int y) { return b.getRGB(x, y) & 0xFFFFFF; }

  // Opens the pair in the main window
  static void open(File left, File right) throws Exception {
    AnaBuilderMain m = AnaBuilder.anaBuilderMain;
    edt(() -> { m.openImage(true, left); m.openImage(false, right); });
  }

  // A mouse event on the main window's view, and a drag with a button from (x0,y0) to (x1,y1)
  static void mouse(int id, int x, int y, int mods, int button) throws Exception {
    ABViewPanel p = AnaBuilder.anaBuilderMain.abView.paintPanel;
    edt(() -> p.dispatchEvent(new MouseEvent(p, id, 0, mods, x, y, 1, false, button)));
  }
  static void drag(int button, int mods, int x0, int y0, int x1, int y1) throws Exception {
    int down = InputEvent.getMaskForButton(button);
    mouse(MouseEvent.MOUSE_PRESSED, x0, y0, down, button);
    mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, down | mods, MouseEvent.NOBUTTON);
    mouse(MouseEvent.MOUSE_RELEASED, x1, y1, mods, button);
  }

  // The main window, started unless another test class left one open
  static AnaBuilderMain main() throws Exception {
    edt(() -> {
      if (AnaBuilder.anaBuilderMain == null || !AnaBuilder.anaBuilderMain.ab.frameMain.isDisplayable()) AnaBuilder.main(new String[0]);
    });
    return AnaBuilder.anaBuilderMain;
  }

  // Waits until the window, shown after pack(), stands steadily at the size that it then sets, laid
  // out. Without a window manager it may keep its packed size: then it is resized, as a user would.
  static void sized(Window w, int width, int height) throws Exception {
    for (int i = 0, steady = 0; i < 200 && steady < 4; i++) {
      if (i == 80) edt(() -> w.setSize(width, height));
      Thread.sleep(25);
      steady = w.getWidth() == width && w.getHeight() == height ? steady + 1 : 0;
    }
    assertEquals(new Dimension(width, height), w.getSize());
    edt(w::validate);
  }

  // The StereoBee viewer last opened, its wait for the picture, and its picture painted
  static StereoBeePanel viewer() {
    StereoBeePanel p = null;
    for (Frame f : Frame.getFrames()) if (f instanceof StereoBeePanel && f.isDisplayable()) p = (StereoBeePanel) f;
    return p;
  }

  // Opens the file in the StereoBee application and waits for its picture. A paint while the
  // window still stands at its packed size fits the zoom to a tiny panel, so the window is set to
  // its size and refitted with the * key (a fifth larger) in one step, as a user would
  static StereoBeePanel openViewer(String path) throws Exception {
    StereoBee.main(new String[] {path});
    StereoBeePanel p = viewer();
    waitLoaded(p);
    edt(() -> {
      p.setSize(640, 480);
      p.keyPressed(new KeyEvent(p.imgPanel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_MULTIPLY, '*'));
    });
    sized(p, 768, 576);
    return p;
  }

  static void waitLoaded(StereoBeePanel p) throws Exception {
    for (int i = 0; i < 100 && p.msg != null; i++) Thread.sleep(50);
    assertNull(p.msg);
  }

  static BufferedImage paint(StereoBeePanel p) throws Exception {
    Thread.sleep(100);  // the viewer's own repaint(50) first
    edt(() -> p.paint(p.getGraphics()));
    return (BufferedImage) p.bi;
  }

  // The main window's menu item of this action command (and label, unless null)
  static JMenuItem item(MenuElement e, String cmd, String label) {
    if (e instanceof JMenuItem && !(e instanceof JMenu) && cmd.equals(((JMenuItem) e).getActionCommand())
      && (label == null || label.equals(((JMenuItem) e).getText()))) return (JMenuItem) e;
    JMenuItem r = null;
    for (MenuElement s : e.getSubElements()) if (r == null) r = item(s, cmd, label);
    return r;
  }
  static JMenuItem item(String cmd) { return item(AnaBuilder.anaBuilderMain.menuBar, cmd, null); }
  static void click(String cmd) throws Exception { click(cmd, null); }
  static void click(String cmd, String label) throws Exception { edt(() -> item(AnaBuilder.anaBuilderMain.menuBar, cmd, label).doClick()); }

  // Answers the next count modal dialogs: the savers' Save, a file chooser or the picture browser
  // picks the file text, an option pane's message (an input pane's first value) goes to messages,
  // its field gets text and its first button is clicked
  static void answer(String text, int count) {
    Thread t = new Thread(() -> {
      HashSet<Window> done = new HashSet<>();
      for (int n = 0; n < 200 && done.size() < count; n++) {
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        for (Window w : Window.getWindows())
          if (w instanceof Dialog && w.isShowing() && done.add(w))
            SwingUtilities.invokeLater(() -> {
              answered.add(w.getClass());
              JFileChooser fc = find(w, JFileChooser.class);
              JOptionPane op = find(w, JOptionPane.class);
              if (w instanceof ABJP2Saver) ((ABJP2Saver) w).saveB.doClick();
              else if (w instanceof ABWobbleSaver) ((ABWobbleSaver) w).saveB.doClick();
              else if (w instanceof ABImageBrowser) {
                ABJBFileTree tree = ((ABImageBrowser) w).jpegBrowser2.fileTree;
                for (int r = 0; r < tree.getRowCount(); r++)
                  if (new File(text).getAbsoluteFile().equals(tree.getFile(tree.getPathForRow(r)))) tree.setSelectionRow(r);
                ((ABImageBrowser) w).loadB.doClick();
              }
              else if (fc != null) {
                fc.setSelectedFile(new File(text));
                fc.approveSelection();
              } else if (op != null) {
                JTextField tf = find(w, JTextField.class);
                messages.add(String.valueOf(tf != null ? op.getInitialSelectionValue() : op.getMessage()));
                if (tf != null) tf.setText(text);
                find(w, JButton.class).doClick();
              } else w.dispose();
            });
      }
    });
    answering.add(t);
    t.start();
  }
}
