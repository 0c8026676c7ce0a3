/*
 * Builds a list of source image files from a directory and a name filter and computes a numbered
 * target name for each. It then either converts each image through the main window's load and
 * save, or renames it. The window holds an editable input panel and a read-only output panel of
 * the same class. Edits in either panel lead to a repaint of the window, and the window's paint
 * recomputes the output list from the input list. perform pairs input and output lines by
 * position.
 */
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileFilter;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ABRenamer extends JFrame implements ActionListener, DocumentListener, ItemListener {


	//la fenetre principale d'AnaBuilder
	AnaBuilderMain abM;
    ABView abView;
	
	//les panels
	ABRenamerPanel inP, outP;

	//les Choice
	Choice opC;

	//les JButtons
	JButton goB;


	/** constructeur d'AnaBuilderRenamer.<BR>
	 */
	ABRenamer(AnaBuilderMain anaBuilderMain) {

		this.abM = anaBuilderMain;
        this.abView=abM.abView;
	
		getContentPane().setLayout(new BorderLayout());

		//panel central (2 volets)
		JPanel cenP=new JPanel();
		// With a non-zero row count, GridLayout derives the columns from the component count, so
		// the two panels share the width.
		cenP.setLayout(new GridLayout(1,5));
		getContentPane().add(cenP,BorderLayout.CENTER);

			// The first panel is the editable input list and the second the computed output list;
			// both start from "image", digits and ".jpg".
			cenP.add(inP=new ABRenamerPanel(this, "image.jpg", true));
			cenP.add(outP=new ABRenamerPanel(this, "image.jpg", false));

		//panel SUD
		JPanel southP=new JPanel();
		southP.setLayout(new GridLayout(1,0));
		getContentPane().add(southP,BorderLayout.SOUTH);
			southP.add(opC=new Choice());
			// Index 0 converts and index 1 renames; perform switches on these indexes.
			opC.add("Convert (load & save)"); opC.add("Rename (move)");
			opC.select(0);
			southP.add(goB=new JButton("Go!"), BorderLayout.EAST);
			goB.addActionListener(this);

		pack();
		setSize((int)(anaBuilderMain.ab.screenSize.width*0.8),(int)(anaBuilderMain.ab.screenSize.height*0.8));
	}


	//Event management
	public void itemStateChanged(ItemEvent e) { updateLists(); }
	public void insertUpdate(DocumentEvent e) { updateLists(); }
	public void removeUpdate(DocumentEvent e) { updateLists(); }
	public void changedUpdate(DocumentEvent e) { updateLists(); }
	public void actionPerformed(ActionEvent e) {

		//Execution
		if(e.getSource().equals(goB)) {
			perform();
		}
	}

	/** Mise a jour de la liste de droite.<BR>
	*/
	void updateLists() {

		// Rebuilds the output list line by line from the input list. Any error in the output
		// panel's fields, such as a non-integer factor, is printed and leaves the output list
		// unchanged.
		try {
			String inList=inP.listTA.getText();
			String outList="";
			StringTokenizer inLines=new StringTokenizer(inList, "\n", false);
			String fn;
			int c=0, n=0;
			// infoL is cleared first and set to "?" if any input name yields no number.
			inP.infoL.setText("");
			while(inLines.hasMoreTokens()) {
				// c is the 1-based line position and n the number parsed from the name.
				c++; n=0;
				fn=inLines.nextToken();
				// n comes from the file name with the first match of the input base filter and
				// every match of the extension filter removed, both used as regular expressions;
				// e.g. "image12.jpg" with "image" and ".jpg" leaves "12".
				try {n=Integer.parseInt((new File(fn)).getName().replaceFirst(inP.filterBaseTF.getText(), "").replaceAll(inP.filterExtTF.getText(),""));}
				catch(Throwable t) { n=0; inP.infoL.setText("?");}
				// The target is the output directory, the output base, the computed number and the
				// output extension. With the default factors 0, 1 and 0, the third line becomes
				// image3.jpg whatever its n. Factors 1, 0 and 100 turn image12.jpg into
				// image112.jpg.
				outList=outList+outP.chooser.getSelectedFile().getPath()+File.separator+outP.filterBaseTF.getText()+Integer.toString(
						Integer.parseInt(outP.factNTF.getText())*n + Integer.parseInt(outP.factCTF.getText())*c + Integer.parseInt(outP.incTF.getText())
						)+outP.filterExtTF.getText()+"\n";
			}
			outP.listTA.setText(outList);
		} catch(Throwable t) {System.out.println("Renamer error : "+t);}
	}


	/** Execution du renommage.<BR>
	*/
	void perform() {

		// Lines are paired by position, so the two lists must have the same count or nothing is
		// done.
		try {
			String inList=inP.listTA.getText();
			String outList=outP.listTA.getText();
			StringTokenizer inLines=new StringTokenizer(inList, "\n", false);
			StringTokenizer outLines=new StringTokenizer(outList, "\n", false);
			if(inLines.countTokens()!=outLines.countTokens()) {JOptionPane.showMessageDialog(this, "Il n'y a pas le même nombre de fichiers dans chaque liste !", "Erreur", JOptionPane.ERROR_MESSAGE); return;}
			// For renaming, holds each temporary file followed by its target: even indexes are
			// temporary files and odd indexes are targets.
			java.util.Vector moved=new java.util.Vector();
			while(inLines.hasMoreTokens()) {
				// Index 0 loads and re-saves each file; index 1 moves it, first to a temporary name,
				// so that no file still to be renamed is overwritten, then below to its new name.
				switch(opC.getSelectedIndex()) {
					default: //Convert
						abM.saveImage(abM.loadImage(inLines.nextToken(),false), outLines.nextToken(),false);
						break;
					case 1: //rename
						// The temporary name is the source path with ".renaming" appended.
						File from=new File(inLines.nextToken()), tmp=new File(from.getPath()+".renaming");
						if(!from.renameTo(tmp)) throw new java.io.IOException("can't rename "+from);
						moved.add(tmp); moved.add(new File(outLines.nextToken()));
				}
			}
			// In the second phase, each temporary file gets its final name. A failure in either
			// phase stops at that file, and files already handled keep their new or temporary
			// name.
			for(int i=0; i<moved.size(); i+=2)
				if(!((File)moved.elementAt(i)).renameTo((File)moved.elementAt(i+1))) throw new java.io.IOException("can't rename "+moved.elementAt(i)+" to "+moved.elementAt(i+1));

		} catch(Throwable t) {
			JOptionPane.showMessageDialog(this,"Une erreur s'est produite : "+t,"Erreur", JOptionPane.ERROR_MESSAGE); System.err.println("Error : "+t);
		}
	}



	//REPRESENTATION DES PANELS
	public void paint(Graphics g) {

		super.paint(g);
		// Each repaint of the window recomputes the output list; this is how panel edits reach it.
		updateLists();
	}



	/**
	 * One side of the renamer: a directory chooser, name filter fields and a file list. Only the
	 * input panel creates infoL and only the output panel creates the three numbering fields, and
	 * ABRenamer.updateLists reads each from the panel that has it.
	 */
	static class ABRenamerPanel extends JPanel implements ActionListener, DocumentListener, ItemListener {

		ABRenamer owner;
		//le bouton de selection du repertoire
		JButton dirB;
		//les JTextField du panneau nord
		JTextField filterBaseTF;
		JTextField filterExtTF;
		//les facteurs de numerotation
		JTextField factNTF;
		JTextField factCTF;
		JTextField incTF;
		//la liste des fichiers
		JTextArea listTA;
		JLabel infoL;
		//le selectionneur de repertoire
		JFileChooser chooser;
        /**
         * defaultName must contain a dot: the part before the last dot seeds the base filter, and
         * the rest, dot included, seeds the extension filter.
         */
        ABRenamerPanel(ABRenamer o, String defaultName, boolean input) {
			owner=o;
			setLayout(new BorderLayout());

			//selectionneur de repertoire
			chooser=new JFileChooser();
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			// Only directories can be chosen; the starting selection is the current directory,
			// shown on dirB.
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle("Selectionner le répertoire");
			//par defaut, le chemin courant
			chooser.setCurrentDirectory(new File("./"));
			chooser.setSelectedFile(chooser.getCurrentDirectory());

			//panel du haut
			JPanel upP= new JPanel();
			upP.setLayout(new GridLayout(0,1));
			add(upP,BorderLayout.NORTH);

				//repertoire selectionne
				upP.add(dirB=new JButton(chooser.getSelectedFile().getPath()));
				dirB.addActionListener(this);

				//le base-filtre de nom de fichiers
				upP.add(filterBaseTF=new JTextField(defaultName.substring(0, defaultName.lastIndexOf('.'))));
				filterBaseTF.getDocument().addDocumentListener(this);

				if(input) {
					upP.add(new Label("N"));
					upP.add(infoL=new JLabel());
					upP.add(new JLabel());
				} else {
					JPanel factNP=new JPanel();
					upP.add(factNP);
					factNP.setLayout(new GridLayout(0,3));
					factNP.add(new Label());
					// The defaults give a new number of 0 x N + 1 x C + 0, which is numbering by
					// line position.
					factNP.add(factNTF=new JTextField("0"));
					factNTF.getDocument().addDocumentListener(this);
					factNP.add(new Label("x N"));
					JPanel factCP=new JPanel();
					upP.add(factCP);
					factCP.setLayout(new GridLayout(0,3));
					factCP.add(new Label("+"));
					factCP.add(factCTF=new JTextField("1"));
					factCTF.getDocument().addDocumentListener(this);
					factCP.add(new Label("x C"));
					JPanel incP=new JPanel();
					upP.add(incP);
					incP.setLayout(new GridLayout(0,3));
					incP.add(new Label("+"));
					incP.add(incTF=new JTextField("0"));
					incTF.getDocument().addDocumentListener(this);
					incP.add(new Label());
				}

				//le filtre d'extension de nom de fichiers
				upP.add(filterExtTF=new JTextField(defaultName.substring(defaultName.lastIndexOf('.'))));
				filterExtTF.getDocument().addDocumentListener(this);

			//liste des fichiers du repertoire (actualisee selon le filtre)
			add(new JScrollPane(listTA=new JTextArea()),BorderLayout.CENTER);
			// The output list is read-only, grey and unlistened; only edits to the input list are
			// forwarded to the window.
			if(!input) { listTA.setEditable(false); listTA.setBackground(Color.gray);}
			else listTA.getDocument().addDocumentListener(this);
		}


		//Event management
		public void itemStateChanged(ItemEvent e) { updateThisList();}
		/**
		 * Edits to the list itself repaint the window so the output list is recomputed; edits to
		 * any filter or factor field go through updateThisList.
		 */
		public void insertUpdate(DocumentEvent e) {
			if(e.getDocument().equals(listTA.getDocument())) { if(listTA.isEditable()) owner.repaint(); }
			else updateThisList();
		}
		public void removeUpdate(DocumentEvent e) {
			if(e.getDocument().equals(listTA.getDocument())) { if(listTA.isEditable()) owner.repaint(); }
			else updateThisList();
		}
		public void changedUpdate(DocumentEvent e) {
			if(e.getDocument().equals(listTA.getDocument())) { if(listTA.isEditable()) owner.repaint(); }
			else updateThisList();
		}
		public void actionPerformed(ActionEvent e) {

			if(e.getSource().equals(dirB)) {
				// The dialog opens at the previously selected directory; a cancelled dialog
				// changes nothing.
				chooser.setCurrentDirectory(chooser.getSelectedFile());
				if(chooser.showDialog(this,null)!=JFileChooser.APPROVE_OPTION) return;
				dirB.setText(chooser.getSelectedFile().getPath());
				updateThisList();
			}
		}



		/** Mise a jour de la liste du panel (n'a pas d'effet si listTA non editable).<BR>
		*/
		void updateThisList() {
			// The read-only output panel has no directory to scan; repainting the window
			// recomputes its list.
			if(!listTA.isEditable()) { owner.repaint(); return;}
			//recuperation des fichiers du repertoire et
			//application du filtre
			File[] files = (new File(chooser.getSelectedFile().getPath())).listFiles(
				new FileFilter() {
					// Only regular files count.
					public boolean accept(File f) {
						if (!f.isFile()) return false;
						// Dots in the filters are escaped and "*" becomes ".*", with any run of
						// digits between base and extension. For example, "img*" and ".jpg" give
						// img.*[0-9]*\.jpg, which must match the whole name, such as img_a12.jpg.
						String pattern = filterBaseTF.getText().replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*")+"[0-9]*"+filterExtTF.getText().replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
						return f.getName().matches(pattern);
				}});
			//mise a jour de la liste
			listTA.setText("");
			// Lines follow the order listFiles returns, which is not guaranteed to be sorted, and
			// that order sets C in the output numbers.
			for(int i=0; i<files.length; i++) listTA.append(files[i].getPath()+"\n");
			owner.repaint();
		}
	}
}
