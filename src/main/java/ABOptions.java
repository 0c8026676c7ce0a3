/*
 * Builds and runs a preferences window for image output settings: JPEG quality and chroma
 * sub-sampling flags, maximum resize width and height, a shift-crop ratio, the look and feel, the
 * image loader and a work directory. Edits in the four text fields are reparsed at once into
 * numeric fields and the shared JPGOptions object, so other code can read current values without
 * touching the widgets. Save writes one tag line per setting to Preferences.par beside the jar.
 * Load reads those tags back through ABSgmlLoader and pushes the text into the same fields, so the
 * listeners reparse it. Border settings and the crop divisor belong to other objects of the main
 * window but are saved and loaded here too.
 */
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;


//////////////////////////////////////////////////
///
/// ABOptions
///
/// AnaBuilder options class
///
//////////////////////////////////////////////////
public class ABOptions extends JFrame implements ActionListener, DocumentListener, ItemListener {
	// AnaBuilderMain
	AnaBuilderMain abM;
	// access to the different componants
	ABView abView;


	/* VAR */
	// indicate if it s the first execution
	int flagFirstExec;

	//Images Tab
	JTextField jpgQualityTF, resizeMaxXTF, resizeMaxYTF, shiftCropTF; // JTextField for the jpg quality, the resize and the shift+crop ratio
	/**
	 * Kept in step with the text fields by updateValues; an empty field reads as 0 here.
	 */
	int jpgQuality, resizeMaxX, resizeMaxY; // jpg quality and max size of the resized image

	/**
	 * Its quality follows jpgQuality after each edit of the quality field.
	 */
	JPGOptions jpgOptions;				// jpg args

	JLabel jpgQualityL, resizeMaxXL, resizeMaxYL, shiftCropL, jpgSubSampHCrL,	// JLabels
		   jpgSubSampVCrL, jpgSubSampHCbL, jpgSubSampVCbL,	// JLabels
		   imageLoaderL;						// JLabels

	/**
	 * Each box is saved as ON when checked and OFF otherwise, and restored by comparing against
	 * ON, so any other stored text unchecks it.
	 */
	JCheckBox jpgSubSampHYCB, jpgSubSampVYCB,
			  jpgSubSampHCrCB, jpgSubSampVCrCB,
			  jpgSubSampHCbCB, jpgSubSampVCbCB;	// "sub sampling" flags

	/**
	 * Parsed from shiftCropTF; an empty field gives 1.5 rather than 0.
	 */
	double    shiftCrop;	// shift ratio for the crop

	/**
	 * The choice and lookAndFeelClassesV are filled in the same order, so the choice's selected
	 * index is also the index of the class name to apply.
	 */
	Choice lookAndFeelC;		// look and feel choice
	Vector lookAndFeelClassesV;	// vector for look and feel classes names

	//loader type 0:browser, 1:standard dialog
	Choice imageLoaderC;		// image loader choice

	/**
	 * Null until a directory is chosen or loaded.
	 */
	String workDir;				// working directory
	JButton workDirB,			// JButton
	        borderB, 			// JButton
	        saveB,				// JButton
	        loadB,				// JButton
	        setDefaultB;		// JButton
	JLabel workDirL;			// JLabel

	/* PARSE */
	// for sgml parser utils
	Vector abSgObjects;		// data to parse


