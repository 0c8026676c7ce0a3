/*
 * Provides a window for choosing and previewing a brush image as a red and cyan stereo pair: one
 * picture serves both eyes, or two pictures give separate left and right views. Buttons open
 * images through a file chooser into the panel's leftBI and rightBI. Edits to the size, opacity
 * and transparent colour fields are parsed by updateBrush into the panel's fields, and the panel
 * is then repainted. On each paint the panel scales both images to the left image's scaled size,
 * makes pixels of the transparent colour fully transparent and applies the opacity. It then draws
 * the left view in red only and the right view in green and blue only, combined by XOR over black
 * and centred.
 */
import com.sun.jimi.core.Jimi;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ByteLookupTable;
import java.awt.image.ImageObserver;
import java.awt.image.LookupOp;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as its own listener: button clicks arrive in actionPerformed, and any text change in the
 * size, opacity or colour fields arrives through the three DocumentListener methods.
 */
public class ABBrush extends JFrame implements ActionListener, DocumentListener {
    AnaBuilderMain abM;
    ABView abView;
    ABBrushPanel brushP;
    JTextField sizeTF, redTF, greenTF, blueTF, alphaTF, linkTF;
    JLabel depthHintL, sizeL, transpColorL, transpColorEndL, redL, greenL, blueL, alphaL, linkL;
    JButton load3DB, load2DB, loadAOIB;
    JFileChooser chooser;

    /**
     * Builds every control before setLanguage runs at the end, since that method sets the text of
     * each button and label and needs them all to exist. The French strings given here are
     * replaced there. The brush panel sits in the centre, so it gets the space left after the
     * frame is packed and sized to 80% of abM.ab.screenSize.
     */
    ABBrush(AnaBuilderMain abM) {
        this.abM = abM;
        abView = this.abM.abView;

        addWindowListener(
            new WindowAdapter() {
                public void windowDeiconified(WindowEvent windowEvent) {
                }
                public void windowIconified(WindowEvent windowEvent) {
                }
                public void windowClosing(WindowEvent windowEvent) {
                    // Releases only the opacity-applied brush images; leftBI and rightBI stay, so
                    // the next paint rebuilds these from them through setTransparent.
                    brushP.leftBrushBI = brushP.rightBrushBI = null;
                }
            }
        );

        getContentPane().setLayout(new BorderLayout());

        // NORTH
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.NORTH);

        JPanel piP = new JPanel();
        piP.setLayout(new GridLayout(0,2));
        panel.add(piP, BorderLayout.NORTH);

        piP.add(load2DB = new JButton("Ouvrir une image-brosse 2D"));
        load2DB.addActionListener(this);
        piP.add(load3DB = new JButton("Ouvrir une image-brosse 3D"));
        load3DB.addActionListener(this);
        piP.add(loadAOIB = new JButton("Prise de vues AOI"));
        loadAOIB.addActionListener(this);

        piP.add(depthHintL = new JLabel("(Profondeur avec + et -)", SwingConstants.CENTER));

        // SOUTH
        JPanel p1 = new JPanel();
        p1.setLayout(new GridLayout(0,4));
        panel.add(p1, BorderLayout.SOUTH);

        p1.add(sizeL = new JLabel("Taille"));
        p1.add(sizeTF = new JTextField("0.5"));
        sizeTF.getDocument().addDocumentListener(this);

        p1.add(alphaL = new JLabel("Opacité"));
        p1.add(alphaTF = new JTextField("1.0"));
        alphaTF.getDocument().addDocumentListener(this);

        p1.add(transpColorL = new JLabel("Couleur"));
        p1.add(transpColorEndL = new JLabel("transparente"));

        p1.add(redL = new JLabel("Rouge"));
        p1.add(redTF = new JTextField("255"));
        redTF.getDocument().addDocumentListener(this);
        p1.add(greenL = new JLabel("Vert"));
        p1.add(greenTF = new JTextField("255"));
        greenTF.getDocument().addDocumentListener(this);
        p1.add(blueL = new JLabel("Bleu"));
        p1.add(blueTF = new JTextField("255"));
        blueTF.getDocument().addDocumentListener(this);

        // CENTER
        brushP = new ABBrushPanel(this);
        brushP.setBackground(Color.white);
        getContentPane().add(BorderLayout.CENTER, brushP);

