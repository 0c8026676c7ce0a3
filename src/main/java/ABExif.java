/*
 * Lets the user pick a JPEG file and lists every metadata tag that the metadata-extractor library
 * finds in it, one per line, in a scrolling text area. The constructor only builds the widgets and
 * chooser; the button handler opens the chooser, reads the file and fills the text.
 */
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// uses the metadata-extractor library
// this class shows the Exif tags of a JPEG picture
public class ABExif extends JFrame implements ActionListener {
 // le parent:
 AnaBuilderMain abM;
 ABView abView;
 JButton loadB;
 JTextArea exifTA;
  JFileChooser chooser;

 ABExif(AnaBuilderMain anAbm) {
   super();
   abM=anAbm; abView=abM.abView;
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {  }
         public void windowIconified(WindowEvent e) { }
         public void windowDeiconified(WindowEvent e) { }
        });
     getContentPane().setLayout(new BorderLayout());
     getContentPane().add(loadB=new JButton("Image"),BorderLayout.NORTH);
     loadB.addActionListener(this);
     getContentPane().add(new JScrollPane(exifTA=new JTextArea("")),
     BorderLayout.CENTER);
    pack();
    setSize((int) (abM.ab.screenSize.width * .8),
        (int) (abM.ab.screenSize.height *.8));
   // Centring first and then offsetting by 20 pixels places the frame just off the screen centre.
   setLocationRelativeTo(null); // set position centered in screen
   setLocation(this.getX()+20,this.getY()+20); // avoid mouse pointer
  chooser=new JFileChooser();
  // The chooser starts in the process's working directory and is reused, so later dialogs open in
  // the folder last browsed.
  chooser.setCurrentDirectory(new File("./"));
 }

 
 
 public void actionPerformed(ActionEvent ev)  {
  if (ev.getSource().equals(loadB)) {
    // Clearing the previous selection keeps an old file name out of the new dialog.
    chooser.setSelectedFile(null);
    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
    chooser.setDialogTitle("Image");
    int ret=chooser.showDialog(abM.ab.frameMain,null);
    if (ret==JFileChooser.APPROVE_OPTION) {
      File imageFile=chooser.getSelectedFile();
      if (imageFile!=null)  if(!imageFile.isDirectory()) {
        try {
	    // Emptied first so that a failed read shows no tags from the previous file.
	    exifTA.setText("");
            Metadata metadata = JpegMetadataReader.readMetadata(imageFile);
            // iterate through metadata directories
            Iterator directories = metadata.getDirectoryIterator();
            while (directories.hasNext()) {
                Directory directory = (Directory)directories.next();
                // iterate through tags and append them to the text area
                Iterator tags = directory.getTagIterator();
                while (tags.hasNext()) {
                    Tag tag = (Tag)tags.next();
		    exifTA.append(tag.toString()+"\n");
                }
            }
	    // Moves the caret to the start so the scroll pane shows the first tag.
	    exifTA.setCaretPosition(0);
        }
        catch (Throwable t) {
			// Any failure while reading is reported in a dialog and on standard error, leaving the
			// text area empty or partly filled.
			JOptionPane.showMessageDialog(this, "Une erreur s'est produite : "+t,"Erreur",JOptionPane.ERROR_MESSAGE);
   System.err.println("Error : "+t);
        }
      }
    }
     // Runs whenever the button was pressed, even when the dialog was cancelled, so the frame is
     // brought up in every case.
     show();
   }
 }
  
}
