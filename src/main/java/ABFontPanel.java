/*
 * Draws a text string as a filled and stroked outline, rotated by a set angle and centred in the
 * panel. The outline is rotated about the centre of its own bounds and then shifted so its bounds
 * start at the stroke size from the origin. It is rendered into a transparent ARGB image padded by
 * twice the stroke size, so the stroke is not clipped, and that image is drawn centred in the
 * panel. The font, colours, stroke size, angle and alpha are fields read on each paint.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

//file: ABFontPanel.java
class ABFontPanel extends JPanel {
    Font font = new Font("Arial", Font.PLAIN, 30);
    Color fillColor = Color.black;
    Color strokeColor = Color.black;
    BufferedImage textBI;
    String text;
    int strokeSize = 1;
    double angle = 0; // in radians
    float alpha = 1.0f;

    public ABFontPanel() {
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        int w = getWidth(), h = getHeight();
        if (text == null || "".equals(text)) return;

        Rectangle2D.Double r = new Rectangle2D.Double();
        TextLayout tL = new TextLayout(text, font, new FontRenderContext(null, true, false));
        AffineTransform aft = new AffineTransform();
        Shape sh = null;
        // Bounds are taken unrotated to find the rotation centre, then again after rotating, so
        // the shift moves the rotated outline's top-left corner to (strokeSize, strokeSize).
        r.setRect(tL.getOutline(aft).getBounds2D());
        aft.rotate(angle,
                   r.x + r.width / 2, r.y + r.height / 2);
        r.setRect(tL.getOutline(aft).getBounds2D());
        aft.preConcatenate(
            AffineTransform.getTranslateInstance(-r.x + strokeSize, -r.y + strokeSize));
        sh = tL.getOutline(aft);
        r.setRect(sh.getBounds2D());
        textBI = new BufferedImage((int) (r.width + 2 * strokeSize),
                                   (int) (r.height + 2 * strokeSize), BufferedImage.TYPE_INT_ARGB);
        Graphics2D tg = (Graphics2D) textBI.getGraphics();
        {
            tg.setColor(new Color(0xff, 0xff, 0xff, 0));
            tg.fillRect(0, 0, textBI.getWidth(), textBI.getHeight());
            // The alpha composite applies to both the fill and the stroke drawn after it; the
            // transparent clear above is drawn before it is set.
            tg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            tg.setColor(fillColor);
            tg.fill(sh);
            tg.setColor(strokeColor);
            tg.setStroke(new BasicStroke(strokeSize));
            tg.draw(sh);
            tg.dispose();
        }

        g2.drawImage(textBI,
                (int) (w / 2 - r.width / 2), (int) (h / 2 - r.height / 2), this);
    }
}
