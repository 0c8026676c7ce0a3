/*
 * Modal dialog that compresses a temporary image file to JPEG2000 with the jj2000 command-line
 * encoder, aiming at a size in kilobytes typed by the user, plus a helper that decodes a JPEG2000
 * file back into an AWT Image through a temporary PPM file.
 */
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import jj2000.disp.BlkImgDataSrcImageProducer;
import jj2000.j2k.decoder.CmdLnDecoder;
import jj2000.j2k.encoder.CmdLnEncoder;
import jj2000.j2k.image.input.ImgReaderPPM;

/**
 * Cette classe est une boîte de dialogue permettant de sauver des images
 * JPEG2000.
 */
class ABJP2Saver
extends Dialog
implements ActionListener
{

    String destPath;
    File src;

    JButton saveB;
    JTextField fileSizeTF;
    boolean endWork;

    /**
     * Creates the dialog without widgets and without showing it; load() needs only a component.
     */
    ABJP2Saver(Frame f){
	super(f);
	endWork = false;
    }

    ABJP2Saver(Frame f, File src, String destPath)
    {
	super(f);
	this.src = src;
	this.destPath = destPath;
	setLayout(new GridLayout(0, 1));
	add(fileSizeTF = new JTextField("70"));
	add(new JLabel("Ko"));
	add(saveB = new JButton("Save"));
	saveB.addActionListener(this);
	pack();
	setSize(200,100);
	setLocationRelativeTo(null);
	setModal(true);
	endWork = false;
	// Blocks the caller until actionPerformed hides the dialog.
	show();
    }

    public void actionPerformed(ActionEvent e)
    {

	try {
	    if (e.getSource().equals(saveB)) {
		String[] defaultArgs = {"-i", "img.pgm",
					"-o", "img.j2k",
					"-rate", "2"};
		defaultArgs[1] = src.getPath();
		defaultArgs[3] = destPath;
		// calcul de la taille proportionnelle
		defaultArgs[5] =
		    Double.toString((24000D *
				     Double.parseDouble(fileSizeTF.getText()))
				    / src.length());
		CmdLnEncoder.main(defaultArgs);
		hide();
		// The source is deleted only after a successful encode; endWork becomes true whatever the
		// outcome.
		src.delete();	
	    }
	}catch(Throwable exc){
	    JOptionPane.showMessageDialog(this,
					  "Une erreur s'est produite : "+exc,
					  "Erreur", JOptionPane.ERROR_MESSAGE);
	    System.out.println("Error when saving : "+exc);
            exc.printStackTrace();
	}
	endWork = true;
    }

    Image load(String src, String dest){
       
	Image img = null;
	try {
	
	    String[] defaultArgs ={"-i", "img.pgm", "-o", "img.j2k"};
	    defaultArgs[1] = src;
	    defaultArgs[3] = dest;
	    CmdLnDecoder.main(defaultArgs);
	    
	    File f = new File(dest);
	    ImgReaderPPM ppm = new ImgReaderPPM(f);
	    img = BlkImgDataSrcImageProducer.createImage(ppm);
	    MediaTracker mediatracker = new MediaTracker(this);
	    mediatracker.addImage(img,0);
	    // Waits until the image is fully built from the PPM reader, which is closed and its file
	    // deleted only afterwards.
	    mediatracker.waitForID(0);
	    ppm.close();
	    f.delete();
	    
	}catch(Throwable e){
	    JOptionPane.showMessageDialog(this,
					  "Une erreur s'est produite : "+e,
					  "Erreur", JOptionPane.ERROR_MESSAGE);
	    System.out.println("Error when loading : "+e);
            e.printStackTrace();
	}
	endWork = true;
	// Null if decoding or reading failed.
	return img;
    }
}
