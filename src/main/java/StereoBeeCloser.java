import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Ends the application when the viewer's window is closed.
 */
class StereoBeeCloser extends WindowAdapter {
  public void windowClosing(WindowEvent e) {
    System.exit(0);
  }
}