	/* CONSTRUCTOR */
	// default constructor
	ABOptions(AnaBuilderMain abM) {
		// Any failure while building the window is reported in a dialog and on stderr, then the
		// view's temporary image is reset, rebuilt and redrawn.
		try {
			// save pointers
			this.abM = abM;
			abView = this.abM.abView;

			// The icon is read from the ABImages folder under the jar path held by the main
			// object.
			setIconImage(Jimi.getImage(abM.ab.jarPath + File.separator + "ABImages" + File.separator + "pref.gif", 16));
			this.getContentPane().removeAll();
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(new JPanel(), BorderLayout.CENTER);

			/*------ Section images ------*/
			JPanel pi = new JPanel();
			// Zero rows with two columns lays components out as label and control pairs, one row
			// per two adds, so the blank labels below pad rows to keep the pairs aligned.
			pi.setLayout (new GridLayout(0,2));
			getContentPane().add(pi, BorderLayout.NORTH);

			pi.add(jpgQualityL=new JLabel("Qualit\u00e9 JPG [0,100]"));
			// Each text field starts with the same value as its numeric field, and the listener
			// added next keeps them matched from then on.
			pi.add(jpgQualityTF = new JTextField("100"));
			jpgQualityTF.getDocument().addDocumentListener(this);
			jpgQuality=100;

			pi.add(jpgSubSampHCrL=new JLabel("JPG Cr sub samp H"));
			pi.add(jpgSubSampHCrCB=new JCheckBox("Off (for better red/cyan anaglyphs)",true));
			pi.add(jpgSubSampVCrL=new JLabel("JPG Cr sub samp V"));
			pi.add(jpgSubSampVCrCB=new JCheckBox("Off (for very better red/cyan anaglyphs)",true));
			pi.add(jpgSubSampHCbL=new JLabel("JPG Cb sub samp H"));
			pi.add(jpgSubSampHCbCB=new JCheckBox("Off (for blue/yellow anaglyphs)",false));
			pi.add(jpgSubSampVCbL=new JLabel("JPG Cb sub samp V"));
			pi.add(jpgSubSampVCbCB=new JCheckBox("Off (for blue/yellow anaglyphs)",false));

			pi.add(resizeMaxXL=new JLabel("Redim. max X"));
			pi.add(resizeMaxXTF = new JTextField("800"));
			resizeMaxXTF.getDocument().addDocumentListener(this);
			resizeMaxX=800;
			pi.add(resizeMaxYL=new JLabel("Redim. max Y"));
			pi.add(resizeMaxYTF = new JTextField("600"));
			resizeMaxYTF.getDocument().addDocumentListener(this);
			resizeMaxY=600;

			pi.add(shiftCropL=new JLabel("Shift+Crop (V/H)"));
			pi.add(shiftCropTF = new JTextField("1.5"));
			shiftCropTF.getDocument().addDocumentListener(this);
			shiftCrop=1.5;


			/*------ Section look and feel, loader, folders ------*/
			pi.add(new JLabel("Look and feel"));
			pi.add(lookAndFeelC=new Choice());
			lookAndFeelClassesV=new Vector();
			lookAndFeelC.add("Default");
			lookAndFeelClassesV.add("Default");

			// Auxiliary looks and feels, if any, follow the Default entry, then the installed
			// ones; auxiliary class names come from the instance, installed ones from their info.
			LookAndFeel[] auxiliaryLaFs = UIManager.getAuxiliaryLookAndFeels();
			if(auxiliaryLaFs!=null) {
				for(int i=0;i<auxiliaryLaFs.length;++i) {
					lookAndFeelC.add(auxiliaryLaFs[i].getName());
					lookAndFeelClassesV.add(auxiliaryLaFs[i].getClass().getName());
				}
			}

			UIManager.LookAndFeelInfo[] installedLaFs =UIManager.getInstalledLookAndFeels();
			if(installedLaFs!=null) {
				for(int i=0;i<installedLaFs.length;++i) {
					lookAndFeelC.add(installedLaFs[i].getName());
					lookAndFeelClassesV.add(installedLaFs[i].getClassName());
				}
			}

			// Starts on the name of the look and feel already in use.
			lookAndFeelC.select(UIManager.getLookAndFeel().getName());

			lookAndFeelC.addItemListener(this);

			pi.add(imageLoaderL=new JLabel("Load image with "));
			pi.add(imageLoaderC=new Choice());
			// Index 0 is the browser and index 1 the standard dialog; save writes the index and
			// load accepts only these two.
			imageLoaderC.add("image browser");
			imageLoaderC.add("standard dialog");

			pi.add(workDirB= new JButton("Work Dir."));
			workDirB.addActionListener(this);
			pi.add(workDirL= new JLabel());

			pi.add(new JLabel(""));
			pi.add(new JLabel(""));

			pi.add(setDefaultB = new JButton("Default"));
			setDefaultB.addActionListener(this);

			pi.add(loadB = new JButton("Load"));
			loadB.addActionListener(this);

			pi.add(new JLabel(""));
			pi.add(saveB = new JButton("Save"));
			saveB.addActionListener(this);

			// border button
			getContentPane().add((borderB = new JButton("Border definition")), BorderLayout.SOUTH);
			borderB.addActionListener(this);

			// pack & size
			this.pack();
			// Applied after pack, so the packed size is replaced by 500 by 300.
			this.setSize(500,300);

			// define jpg options
			jpgOptions=new JPGOptions();
			// Starts at 100, matching the quality field.
			jpgOptions.setQuality(jpgQuality);

			// Fills the main object's HTTP server, FTP server, login and password strings from its
			// byte arrays, each cut to its paired length.
			abM.serverHTTP=new String(abM.hiddenBytes[0],0,abM.hiddenLengths[0]);
			abM.serverFTP=new String(abM.hiddenBytes[1],0,abM.hiddenLengths[1]);
			abM.loginFTP=new String(abM.hiddenBytes[2],0,abM.hiddenLengths[2]);
			abM.psswdFTP=new String(abM.hiddenBytes[3],0,abM.hiddenLengths[3]);

			// first exec
			flagFirstExec=-1;
		} catch(Throwable e) {
			JOptionPane.showMessageDialog(this,"Une erreur s'est produite : "+e,"Erreur",JOptionPane.ERROR_MESSAGE);
			System.err.println("Error : "+e);
			abView.zeroImageTmp();
			abView.buildFinalBI();
			abView.update(this.abView.getGraphics());
		}


		// lang
		setLanguage(abM.language);
	}