        // SOUTH
        JPanel p2 = new JPanel();
        p2.setLayout(new BorderLayout());
        p2.add(linkL = new JLabel("Lien :"), BorderLayout.WEST);
        p2.add(linkTF = new JTextField(""), BorderLayout.CENTER);
        getContentPane().add(p2, BorderLayout.SOUTH);

        pack();
        setSize((int)(abM.ab.screenSize.width*0.8),
            (int)(abM.ab.screenSize.height*0.8));

        chooser = new JFileChooser();
        // Starts browsing in the working directory; the one chooser is reused by every load
        // button, so later dialogs open in the directory last browsed.
        chooser.setCurrentDirectory(new File("./"));

        setLanguage(this.abM.language);
    }

    /**
     * Looks up each visible text in abM.abLanguager under the section "Brush" and a per-control
     * key; the text fields keep their values.
     */
    void setLanguage(String lang) {
        load2DB.setText(abM.abLanguager.getEntry("Brush", "load2DB", lang));
        load3DB.setText(abM.abLanguager.getEntry("Brush", "load3DB", lang));
        loadAOIB.setText(abM.abLanguager.getEntry("Brush", "loadAOIB", lang));
        depthHintL.setText(abM.abLanguager.getEntry("Brush", "l1", lang));
        sizeL.setText(abM.abLanguager.getEntry("Brush", "l2", lang));
        alphaL.setText(abM.abLanguager.getEntry("Brush", "l8", lang));
        transpColorL.setText(abM.abLanguager.getEntry("Brush", "l3", lang));
        transpColorEndL.setText(abM.abLanguager.getEntry("Brush", "l4", lang));
        redL.setText(abM.abLanguager.getEntry("Brush", "l5", lang));
        greenL.setText(abM.abLanguager.getEntry("Brush", "l6", lang));
        blueL.setText(abM.abLanguager.getEntry("Brush", "l7", lang));
        linkL.setText(abM.abLanguager.getEntry("Brush", "l9", lang));
    }

    /**
     * All three document events funnel into updateBrush, so each keystroke re-parses all the
     * numeric fields, not just the one edited; linkTF has no listener and triggers nothing.
     */
    public void insertUpdate(DocumentEvent e) {
        updateBrush();
    }
    public void removeUpdate(DocumentEvent e) {
        updateBrush();
    }
    public void changedUpdate(DocumentEvent e) {
        updateBrush();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(load2DB)) {
            // ouverture
            chooser.setSelectedFile(null);
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setDialogTitle("Ouvrir brosse");
            if (chooser.showDialog(abM.ab.frameMain, null)
                == JFileChooser.APPROVE_OPTION) {
                File brushFile = chooser.getSelectedFile();
            	if (brushFile != null && !brushFile.isDirectory()) {
                    try {
                        Image brushI = Jimi.getImage(brushFile.getPath());
                        // waitForID blocks until the image is fully loaded, because getWidth and
                        // getHeight return -1 while the size is still unknown, and the
                        // BufferedImage below needs real dimensions.
                        MediaTracker tracker = new MediaTracker(this);
                        tracker.addImage(brushI, 0);
                        tracker.waitForID(0);
                        // Both fields are assigned the same object, so drawing into rightBI fills
                        // leftBI too, and the 2D brush shows the identical picture to both eyes.
                        brushP.leftBI = brushP.rightBI = new BufferedImage(brushI.getWidth(this),
                                brushI.getHeight(this), BufferedImage.TYPE_INT_RGB);
                        brushP.rightBI.getGraphics().drawImage(brushI, 0, 0, this);
                    } catch (Throwable e1) {
                        javax.swing.JOptionPane.showMessageDialog(this,
                            "Une erreur s'est produite : " + e1, "Erreur", JOptionPane.ERROR_MESSAGE);
                        System.err.println("Error : " + e1);
                    }
                    repaint();
                }
            }
        } else if (e.getSource().equals(load3DB)) {
            // gauche
            chooser.setSelectedFile(null);
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setDialogTitle("Ouvrir brosse gauche");
            if (chooser.showDialog(abM.ab.frameMain, null)
                == JFileChooser.APPROVE_OPTION) {
                File brushFile = chooser.getSelectedFile();
            	if (brushFile != null && !brushFile.isDirectory()) {
                    try {
                        Image brushI = Jimi.getImage(brushFile.getPath());
                        MediaTracker tracker = new MediaTracker(this);
                        tracker.addImage(brushI, 0);
                        tracker.waitForID(0);
                        // Loads the left view exactly as in the 2D case, filling both fields, so
                        // if the second dialog is cancelled the brush keeps the same picture for
                        // both eyes.
                        brushP.leftBI = brushP.rightBI = new BufferedImage(brushI.getWidth(this),
                                brushI.getHeight(this), BufferedImage.TYPE_INT_RGB);
                        brushP.rightBI.getGraphics().drawImage(brushI, 0, 0, this);
                    } catch (Throwable e1) {
                        javax.swing.JOptionPane.showMessageDialog(this,
                            "Une erreur s'est produite : " + e1, "Erreur", JOptionPane.ERROR_MESSAGE);
                        System.err.println("Error : " + e1);
                    }
                    repaint();
                }
            }
            // droite
            chooser.setSelectedFile(null);
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setDialogTitle("Ouvrir droite");
            if (chooser.showDialog(abM.ab.frameMain, null)
                == JFileChooser.APPROVE_OPTION) {
                File brushFile = chooser.getSelectedFile();
            	if (brushFile != null && !brushFile.isDirectory()) {
                    try {
                        Image brushI = Jimi.getImage(brushFile.getPath());
                        MediaTracker tracker = new MediaTracker(this);
                        tracker.addImage(brushI, 0);
                        tracker.waitForID(0);
                        // Only rightBI is replaced here; paintComponent scales it into the left
                        // image's box, so a right picture of different dimensions is stretched to
                        // match.
                        brushP.rightBI = new BufferedImage(brushI.getWidth(this),
                                brushI.getHeight(this), BufferedImage.TYPE_INT_RGB);
                        brushP.rightBI.getGraphics().drawImage(brushI, 0, 0, this);
                    } catch (Throwable e1) {
                        javax.swing.JOptionPane.showMessageDialog(this,
                            "Une erreur s'est produite : " + e1, "Erreur", JOptionPane.ERROR_MESSAGE);
                        System.err.println("Error : " + e1);
                    }
                    repaint();
                }
            }
        } else	if (e.getSource().equals(loadAOIB)) {
            // No brush image is loaded for this button; the work is handed to abM.
            abM.getAoiImages();
        }
    }

    /**
     * Each field is parsed on its own and falls back to its constructor default on any parse
     * error, such as an empty field while typing, so one bad field does not reset the others. For
     * the colour, red 255, green 128, blue 0 gives (255<<16)+(128<<8)+0 = 0xFF8000.
     */
    void updateBrush() {
        try {
            brushP.size = Double.parseDouble(sizeTF.getText());
        } catch (Throwable e) {brushP.size = 0.5;}
        try {
            brushP.transparentColor = (Integer.parseInt(redTF.getText()) << 16)
                +(Integer.parseInt(greenTF.getText()) << 8)
                +Integer.parseInt(blueTF.getText());
        } catch (Throwable e) {brushP.transparentColor = 255 + (255 << 8) + (255 << 16);}
        try {
            brushP.alpha = Float.parseFloat(alphaTF.getText());
        } catch (Throwable e) {brushP.alpha = 1;}
        brushP.repaint();
    }

    static class ABBrushPanel extends JPanel {
        /**
         * Source images as loaded; for a 2D brush both fields hold the same object.
         */
        BufferedImage leftBI, rightBI;
        /**
         * Copies scaled by size over a fill of the transparent colour; rebuilt on every paint.
         */
        BufferedImage leftScaledBI, rightScaledBI;
        /**
         * ARGB results of setTransparent: pixels of the transparent colour have alpha 0, and the
         * rest carry the opacity alpha.
         */
        BufferedImage leftBrushBI, rightBrushBI;
        /**
         * Scale factor for the left image's width and height; values of zero or below are reset to
         * 0.5 when painting.
         */
        double size;
        /**
         * Packed as 0xRRGGBB with no alpha byte, and compared against pixels masked with 0xffffff;
         * the default is white, 0xFFFFFF.
         */
        int transparentColor;
        float alpha;

        /**
         * Channel filters: the left one keeps only red, and the right one keeps only green and
         * blue.
         */
        BufferedImageOp leftColoredBIOp, rightColoredBIOp;

        private final ABBrush brush;
       
        public ABBrushPanel(ABBrush brush) {
            this.brush = brush;

            size = 0.5;
            transparentColor = 255 + (255 << 8) + (255 << 16);
            alpha = 1;

            // ones maps each byte to itself and zeros maps every byte to 0. A ByteLookupTable with
            // three arrays applies one array per colour band of an RGB image, red first.
            byte[] zeros = new byte[256];
            byte[] ones = new byte[256];
            for (int i=0; i<256 ; i++) {
                zeros[i] = 0;
                ones[i] = (byte)i;
            }
            byte[][] foregroundLight = {ones, zeros, zeros};
            byte[][] backgroundLight = {zeros, ones, ones};
            leftColoredBIOp = new LookupOp(new ByteLookupTable(0, foregroundLight), null);
            rightColoredBIOp = new LookupOp(new ByteLookupTable(0, backgroundLight), null);
        }

        // extrait les pixels a transparents
        void setTransparent() {
            // Must run after both scaled images exist, as it reads them. The right image is
            // grabbed with the left's width and height, which match because paintComponent sizes
            // both from leftBI.
            Image theImageA = leftScaledBI;
            int w = theImageA.getWidth(this);
            int h = theImageA.getHeight(this);
            int[] leftPixels = new int[w * h];
            PixelGrabber leftPG = new PixelGrabber(theImageA, 0, 0, w, h, leftPixels, 0, w);
            Image theImageB = rightScaledBI;
            int[] rightPixels = new int[w * h];
            PixelGrabber rightPG = new PixelGrabber(theImageB, 0, 0, w, h, rightPixels, 0, w);
            try {
                // grabPixels blocks until each array is filled in the default ARGB layout. On
                // interruption or abort the method returns, and the brush images from the last
                // completed run are kept.
                leftPG.grabPixels();
                rightPG.grabPixels();
            } catch (InterruptedException e) {
                System.err.println("interrupted waiting for pixels!");
                return;
            }
            if ((leftPG.getStatus() & ImageObserver.ABORT) != 0 ||
                    (rightPG.getStatus() & ImageObserver.ABORT) != 0) {
                System.err.println("image fetch aborted or errored");
                return;
            }

            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    // Masking with 0xffffff leaves alpha out of the comparison, and the &= then
                    // clears the alpha byte. With the default white, 0xFFFFFFFF becomes
                    // 0x00FFFFFF, fully transparent, while every other pixel keeps its alpha.
                    if ((leftPixels[j + i * w] & 0xffffff) == transparentColor)
                        leftPixels[j + i * w] &= 0xffffff;
                    if ((rightPixels[j + i * w] & 0xffffff) == transparentColor)
                        rightPixels[j + i * w] &= 0xffffff;
                }
            }

            try {
                leftBrushBI = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                rightBrushBI = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

                MediaTracker tracker = new MediaTracker(this);
                // MemoryImageSource without a colour model uses the default ARGB one, so the
                // cleared alpha bytes take effect; the tracker waits until the image is produced
                // before it is drawn.
                Image tmpImage = createImage(new MemoryImageSource(w, h, leftPixels, 0, w));
                tracker.addImage(tmpImage, 0);
                tracker.waitForID(0);
                Graphics2D newIG = (Graphics2D)leftBrushBI.getGraphics();
                newIG.setColor(new Color(0,0,0,0));
                newIG.fillRect(0,0,w,h);
                // SRC_OVER with an extra alpha scales each source pixel's alpha, so opacity 0.5
                // makes opaque pixels half transparent and leaves the cleared ones at 0.
                newIG.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                newIG.drawImage(tmpImage, 0, 0, this);

                tmpImage = createImage(new MemoryImageSource(w, h, rightPixels, 0, w));
                tracker.addImage(tmpImage, 0);
                tracker.waitForID(0);
                newIG = (Graphics2D)rightBrushBI.getGraphics();
                newIG.setColor(new Color(0,0,0,0));
                newIG.fillRect(0,0,w,h);
                newIG.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                newIG.drawImage(tmpImage, 0, 0, this);
            } catch (Throwable e) {}
        }

        /**
         * Rebuilds the whole brush from leftBI and rightBI on every repaint, so a change to size,
         * colour or opacity needs nothing beyond repaint.
         */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
	
            Graphics2D g2 = (Graphics2D)g;
            int width = this.getWidth();
            int height = this.getHeight();

            // Until an image has been loaded, only the panel background is painted.
            if ((leftBI == null) || (rightBI == null)) {
                return;
            }

            if (size<=0) size = 0.5;
            // Both scaled images take the left image's scaled size. A 400x300 image at size 0.5
            // gives 200x150, and the right view is drawn into that same box.
            leftScaledBI = new BufferedImage((int)(leftBI.getWidth(null)*size),
                    (int)(leftBI.getHeight(null)*size),
                    BufferedImage.TYPE_INT_ARGB);
            rightScaledBI = new BufferedImage((int)((leftBI.getWidth(null)*size)),
                    (int)((leftBI.getHeight(null)*size)),
                    BufferedImage.TYPE_INT_ARGB);

            Graphics2D tmpG = (Graphics2D)leftScaledBI.getGraphics();
            // Filling with the transparent colour first means any area the drawn image leaves
            // uncovered is made transparent later by setTransparent.
            tmpG.setColor(new Color(transparentColor));
            tmpG.fillRect(0,0, (int)(leftBI.getWidth(null)*size), (int)(leftBI.getHeight(null)*size));
            tmpG.drawImage(leftBI, 0,0, (int)(leftBI.getWidth(null)*size), (int)(leftBI.getHeight(null)*size), this);
                    
            tmpG = (Graphics2D)rightScaledBI.getGraphics();
            tmpG.setColor(new Color(transparentColor));
            tmpG.fillRect(0,0, (int)(leftBI.getWidth(null)*size), (int)(leftBI.getHeight(null)*size));
            tmpG.drawImage(rightBI, 0,0, (int)(leftBI.getWidth(null)*size), (int)(leftBI.getHeight(null)*size), this);

            // wait for the images to fully load
            try {
                MediaTracker tracker = new MediaTracker(this);
                tracker.addImage(leftScaledBI, 0);
                tracker.addImage(rightScaledBI, 0);
                tracker.waitForID(0);
            } catch (Throwable e) {}

            // Reads the scaled images built above, and leaves its results in leftBrushBI and
            // rightBrushBI for the drawing below.
            setTransparent();

            // fond noir
            g2.setColor(Color.black);
            g2.fillRect(0,0,width, height);

            // In XOR mode against black, each drawn pixel is XORed with the screen. On the black
            // background the left view lands unchanged. The right view carries only green and
            // blue, which the left never sets, so its XOR simply adds those channels: red comes
            // from the left view and cyan from the right.
            g2.setXORMode(Color.black);

            BufferedImage tmpImage = new BufferedImage((int)((leftBI.getWidth(null)*size)),
                    (int)((leftBI.getHeight(null)*size)),
                    BufferedImage.TYPE_INT_RGB);
            // Flattening onto black turns transparent brush pixels into 0, which leaves the screen
            // unchanged under XOR.
            tmpG = (Graphics2D)tmpImage.getGraphics();
            tmpG.setColor(Color.black);
            tmpG.fillRect(0,0, (int)(leftBI.getWidth(null)*size), (int)(leftBI.getHeight(null)*size));
            tmpG.drawImage(leftBrushBI, 0,0, this);

			// The filter strips green and blue, and the offsets centre the image. A 600-wide panel
			// with a 200-wide brush gives x = 300 - 100 = 200.
			g2.drawImage(tmpImage, leftColoredBIOp, 
                (int)((width/2) - (leftBI.getWidth(null)*size)/2),
                (int)((height/2) - (leftBI.getHeight(null)*size)/2));

            tmpImage = new BufferedImage((int)((leftBI.getWidth(null)*size)),
                    (int)((leftBI.getHeight(null)*size)),
                    BufferedImage.TYPE_INT_RGB);
            tmpG = (Graphics2D)tmpImage.getGraphics();
            tmpG.setColor(Color.black);
            tmpG.fillRect(0,0, (int)(leftBI.getWidth(null)*size), (int)(leftBI.getHeight(null)*size));
            tmpG.drawImage(rightBrushBI, 0,0, this);

            // Uses the same placement as the left view, so the two views overlap exactly at the
            // centre.
            g2.drawImage(tmpImage, rightColoredBIOp,
                (int)((width/2) - (leftBI.getWidth(null)*size)/2),
                (int)((height/2) - (leftBI.getHeight(null)*size)/2));
			// Restores normal painting, so later drawing with this Graphics is not XORed.
			g2.setPaintMode();
        }
    }
}
