/*
 * Asks the user for an image file and leaves the choice in theFile, which stays null on cancel.
 * The options combo decides between a standard JFileChooser and the custom ABImageBrowser.
 */
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

class ABImageLoader{
	AnaBuilderMain abM;
	ABView abView;
	ABImageBrowser abIB=null;
	JFileChooser chooser=null;



	File theFile=null;

	ABImageLoader(Frame parent, AnaBuilderMain abAM, String title, File currentfile){
		this.abM=abAM;
		this.abView=abM.abView;



		String dirChoosed;

		if(currentfile!=null){
			dirChoosed=currentfile.getAbsolutePath();
		}
		else {
			dirChoosed=this.abM.chooser.getCurrentDirectory().getPath();
		}


		// An index above 0 selects the standard chooser; index 0 selects the custom browser.
		if(this.abM.abOptions.imageLoaderC.getSelectedIndex()>0){
			chooser=new JFileChooser();

			chooser.setSelectedFile(null);
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			chooser.setDialogTitle(title);

			chooser.setCurrentDirectory(new File(dirChoosed));

			if (chooser.showDialog(null, null) == JFileChooser.APPROVE_OPTION){
				theFile=chooser.getSelectedFile();
			}
		}
		else{
			abIB=new ABImageBrowser(parent, abAM, title, currentfile);
			// Read after the modal browser returns; it is null if the user cancelled or closed the
			// browser.
			theFile=abIB.jpegBrowser2.selectedFile;
			}


	}
}