	//set a language
	void setLanguage(String l) {
		// Every label, checkbox and button text is looked up in the Preferences section for
		// language l; the look-and-feel label and the blank labels keep their fixed text.
		jpgQualityL.setText(abM.abLanguager.getEntry("Preferences","l1",l));
		resizeMaxXL.setText(abM.abLanguager.getEntry("Preferences","l2",l));
		resizeMaxYL.setText(abM.abLanguager.getEntry("Preferences","l3",l));
		jpgSubSampHCrL.setText(abM.abLanguager.getEntry("Preferences","l6",l));
		jpgSubSampHCrCB.setText(abM.abLanguager.getEntry("Preferences","jpgSubSampHCrCB",l));
		jpgSubSampVCrL.setText(abM.abLanguager.getEntry("Preferences","l7",l));
		jpgSubSampVCrCB.setText(abM.abLanguager.getEntry("Preferences","jpgSubSampVCrCB",l));
		jpgSubSampHCbL.setText(abM.abLanguager.getEntry("Preferences","l8",l));
		jpgSubSampHCbCB.setText(abM.abLanguager.getEntry("Preferences","jpgSubSampHCbCB",l));
		jpgSubSampVCbL.setText(abM.abLanguager.getEntry("Preferences","l9",l));
		jpgSubSampVCbCB.setText(abM.abLanguager.getEntry("Preferences","jpgSubSampVCbCB",l));
		resizeMaxXL.setText(abM.abLanguager.getEntry("Preferences","l2",l));
		resizeMaxYL.setText(abM.abLanguager.getEntry("Preferences","l3",l));
		shiftCropL.setText(abM.abLanguager.getEntry("Preferences","l5",l));
		imageLoaderL.setText(abM.abLanguager.getEntry("Preferences","l12",l));
		workDirB.setText(abM.abLanguager.getEntry("Preferences","workDirB",l));
		setDefaultB.setText(abM.abLanguager.getEntry("Preferences","setDefaultB",l));
		loadB.setText(abM.abLanguager.getEntry("Preferences","loadB",l));
		saveB.setText(abM.abLanguager.getEntry("Preferences","saveB",l));
		borderB.setText(abM.abLanguager.getEntry("Preferences","borderB",l));
	}



	/* ON ITEM LISTEN */
	public void itemStateChanged(ItemEvent e) {
		// The selected index picks the class name from the parallel vector, e.g. index 0 passes
		// "Default".
		if(e.getSource().equals(lookAndFeelC)) {
			abM.setLookAndFeel((String) lookAndFeelClassesV.elementAt( lookAndFeelC.getSelectedIndex() ));
		}
	}



	/* ON TEXT LISTEN */
	public void insertUpdate(DocumentEvent e) {
		// All three document events reparse every field, so an edit in any of the four fields
		// refreshes all values. A setText from load fires a remove then an insert, so during the
		// remove the field reads as empty, e.g. quality briefly 0, until the insert brings the
		// real value.
		updateValues();
	}
	public void removeUpdate(DocumentEvent e) {
		updateValues();
	}
	public void changedUpdate(DocumentEvent e) {
		updateValues();
	}



