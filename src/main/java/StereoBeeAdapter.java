/*
 * Window listener whose closing event casts its frame to StereoBeePanel and calls clean on it; the
 * other handlers do nothing.
 */
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class StereoBeeAdapter extends WindowAdapter {
  Frame myFrame;
  StereoBeeAdapter(Frame myFrame) {
    this.myFrame=myFrame;
  }
  public void windowClosing(WindowEvent e) {
    ((StereoBeePanel)myFrame).clean();
  }

  public void windowDeiconified(WindowEvent e) {}

  public void windowIconified(WindowEvent e) {}
}
