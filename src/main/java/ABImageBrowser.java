/*
 * Modal dialog that wraps an ABJpegBrowser2 so the user can pick an image. The constructor builds
 * the dialog, scrolls the file tree and then shows it, blocking until the dialog is hidden. Load
 * leaves jpegBrowser2.selectedFile as chosen, while Cancel or closing the window sets it to null,
 * so callers read that field once the constructor returns.
 */
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

class ABImageBrowser extends Dialog implements  ActionListener{
	AnaBuilderMain abM;
	ABView abView;
	JButton loadB;
	JButton cancelB;
	ABJpegBrowser2 jpegBrowser2;

	ABImageBrowser(Frame parent,AnaBuilderMain abM, String title, File currentfile){
		super(parent,title, true);
		this.abM=abM;
		this.abView=abM.abView;

		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				jpegBrowser2.selectedFile=null;
				hide();
			}
			public void windowIconified(WindowEvent e){}
			public void windowDeiconified(WindowEvent e){}
		});

		// A given file's path takes precedence; otherwise the directory comes from the shared file
		// chooser.
		String dirChoosed=this.abM.userPath;
		if(currentfile!=null){
			dirChoosed=currentfile.getAbsolutePath();
		}
		else {
			dirChoosed=abM.chooser.getCurrentDirectory().getPath();
		}

		this.setLayout(new BorderLayout());

		add(jpegBrowser2=new ABJpegBrowser2(abM,dirChoosed),BorderLayout.CENTER);

		JPanel buttonP=new JPanel();
		buttonP.setLayout(new GridLayout(1,0));
		add(buttonP,BorderLayout.SOUTH);

		buttonP.add(loadB=new JButton("Load"));
		loadB.addActionListener(this);
		buttonP.add(cancelB=new JButton("Cancel"));
		cancelB.addActionListener(this);
		pack();
		setSize((int)(abM.ab.screenSize.width*0.8),(int)(abM.ab.screenSize.height*0.8));


		setLocationRelativeTo( null );
		// Shifts the dialog 10 px right and down from the centred position.
		setLocation(this.getX()+10,this.getY()+10);

		// Scroll the file tree so the selected entry is near the top
		JScrollBar jsb= this.jpegBrowser2.fileTreeSP.getVerticalScrollBar();
		// Scrolls so the selected row sits about three rows below the top. For example, a maximum
		// of 1000, index 23 and 100 rows gives 200.
		jsb.setValue((int) (((double)jsb.getMaximum()*(jpegBrowser2.fileTree.currentSelectedIndex-3))/(jpegBrowser2.fileTree.getRowCount())));

		this.validate();
		// Because the dialog is modal, show blocks, so it must remain the last step.
		this.show();
	}
	public void actionPerformed(ActionEvent evt){
		if(evt.getSource().equals(this.loadB)){
			hide();
		}
		else if(evt.getSource().equals(this.cancelB)){
			jpegBrowser2.selectedFile=null;
			hide();
		}
	}

}