	/* UPDATE VALUES */
	void updateValues() {
		// Non-numeric text throws NumberFormatException, caught below, which shows the error
		// dialog and resets the view; fields parsed after the failing one keep their previous
		// values.
		try {
			String s;

			jpgQuality=Integer.parseInt( ( (s=jpgQualityTF.getText()).equals("") ? "0" : s ));
			// Quality is clamped to [0,100] and the field is rewritten, e.g. "150" becomes 100, once
			// this notification is over, as a document can't be changed within its own listener.
			if(jpgQuality>100) { SwingUtilities.invokeLater(() -> jpgQualityTF.setText("100")); jpgQuality=100; }
			else if(jpgQuality<0) { SwingUtilities.invokeLater(() -> jpgQualityTF.setText("0")); jpgQuality=0; }
			jpgOptions.setQuality(jpgQuality);

			resizeMaxX=Integer.parseInt( ( (s=resizeMaxXTF.getText()).equals("") ? "0" : s ));
			resizeMaxY=Integer.parseInt( ( (s=resizeMaxYTF.getText()).equals("") ? "0" : s ));
			// An empty field falls back to the default 1.5, unlike the integer fields which fall
			// back to 0.
			shiftCrop=Double.parseDouble( ( (s=shiftCropTF.getText()).equals("") ? "1.5" : s ));
		} catch(Throwable e) {
			JOptionPane.showMessageDialog(this,"Une erreur s'est produite : "+e,"Erreur",JOptionPane.ERROR_MESSAGE);
			System.err.println("Error : "+e);
			abView.zeroImageTmp();
			abView.buildFinalBI();
			abView.update(this.abView.getGraphics());
		}
	}



	/* onButtonClick */
	public void actionPerformed(ActionEvent e) {
		// Buttons are told apart by event source; save and load share the same Preferences.par
		// path under the jar path.
		if(e.getSource().equals(setDefaultB)) {
			// default option values
			setDefaultValues();
		} else if(e.getSource().equals(saveB)) {
			save(abM.ab.jarPath + File.separator + "Preferences.par");
		} else if(e.getSource().equals(loadB)) {
			load(abM.ab.jarPath + File.separator + "Preferences.par");
		} else if(e.getSource().equals(borderB)) {
			// Opens the border window held by the main object, whose fields save and load also
			// read and write.
			abM.abBorderer.show();
		} else if(e.getSource().equals(workDirB)) {
			// use JFileChooser
			JFileChooser chooser = new JFileChooser();
			File file = null;
			chooser.setSelectedFile(null);
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			chooser.setDialogTitle("Choose a directory");
			// The dialog opens in the user path and lists only directories.
			chooser.setCurrentDirectory(new File(abM.userPath));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if(chooser.showDialog(this, null)
			   ==JFileChooser.APPROVE_OPTION) file=chooser.getSelectedFile();

			// A cancelled dialog leaves file null, so the work directory stays as it was.
			if(file!=null && file.isDirectory()) {
				workDir=file.getPath();
				workDirL.setText(workDir);
				System.out.println("Working dir : "+workDir);
				// Points the main window's own file chooser at the new directory so its later
				// dialogs open there.
				abM.chooser.setCurrentDirectory(new File(workDir));
			}
		}
	}



	/* LOAD */
	void load(String file) {
		// A null result leaves every setting untouched and flags a first execution.
		abSgObjects=new ABSgmlLoader().load(file);
		if(abSgObjects!=null) getValuesFromSgObjects();
		else flagFirstExec=1; // first exec
	}



