/*
 * Lays out one printed page from a stack of stereo renderings fetched from the main window,
 * previews it and prints it. Four parallel vectors hold, for each entry, the image, its x and y
 * offsets in page units and its zoom divisor. Index 0 is the front image, and the zoom field, fit,
 * replace and delete actions act on it. Each preview paint recomputes the page-to-screen scale and
 * the printable-area corner and stores them in the frame, where mouse drags read them back to turn
 * pointer positions into page units. print repeats the preview's placement at page scale.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ABPrint extends JFrame implements Printable , ActionListener, DocumentListener, ItemListener, MouseMotionListener {


	//la fenetre principale d'AnaBuilder
	AnaBuilderMain abM;
    ABView abView;
	
	//les JButtons
    JButton printB, pageFormatB, fitB, addB, supprB;
    /**
     * Created as an ABPrintPanel, which draws the page from this frame's state.
     */
    JPanel previewP;
    //les JTextField du panneau nord
    JTextField zoomTF;
    //le choix du mode stereo du panneau nord
    JComboBox stereoCB;
    //les JLabels du panneau nord
    JLabel zoomL;
	
	//le travail d'impression
	PrinterJob printJob;
	//le format d'impression
	PageFormat pageFormat;
	//l'ensemble des images qui seront affichees (de la plus haute a la plus basse)
	Vector images, decalXs, decalYs, zooms;
	//le zoom sur l'apercu
	double pfZoom;
	//coin haut-gauche de la zone imprimable dans l'apercu
	int xpfiHG, ypfiHG;



	/** constructeur d'AnaBuilderPrint.<BR>
	 */
	ABPrint(AnaBuilderMain anaBuilderMain) {

		this.abM = anaBuilderMain;
        this.abView=abM.abView;

		getContentPane().setLayout(new BorderLayout());

		//panel nord
		JPanel upP=new JPanel();
		upP.setLayout(new GridLayout(2,4));
		getContentPane().add(upP,BorderLayout.NORTH);

			upP.add(pageFormatB=new JButton("Mise en page"));
			pageFormatB.addActionListener(this);

			upP.add(zoomL=new JLabel("zoom :"));
			// The text is a percentage; updateZoom turns it into the divisor stored for the front
			// image.
			upP.add(zoomTF=new JTextField("100.0"));
			zoomTF.getDocument().addDocumentListener(this);

			upP.add(fitB=new JButton("Ajuster"));
			fitB.addActionListener(this);

			// insert compares the selection with these exact strings, so relabelling them would
			// leave no image chosen there.
			upP.add(stereoCB=new JComboBox(new Object[] {"Anaglyph", "Parallel", "Crossed"}));
			stereoCB.addItemListener(this);

			upP.add(addB=new JButton("Ajouter"));
			addB.addActionListener(this);

			upP.add(supprB=new JButton("Supprimer"));
			supprB.addActionListener(this);

		    // Empty label filling the eighth cell of the two-by-four grid.
		    upP.add(new JLabel(""));
			//panel central ou s'affiche la previsualisation
		getContentPane().add(previewP=new ABPrintPanel(this), BorderLayout.CENTER);
		previewP.setCursor(new Cursor(Cursor.MOVE_CURSOR));
		previewP.addMouseMotionListener(this);

		//panel SUD
		getContentPane().add(printB=new JButton("Imprimer"), BorderLayout.SOUTH);
		printB.addActionListener(this);

		pack();
		// pack lays out the components first; the window is then resized to 80% of the screen size
		// held by abM.ab.
		setSize((int)(anaBuilderMain.ab.screenSize.width*0.8),(int)(anaBuilderMain.ab.screenSize.height*0.8));

		//le travail d'impression
		printJob=PrinterJob.getPrinterJob();
		//le format d'impression par defaut
		pageFormat=printJob.defaultPage();

		//les images qui constitueront la "pile"
		images=new Vector();
		//les decalages cumules
		decalXs=new Vector();
		// The four vectors must stay the same length with matching indexes; every add, remove or
		// reorder in this class applies to all four together.
		decalYs=new Vector();
		//les zooms par image
		zooms=new Vector();

        //parametrage en fonction de la langue
        setLanguage(abM.language);
	}


	/** configurer l'affichage dans la langue donnee en argument.<BR>
	*/
	void setLanguage(String language) {

		// Texts come from the "Print" section of abLanguager; the stereo combo items are left
		// untranslated because insert matches them literally.
		pageFormatB.setText(abM.abLanguager.getEntry("Print", "pageFormatB", language));
		zoomL.setText(abM.abLanguager.getEntry("Print", "l1", language));
		fitB.setText(abM.abLanguager.getEntry("Print", "fitB", language));
		addB.setText(abM.abLanguager.getEntry("Print", "addB", language));
		supprB.setText(abM.abLanguager.getEntry("Print", "supprB", language));
		printB.setText(abM.abLanguager.getEntry("Print", "printB", language));
	}



	//Actions de souris
	public void mouseDragged(MouseEvent e) {

		// Pointer position in page units relative to the top-left of the printable area, using the
		// scale and corner stored by the last preview paint.
		double xL=(e.getX()-xpfiHG)*pfZoom;
		double yL=(e.getY()-ypfiHG)*pfZoom;

		BufferedImage actIm;
		for(int i=0; i<images.size(); i++) {
			actIm=(BufferedImage)images.elementAt(i);
			// Image bounds in the same units: centred in the printable area and shifted by the
			// offset; e.g. printable width 500 and a 400-pixel image with zoom 2 gives a drawn
			// width of 200, so with offset 0 it spans 150 to 350.
			int xIm= ((Double)decalXs.elementAt(i)).intValue()+ (int)((pageFormat.getImageableWidth()-actIm.getWidth()/((Double)zooms.elementAt(i)).doubleValue())/2);
			int yIm= ((Double)decalYs.elementAt(i)).intValue()+ (int)((pageFormat.getImageableHeight()-actIm.getHeight()/((Double)zooms.elementAt(i)).doubleValue())/2);
			int xImF=((Double)decalXs.elementAt(i)).intValue()+ (int)((pageFormat.getImageableWidth()-actIm.getWidth()/((Double)zooms.elementAt(i)).doubleValue())/2)+ (int)(actIm.getWidth()/((Double)zooms.elementAt(i)).doubleValue());
			int yImF=((Double)decalYs.elementAt(i)).intValue()+ (int)((pageFormat.getImageableHeight()-actIm.getHeight()/((Double)zooms.elementAt(i)).doubleValue())/2)+ (int)(actIm.getHeight()/((Double)zooms.elementAt(i)).doubleValue());

			//l'image sur laquelle on clique
			if( xL>xIm && xL<xImF && yL>yIm && yL<yImF) {

				//on deplace l'image
				decalXs.setElementAt(new Double(xL - pageFormat.getImageableWidth()/2),i);
				decalYs.setElementAt(new Double(yL - pageFormat.getImageableHeight()/2),i);

				//on la place au debut de la liste
				Object tmp;
				// Moving the entry to index 0 in all four vectors brings it to the front and makes
				// it the target of the zoom field and the other actions.
				tmp=decalXs.elementAt(i);
				decalXs.removeElementAt(i);
				decalXs.insertElementAt(tmp,0);
				tmp=decalYs.elementAt(i);
				decalYs.removeElementAt(i);
				decalYs.insertElementAt(tmp,0);
				tmp=images.elementAt(i);
				images.removeElementAt(i);
				images.insertElementAt(tmp,0);
				tmp=zooms.elementAt(i);
				zooms.removeElementAt(i);
				zooms.insertElementAt(tmp,0);
				repaint();
				// Only the first hit moves; returning here stops the loop from going on over the
				// shifted indexes.
				return;
			}
		}
		repaint();
	}
	public void mouseMoved(MouseEvent e){}

	//Event management
	public void itemStateChanged(ItemEvent e) { insert(true); repaint();}
	/**
	 * Every edit of the zoom text re-applies it to the front image.
	 */
	public void insertUpdate(DocumentEvent e) { updateZoom(); repaint();}
	public void removeUpdate(DocumentEvent e) { updateZoom(); repaint();}
	public void changedUpdate(DocumentEvent e) { updateZoom(); repaint();}
	public void actionPerformed(ActionEvent e) {

		//Impression
		if(e.getSource().equals(printB)) {
			//le travail d'impression
			printJob.setPrintable(this,pageFormat);
			//imprimer
			if(printJob.printDialog()) try { printJob.print();
								} catch(Throwable ex) {JOptionPane.showMessageDialog(this,"Une erreur s'est produite : "+ex,"Erreur", JOptionPane.ERROR_MESSAGE); System.err.println("Error : "+ex);}
		}

		//Mise en page
		else if(e.getSource().equals(pageFormatB)) {
			// The dialog returns the format to use from now on; the repaint shows the new page.
			pageFormat=printJob.pageDialog(pageFormat);
			repaint();
		}

		//Ajuster la taille de la premiere image
		else if(e.getSource().equals(fitB)) {
			// Fixed three decimals with '.' as the separator, so the text written below parses
			// back with Double.parseDouble.
			DecimalFormat df=new DecimalFormat();
			df.setMaximumFractionDigits(3);
			df.setMinimumFractionDigits(3);
			DecimalFormatSymbols dfs=new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			df.setDecimalFormatSymbols(dfs);
			BufferedImage actIm=(BufferedImage)images.elementAt(0);
			// The fit percentage is 100 divided by the larger of the width and height ratios. For
			// example, a 1000x500 image on a 500x700 printable area gives ratios 2 and about 0.71,
			// so 50.000%. updateZoom, fired by setText, turns that into a zoom of 2, which is 500
			// units wide.
			zoomTF.setText(""+df.format(100.0*(1/Math.max(actIm.getWidth()/pageFormat.getImageableWidth(),actIm.getHeight()/pageFormat.getImageableHeight()))));
			//on recentre
			decalXs.setElementAt(new Double(0.0),0);
			decalYs.setElementAt(new Double(0.0),0);
			repaint();
		}

		//Ajout
		else if(e.getSource().equals(addB)) {
			// Adding pushes a new rendering to the front with zero offset.
			insert(false);
			repaint();
		}
		//Suppression
		else if(e.getSource().equals(supprB)) {
			// Removes the front entry from all four vectors; if the stack becomes empty, the next
			// preview paint inserts a new image.
			images.removeElementAt(0);
			decalXs.removeElementAt(0);
			decalYs.removeElementAt(0);
			zooms.removeElementAt(0);
			repaint();
		}
	}

	/** insertion (ou remplacement) de la premiere image.<BR>
	 */
	void insert(boolean replace) {
		// The image follows the combo selection: an anaglyph, or getParallel with false for
		// "Parallel" and true for "Crossed".
		BufferedImage im=null;
		if("Anaglyph".equals(stereoCB.getSelectedItem())) im=abM.getAnaglyph();
		else if("Parallel".equals(stereoCB.getSelectedItem())) im=abM.getParallel(false);
		else if("Crossed".equals(stereoCB.getSelectedItem())) im=abM.getParallel(true);
		// Replacement only swaps the image at index 0. Otherwise, including replace on an empty
		// stack, a new entry goes to the front with offset 0 and zoom 1.
		if(images.size()>0 && replace) {
			images.setElementAt(im,0);
		} else {
			images.insertElementAt(im,0);
			decalXs.insertElementAt(new Double(0.0),0);
			decalYs.insertElementAt(new Double(0.0),0);
			zooms.insertElementAt(new Double(1.0),0);
		}
		// The placeholder zoom of 1 is then overwritten by the value in the zoom field.
		updateZoom();
	}
	

	/**
	 * Converts the field's percentage into the divisor applied to the front image's size: 200
	 * gives 0.5 (drawn twice as big) and 50 gives 2. Empty text counts as 0, and zero or negative
	 * values give 0.0001, so no division by zero occurs. Text that is not a number makes
	 * parseDouble throw before zooms is touched. Needs at least one entry in zooms.
	 */
	void updateZoom() {
		String zoomS=zoomTF.getText();
		if("".equals(zoomS)) zoomS="0.0";
		double zoom=Double.parseDouble(zoomS);
		//pour ne pas avoir de zoom nul
		zoom= zoom>0.0 ? 100.0 / zoom : 0.0001;
		zooms.setElementAt(new Double(zoom),0);
	}



	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//REPRESENTATION DE LA PAGE
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void paint(Graphics g) {

		super.paint(g);
	}


    /**
     * Preview panel that reads all layout state from the enclosing ABPrint and writes back the
     * scale and corner used by mouse drags.
     */
    static class ABPrintPanel extends JPanel {

        private final ABPrint abPrint;

        ABPrintPanel(ABPrint print) {
            abPrint=print;
        }

		public void paint(Graphics g) {

			//contexte graphique 2D
			BufferedImage bi=new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			// The page is drawn into an offscreen image and copied to the screen in one drawImage
			// call at the end.
			Graphics2D big=(Graphics2D)bi.getGraphics();

			// An empty stack is filled here, so the preview always has a front image for the zoom
			// field and the fit.
			if(abPrint.images.size()<=0) {
				abPrint.insert(false);
			}

			//fond noir pour faire ressortir la feuille
			big.setColor(Color.black);
			big.fillRect(0,0,getWidth(),getHeight());

			BufferedImage actIm;

			//zoom sur l'apercu, coin haut-gauche de la zone imprimable
			abPrint.pfZoom=Math.max(abPrint.pageFormat.getWidth()/getWidth(), abPrint.pageFormat.getHeight()/getHeight());
			// pfZoom is page units per panel pixel, the larger of the two ratios so the whole page
			// fits; e.g. a 612x792 page in an 800x600 panel gives max(0.765, 1.32) = 1.32. The
			// corner is the page centred in the panel plus the scaled imageable margin.
			abPrint.xpfiHG= (int)(abPrint.pageFormat.getImageableX()/abPrint.pfZoom) + (int)((getWidth()-abPrint.pageFormat.getWidth()/abPrint.pfZoom)/2);
			abPrint.ypfiHG= (int)(abPrint.pageFormat.getImageableY()/abPrint.pfZoom) + (int) ((getHeight()-abPrint.pageFormat.getHeight()/abPrint.pfZoom)/2);


			//fond "papier"
			big.setColor(Color.gray);
			// Gray is the whole sheet, and white is the printable area drawn over it.
			big.fillRect(abPrint.xpfiHG-(int)(abPrint.pageFormat.getImageableX()/abPrint.pfZoom),abPrint.ypfiHG-(int)(abPrint.pageFormat.getImageableY()/abPrint.pfZoom), (int)(abPrint.pageFormat.getWidth()/abPrint.pfZoom), (int)(abPrint.pageFormat.getHeight()/abPrint.pfZoom));

			big.setColor(Color.white);
			big.fillRect(abPrint.xpfiHG,abPrint.ypfiHG, (int)(abPrint.pageFormat.getImageableWidth()/abPrint.pfZoom), (int)(abPrint.pageFormat.getImageableHeight()/abPrint.pfZoom));
			//on les dessine en commencant par le fond
			for(int i=abPrint.images.size()-1; i>=0; i--) {
				// Drawing from the last index down to 0 leaves the front image on top; positions
				// match mouseDragged and print, divided by pfZoom for the screen.
				actIm=(BufferedImage)abPrint.images.elementAt(i);
				int xIm= ((Double)abPrint.decalXs.elementAt(i)).intValue()+ (int)((abPrint.pageFormat.getImageableWidth()-actIm.getWidth()/((Double)abPrint.zooms.elementAt(i)).doubleValue())/2);
				int yIm= ((Double)abPrint.decalYs.elementAt(i)).intValue()+ (int)((abPrint.pageFormat.getImageableHeight()-actIm.getHeight()/((Double)abPrint.zooms.elementAt(i)).doubleValue())/2);
				big.drawImage(actIm,
								 (int)(abPrint.xpfiHG+xIm/abPrint.pfZoom),
								 (int)(abPrint.ypfiHG+yIm/abPrint.pfZoom),
								 (int)(actIm.getWidth()/(((Double)abPrint.zooms.elementAt(i)).doubleValue()*abPrint.pfZoom)),
								 (int)(actIm.getHeight()/(((Double)abPrint.zooms.elementAt(i)).doubleValue()*abPrint.pfZoom)),
								 this);
				//contour "papier"
				big.setColor(Color.black);
				// The printable-area outline is redrawn after each image, so it stays visible
				// above the stack.
				big.drawRect(abPrint.xpfiHG,abPrint.ypfiHG, (int)(abPrint.pageFormat.getImageableWidth()/abPrint.pfZoom), (int)(abPrint.pageFormat.getImageableHeight()/abPrint.pfZoom));
			}

			g.drawImage( bi,
							0,
							0,
							this
						);
		}
	}




	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//IMPRESSION DE LA PAGE
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public int print(Graphics g, PageFormat f, int p) {
		// Only page index 0 exists.
		if (p >= 1) return Printable.NO_SUCH_PAGE;

		//on les dessine en commencant par le fond
		BufferedImage actIm;
		int xIm, yIm;
		// Same bottom-to-top order and placement as the preview, in page units without the preview
		// scale, shifted by the imageable origin of the pageFormat field handed to setPrintable.
		for(int i=images.size()-1; i>=0; i--) {
			actIm=(BufferedImage)images.elementAt(i);
			xIm= ((Double)decalXs.elementAt(i)).intValue()+ (int)((pageFormat.getImageableWidth()-actIm.getWidth()/((Double)zooms.elementAt(i)).doubleValue())/2);
			yIm= ((Double)decalYs.elementAt(i)).intValue()+ (int)((pageFormat.getImageableHeight()-actIm.getHeight()/((Double)zooms.elementAt(i)).doubleValue())/2);
			g.drawImage(actIm,
							 (int)(pageFormat.getImageableX()+xIm),
							 (int)(pageFormat.getImageableY()+yIm),
							 (int)(actIm.getWidth()/((Double)zooms.elementAt(i)).doubleValue()),
							 (int)(actIm.getHeight()/((Double)zooms.elementAt(i)).doubleValue()),
							 this);
		}
			// Reports that page 0 was drawn.
			return PAGE_EXISTS;
		}

}
