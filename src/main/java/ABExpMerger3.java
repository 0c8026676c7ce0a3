/*
 * Builds a set of derived images from the two fitted images held by the view and shows the one
 * picked in a dropdown. The constructor copies both images, then calls buildMap, buildDiff and
 * buildFus in that order, since each step reads the buffers the one before it filled. buildMap
 * runs an edge filter on each image and spreads strong edge values to the right, buildDiff
 * compares the two spread maps, and buildFus uses that comparison as per-pixel weights to blend
 * the two source images. Changing the dropdown only triggers a repaint, and paint picks the image
 * by selected index.
 */
import com.sun.jimi.core.filters.EdgeDetect;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.FilteredImageSource;

import javax.swing.JFrame;
import javax.swing.JPanel;

//file: ABExpMerger3.java
class ABExpMerger3 extends JFrame implements ItemListener {

    AnaBuilderMain abM;
    ABView abView;

    /**
     * Source images; buildFus casts their rasters to DataBufferInt, so they must be int-packed,
     * and buildDiff and buildFus index every buffer with the width of img1BI, so all images must
     * share its size.
     */
    BufferedImage img1BI, img2BI;
    BufferedImage edge1BI, edge2BI;
    BufferedImage map1BI, map2BI;
    BufferedImage diffBI, fusBI;

    Choice viewModeC;
    JPanel imgP;

    ABExpMerger3(AnaBuilderMain a) {
        abM = a;
        abView = abM.abView;

        JPanel p = (JPanel)getContentPane();
        p.removeAll();
        p.setLayout(new BorderLayout());
        {
            p.add(viewModeC = new Choice(), BorderLayout.NORTH);
            viewModeC.add("Img 1"); viewModeC.add("Img 2");
            viewModeC.add("Edge 1"); viewModeC.add("Edge 2");
            viewModeC.add("Map 1"); viewModeC.add("Map 2");
            viewModeC.add("Diff"); viewModeC.add("Fus");
            viewModeC.addItemListener(this);
        }
        {
            p.add(imgP = new JPanel(), BorderLayout.CENTER);
        }

        // These must be set before the build calls below, which all read them.
        img1BI = abView.leftFitBI;
        img2BI = abView.rightFitBI;
        buildMap();
        buildDiff();
        buildFus();

        pack();
        // The window is sized to 80% of the screen in each direction, overriding the size pack
        // chose.
        setSize((int) (abM.ab.screenSize.width * .8),
                (int) (abM.ab.screenSize.height * .8));
    }

    public void itemStateChanged(ItemEvent ev) {
        if (ev.getSource() == viewModeC) repaint();
    }

    public void paint(Graphics g) {
        super.paint(g);
        BufferedImage bi = null;
        // Item order matches the Choice entries added in the constructor; index 0 and any
        // unexpected index show the first image.
        switch (viewModeC.getSelectedIndex()) {
            case 1: bi = img2BI; break;
            case 2: bi = edge1BI; break;
            case 3: bi = edge2BI; break;
            case 4: bi = map1BI; break;
            case 5: bi = map2BI; break;
            case 6: bi = diffBI; break;
            case 7: bi = fusBI; break;
            default: bi = img1BI;
        }

        double scale = 1;

        Graphics imgG = imgP.getGraphics();
        imgG.drawImage(bi, 0, 0, null);
        imgG.dispose();
    }