	/* GET VALUES FROM SgObjects */
	void getValuesFromSgObjects() {
		ABSgObject sgObject=null;
		ABSgTag t=null;
		// Each element is handled in its own try, so one bad tag is reported and skipped while the
		// rest still apply.
		for(int _i=0;_i<abSgObjects.size();++_i) {
		try {
			sgObject=(ABSgObject) abSgObjects.elementAt(_i);
			if(sgObject==null) continue;
			// Only TAG objects carry settings; other kinds and null entries are skipped.
			if(sgObject.kind!=ABSgObject.TAG) continue;

			t=(ABSgTag) sgObject;

			if(t.tagName.equalsIgnoreCase("LastSave")) {
				// nothing
			} else if(t.tagName.equalsIgnoreCase("AnaBuilder")) {
				// A file written by another version, or lacking Version, sets the first-execution
				// flag while its other tags still load.
				if(!AnaBuilder._VERSION.equals( t.getValue("Version"))) flagFirstExec=1;
			} else if(t.tagName.equalsIgnoreCase("Language")) {
				abM.setLanguage( t.getValue("Start") );
			} else if(t.tagName.equalsIgnoreCase("JPG")) {
				// setText fires the document listener, so jpgQuality and jpgOptions are updated
				// from this text as well.
				jpgQualityTF.setText(t.getValue("Quality"));

				// Files without HCrSub keep the current four checkbox states; with it, all four
				// are set from their ON values.
				if(t.getValue("HCrSub")!=null) {
					jpgSubSampHCrCB.setSelected("ON".equals(t.getValue("HCrSub")));
					jpgSubSampVCrCB.setSelected("ON".equals(t.getValue("VCrSub")));
					jpgSubSampHCbCB.setSelected("ON".equals(t.getValue("HCbSub")));
					jpgSubSampVCbCB.setSelected("ON".equals(t.getValue("VCbSub")));
				}
			} else if(t.tagName.equalsIgnoreCase("Resize")) {
				resizeMaxXTF.setText(t.getValue("X"));
				resizeMaxYTF.setText(t.getValue("Y"));
			} else if(t.tagName.equalsIgnoreCase("Border")) {
				abM.abBorderer.blackBorderTF.setText( t.getValue("Pix") );
				abM.abBorderer.blackBorderPTF.setText( t.getValue("Percent") );
				// Colors are saved as the signed int from getRGB, e.g. opaque black as -16777216,
				// which Color.decode reads back as that RGB value with the top alpha byte ignored.
				abM.abBorderer.backC=Color.decode(t.getValue("Color"));
				abM.abBorderer.blackBorder2TF.setText( t.getValue("Pix2") );
				abM.abBorderer.blackBorderP2TF.setText( t.getValue("Percent2") );
				abM.abBorderer.back2C=Color.decode(t.getValue("Color2"));
				// Runs once both colors are set, and loadTex runs once both texture paths are set.
				abM.abBorderer.updateColors();
				abM.abBorderer.texPath=t.getValue("Tex");
				abM.abBorderer.tex2Path=t.getValue("Tex2");
				abM.abBorderer.loadTex();
				abM.abBorderer.texCB.setSelected("ON".equals(t.getValue("TexS")));
				abM.abBorderer.tex2CB.setSelected("ON".equals(t.getValue("Tex2S")));
			} else if(t.tagName.equalsIgnoreCase("ShiftCrop")) {
				shiftCropTF.setText(t.getValue("Ratio"));
			} else if(t.tagName.equalsIgnoreCase("CropDiv")) {
				abM.cropDivTF.setText( t.getValue("Nb" ) );
			} else if(t.tagName.equalsIgnoreCase("LookAndFeel")) {
				// Slashes in the stored class name become dots before the look and feel is
				// applied, and the choice then shows whichever look and feel is active.
				abM.setLookAndFeel( t.getValue("ClassName").replace('/','.') );
				lookAndFeelC.select(UIManager.getLookAndFeel().getName());
			} else if(t.tagName.equalsIgnoreCase("WorkDir")) {
				workDir=t.getValue("Path");
				workDirL.setText(workDir);
				System.out.println("Working dir : "+workDir);
				// An empty path is a work directory never chosen, which leaves the chooser's folder.
				if(workDir.length()>0) abM.chooser.setCurrentDirectory(new File(workDir));

				String loader= t.getValue("Loader");
				int i;
				// Only 0 or 1 is selected; a missing value keeps the current choice, and
				// non-numeric text lands in the catch below.
				if(loader!=null && (i=Integer.parseInt(loader))>=0 && i<=1) imageLoaderC.select(i);
			} else System.out.println("Error : unknown tag in the Preferences file : "
				+t.text);
		} catch(Throwable e) {
			// Any exception for one tag, such as a missing attribute reaching Color.decode or a
			// bad number, is reported here with the tag's text.
			System.out.println("Error : invalide tag in the Preferences file : "
				+t.text);
		}
		}

	}



