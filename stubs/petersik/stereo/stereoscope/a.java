// Stand-in for the viewer window of the Stereoscope Applet (petersik.stereo.stereoscope.a), which
// is not served by any registry: holds the view type d and the preload flag w and draws the
// picture whole, scaled to fit the window.
package petersik.stereo.stereoscope;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

public class a extends Frame {
  public int d;
  public boolean w;
  Image image;

  public void paint(Graphics g) {
    if (image == null) return;
    int iw = image.getWidth(this), ih = image.getHeight(this);
    if (iw <= 0 || ih <= 0) return;
    Insets in = getInsets();
    double s = Math.min((getWidth() - in.left - in.right) / (double) iw,
      (getHeight() - in.top - in.bottom) / (double) ih);
    g.drawImage(image, in.left, in.top, (int) (iw * s), (int) (ih * s), this);
  }
}