    void buildMap() {
        edge1BI = new BufferedImage(img1BI.getWidth(null),
                                    img1BI.getHeight(), BufferedImage.TYPE_INT_RGB);
        edge2BI = new BufferedImage(img2BI.getWidth(null),
                img2BI.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The edge images come from running the EdgeDetect filter over each image's producer and
        // drawing the result into a plain RGB image.
        edge1BI.getGraphics().drawImage(
            createImage(new FilteredImageSource(img1BI.getSource(),
                        new EdgeDetect(null))), 0, 0, null);
        edge2BI.getGraphics().drawImage(
            createImage(new FilteredImageSource(img2BI.getSource(),
                        new EdgeDetect(null))), 0, 0, null);

        map1BI = new BufferedImage(img1BI.getWidth(null),
                                   img1BI.getHeight(), BufferedImage.TYPE_INT_RGB);
        map2BI = new BufferedImage(img2BI.getWidth(null),
                                   img2BI.getHeight(), BufferedImage.TYPE_INT_RGB);
        buildMap(edge1BI, map1BI);
        buildMap(edge2BI, map2BI);
    }

    /**
     * Turns an edge image into a grey map, working in place in the map's pixel buffer, left to
     * right on each row.
     */
    void buildMap(BufferedImage ebi, BufferedImage mbi) {
        int w = ebi.getWidth(null), h = ebi.getHeight(null);
        mbi.getGraphics().drawImage(ebi, 0, 0, null);
        int[] buf = ((DataBufferInt)mbi.getRaster().getDataBuffer()).getData();
        for (int j = 0 ; j < h ; j ++) {
            for (int i = 0 ; i < w ; i ++) {
                int g = buf[j * w + i];
                int ri = g >> 16 & 0xff;
                int gi = g >> 8 & 0xff;
                int bi = g & 0xff;
                // Brightness is half the channel sum, capped at 255; for example channels of 100
                // each give 300 / 2 = 150.
                g = (ri + gi + bi) / 2;
                g = g > 255 ? 255 : g < 0 ? 0 : g;

                // values fall off by one per pixel to the right of a stronger edge
                int neighbor = 0;
                // The left neighbour was already rewritten on this pass, so a left value of 200
                // over a current value of 50 gives 199, and the next weaker pixel gets 198.
                if (i > 0 && g < (neighbor = (buf[j * w + i - 1] & 0xff)))
                    g = neighbor - 1;
                buf[j * w + i] = 0x010101 * g;
            }
        }
    }

    /**
     * Maps the difference of the two spread maps around mid-grey 127: equal maps give 127, map1
     * 255 against map2 0 gives 127 + 127 = 254, and the reverse gives 0.
     */
    void buildDiff() {
        int w = img1BI.getWidth(null), h = img1BI.getHeight();
        diffBI = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        int[] buf1 = ((DataBufferInt)map1BI.getRaster().getDataBuffer()).getData();
        int[] buf2 = ((DataBufferInt)map2BI.getRaster().getDataBuffer()).getData();
        int[] buf = ((DataBufferInt)diffBI.getRaster().getDataBuffer()).getData();
        for (int j = 0 ; j < h ; j ++) {
            for (int i = 0 ; i < w ; i ++) {
                int d = 0x7f +
                            ((buf1[j * w + i] & 0xff) -
                             (buf2[j * w + i] & 0xff)) / 2;
                d = d > 255 ? 255 : d < 0 ? 0 : d;
                buf[j * w + i] = 0x010101 * d;
            }
        }
    }

    /**
     * Blends the two source images channel by channel, weighting img1 by d / 255 and img2 by (255
     * - d) / 255, so d = 255 gives img1 alone, d = 0 gives img2 alone, and d near 127 gives about
     * half of each.
     */
    void buildFus() {
        int w = img1BI.getWidth(null), h = img1BI.getHeight();
        fusBI = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        int[] buf1 = ((DataBufferInt)img1BI.getRaster().getDataBuffer()).getData();
        int[] buf2 = ((DataBufferInt)img2BI.getRaster().getDataBuffer()).getData();
        int[] dbuf = ((DataBufferInt)diffBI.getRaster().getDataBuffer()).getData();
        int[] buf = ((DataBufferInt)fusBI.getRaster().getDataBuffer()).getData();
        for (int j = 0 ; j < h ; j ++) {
            for (int i = 0 ; i < w ; i ++) {
                int d = dbuf[j * w + i] & 0xff;
                int f1 = buf1[j * w + i], f2 = buf2[j * w + i];
                // Alpha is forced to opaque; each blended channel is truncated to an int and
                // masked to one byte.
                buf[j * w + i] = 0xff000000 +
                        (((int) ((double) (f1 >> 16 & 0xff) * d / 255 +
                                (double) (f2 >> 16 & 0xff) * (255 - d) / 255) & 0xff) << 16) +
                        (((int) ((double) (f1 >> 8 & 0xff) * d / 255 +
                                (double) (f2 >> 8 & 0xff) * (255 - d) / 255) & 0xff) << 8) +
                        ((int) ((double) (f1 & 0xff) * d / 255 +
                                (double) (f2 & 0xff) * (255 - d) / 255) & 0xff);
            }
        }
    }
}