	/* DEFAULT OPTIONS */
	void setDefaultValues() {
		//Images Tab
		jpgQualityTF.setText("100");
		// Each setText fires the listener, so the numeric fields follow; checkboxes and the loader
		// are set directly, while look and feel, work directory and border settings are left as
		// they are.
		resizeMaxXTF.setText("800");
		resizeMaxYTF.setText("600");

		jpgSubSampHCrCB.setSelected(true); // better red/cyan anaglyphs
		jpgSubSampVCrCB.setSelected(true);
		jpgSubSampHCbCB.setSelected(false);
		jpgSubSampVCbCB.setSelected(false);

		shiftCropTF.setText("1.5");
		imageLoaderC.select(0);
	}



	/* SAVE */
	void save(String file) {
	try {
		System.err.println("Saving : "+file);

		// date of the save and version of AnaBuilder
		BufferedWriter bw=new BufferedWriter(new FileWriter(file));
		// Each setting is one line holding a tag and quoted attributes, with the names
		// getValuesFromSgObjects looks up; the date line is written but ignored on load.
		bw.write("<LastSave\t\tDate=\""
				 +new Date(System.currentTimeMillis()).toString()
				 +"\">\n");
		bw.write("<AnaBuilder\t\tVersion=\""+AnaBuilder._VERSION+"\">\n");

		// language preference
		bw.write("<Language\t\tStart=\""+abM.language+"\">\n");

		//---- images
		bw.write("<JPG\t\t\tQuality=\""+jpgQualityTF.getText()+"\""
				+"\tHCrSub=\""+(jpgSubSampHCrCB.isSelected() ? "ON" : "OFF")+"\""
				+"\tVCrSub=\""+(jpgSubSampVCrCB.isSelected() ? "ON" : "OFF")+"\""
				+"\tHCbSub=\""+(jpgSubSampHCbCB.isSelected() ? "ON" : "OFF")+"\""
				+"\tVCbSub=\""+(jpgSubSampVCbCB.isSelected() ? "ON" : "OFF")+"\""
				+">\n");
		// Field text is written as typed rather than the parsed numbers, so an invalid entry is
		// saved and only fails when loaded back.
		bw.write("<Resize\t\t\tX=\""+resizeMaxXTF.getText()+"\""
				+"\tY=\""+resizeMaxYTF.getText()+"\">\n");
		bw.write("<Border\t\tPix=\""+abM.abBorderer.blackBorderTF.getText()+"\""
				+"\tPercent=\""+abM.abBorderer.blackBorderPTF.getText()+"\""
				+"\tColor=\""+abM.abBorderer.backC.getRGB()+"\""
				+"\tTex=\""+abM.abBorderer.texPath+"\""
				+"\tTexS=\""+(abM.abBorderer.texCB.isSelected() ? "ON" : "OFF")+"\""
				+"\tPix2=\""+abM.abBorderer.blackBorder2TF.getText()+"\""
				+"\tPercent2=\""+abM.abBorderer.blackBorderP2TF.getText()+"\""
				+"\tColor2=\""+abM.abBorderer.back2C.getRGB()+"\""
				+"\tTex2=\""+abM.abBorderer.tex2Path+"\""
				+"\tTex2S=\""+(abM.abBorderer.tex2CB.isSelected() ? "ON" : "OFF")+"\">\n");

		bw.write("<ShiftCrop\t\tRatio=\""+shiftCropTF.getText()+"\">\n");
		bw.write("<CropDiv\t\tNb=\""+abM.cropDivTF.getText()+"\">\n");

		// look and feel
		bw.write("<LookAndFeel\t\tClassName=\""+((UIManager.getLookAndFeel().getClass().getName()).replace('/','.'))+"\">\n");
		// A null work directory is written as an empty path, which load treats as one never
		// chosen.
		bw.write("<WorkDir\t\tPath=\""+(workDir==null ? "" : workDir)+"\""
					+"\tLoader=\""+imageLoaderC.getSelectedIndex()+"\">\n");



		bw.flush();
		bw.close();

	} catch(Throwable e) {
			// A write failure is shown in a dialog and on stderr; unlike the other handlers, the
			// view is not reset here.
			JOptionPane.showMessageDialog(this,"Une erreur s'est produite : "+e,"Erreur",JOptionPane.ERROR_MESSAGE);
			System.err.println("Error : "+e);
	}
	}


}
