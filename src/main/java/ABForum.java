/*
 * Browses and posts stereo images on a shared remote index. A grid window loads a name list over
 * HTTP, fetches a small preview for each entry and draws the previews in 160-pixel cells. Clicking
 * a cell downloads the full side-by-side image, splits it into halves for the main view, and shows
 * any attached text. Posting renders a preview and a side-by-side JPEG through AnaBuilderMain,
 * uploads them with the comment by FTP, then rewrites the shared list with the new name first.
 * imageNameV and imageV are shared by loading, painting and click handling, and nbCol links the
 * drawn cells to click positions.
 */
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ABForum extends JFrame implements ActionListener,MouseListener
{

	// Defaults, replaced by the values held in AnaBuilderMain
	String serverHTTP="images.example";
	String serverFTP="ftpperso-free.fr";
	String loginFTP="forum_login";
	String psswdFTP="PASSWORD_PLACEHOLDER";

	/**
	 * Recomputed from the panel width by each paintIndex call; mouseClicked reuses the last
	 * painted value, so a click maps to the cell that was drawn there.
	 */
	int nbCol=5;

	AnaBuilderMain abM;
	ABView abView;

	JTextArea mainTA;
	JPanel imageP;
	JButton connectB;
	JButton getInfosB;
	JButton sendStereoB;
	JTextField maxIndexTF;
	Choice accountsC;

	/**
	 * Entries are "account/name" strings with no suffix; "Crossed.jpg", "Crossed.jpg.txt" or,
	 * after inserting "/Tiny", "Tiny.jpg" are appended to build URLs.
	 */
	Vector imageNameV;
	/**
	 * Previews in the same order as the first entries of imageNameV; shorter than it when
	 * maxIndexTF caps loading.
	 */
	Vector imageV;

	Image countImg;
	JPanel countP;

	/**
	 * Last comment window opened by a click; hidden on the next click or when this window closes.
	 */
	Frame commentFrame;

	ABForum(AnaBuilderMain abM)				
	{
		this.abM=abM;
			
		abView=this.abM.abView;
		
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if(commentFrame!=null)
					commentFrame.hide();
			}
			public void windowIconified(WindowEvent e)
			{
			}
			public void windowDeiconified(WindowEvent e)
			{
			}
		});
		

		getContentPane().setLayout(new BorderLayout());
		
		JPanel topP;
		getContentPane().add(topP=new JPanel(),"North");
		topP.setLayout(new GridLayout(1,0));
	
	
		// A GridLayout ignores the "North" constraint, so every control takes an equal cell in the
		// single row.
		topP.add(getInfosB=new JButton("Load index, max = "),"North");
		getInfosB.addActionListener(this);
			
		// Read by loadTiny as the cap on previews to fetch.
		topP.add(maxIndexTF=new JTextField("50"));
		topP.add(countP=new JPanel());
		countImg=null;
			
		topP.add(sendStereoB=new JButton("Send edited stereo"),"North");
		sendStereoB.addActionListener(this);
		
		accountsC=new Choice();
		accountsC.add("Latest");

		JPanel mainP;
		getContentPane().add(mainP=new JPanel(),"Center");
		mainP.setLayout(new GridLayout(0,1));

		// The panel delegates its painting to paintIndex, and the scroll pane follows the
		// preferred size that paintIndex grows.
		mainP.add(new JScrollPane(imageP=new ABForum.IncludedPane(this)));
		imageP.addMouseListener(this);
		
		pack();
		// The window takes 80% of the screen in each direction, then is moved 20 pixels right and
		// down from centre.
		setSize(((int)(0.8*abM.ab.screenSize.width)),((int)(0.8*abM.ab.screenSize.height)));
		setLocationRelativeTo(null);
		setLocation(getX()+20,getY()+20);
			
		commentFrame=null;
			
		imageNameV=new Vector();
		imageV=new Vector();

		serverHTTP=this.abM.serverHTTP;
		serverFTP=this.abM.serverFTP;
		loginFTP=this.abM.loginFTP;
		psswdFTP=this.abM.psswdFTP;
		
		// If reading ForumNamer.value throws anything, the title reports the account as not
		// registered.
		try
		{
			setTitle("Your account to put images on AnaBuilder's forum : "+ForumNamer.value);
		}
		catch(Throwable ex)
		{
			setTitle("Your account to put images on AnaBuilder's forum : (not registered)");
		}
		
	}
			
	public void actionPerformed(ActionEvent e)
	{
		// The work below runs on the event thread, so the window stays busy until loading or
		// sending ends; the saved cursor is then restored.
		Cursor cur=getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		if(e.getSource().equals(getInfosB))
		{
			setTitle("Searching for image list..");
			// Previews are fetched only after the list loads, since loadTiny reads imageNameV.
			if(!loadLastImgList())
			{
				JOptionPane.showMessageDialog(this,"Error : can't get image list.. Are you connected ?.. Try again..","Error",JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				setTitle("Searching for tiny images..");
				loadTiny();
				setTitle("Ok");
			}
		}
		else if(e.getSource().equals(sendStereoB))
		{
			sendNewImage();
		}

		setCursor(cur);
	}
		
	/**
	 * Modal and shown from its own constructor, so construction blocks until Send hides it; the
	 * caller can then read the name and comment fields as soon as the constructor returns.
	 */
	static class InfoDiag extends Dialog implements ActionListener
	{
		JTextField imgNameTF;
		JTextArea imgCommentTA;
		JButton sendB;
		InfoDiag(ABForum forum,Frame f)
		{
			super(f);
			setLayout(new BorderLayout());
			
			add(imgNameTF=new JTextField("NewImage"),"North");
			add(imgCommentTA=new JTextArea(""),"Center"); imgCommentTA.setLineWrap(true);
			add(sendB =new JButton("Send"),"South");sendB.addActionListener(this);
			
			setModal(true);

			pack();
			setSize(((int)(0.8*forum.abM.ab.screenSize.width)),((int)(0.8*forum.abM.ab.screenSize.height)));
			setLocationRelativeTo(null);
			setLocation(getX()+40,getY()+40);

			this.show();
		}
		public void actionPerformed(ActionEvent e)
		{
			if(e.getSource().equals(sendB))
				hide();
		}
	}
	/**
	 * Uploads the current stereo pair under the account named by ForumNamer.value, changing resize
	 * options for the duration and restoring them at the end.
	 */
	void sendNewImage()
	{
		String accountDirS;

		{
			try
			{
				accountDirS=ForumNamer.value;
			}
			catch(Throwable err1)
			{
				// Registration is done by mail
				JOptionPane.showMessageDialog(this,"Error : are you registered to AnaBuilder's forum ? If not send me a mail..","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			InfoDiag diag=new InfoDiag(this,this);
			
			// Saved so the resize mode and output flag can be put back after the temporary 160x120
			// and 640x480 settings, whether the upload succeeds or fails.
			int flagResizeOut=abM.flagResizeOut;
			int flagResize=abM.abView.flagResize;
			Calendar cal=Calendar.getInstance();
			// Fields are unpadded and Calendar.MONTH counts from zero; the string only serves as
			// the suffix for the renamed copy of the old list.
			String infos=cal.get(Calendar.YEAR)+"-"+cal.get(Calendar.MONTH)+"-"+cal.get(Calendar.DAY_OF_MONTH)+"-"+cal.get(Calendar.HOUR_OF_DAY)+"-"+cal.get(Calendar.MINUTE)+"-"+cal.get(Calendar.SECOND);

			PrintWriter writer=null;
			
			// The list is re-read just before it is rewritten, so the new list is built from the
			// server's current copy.
			if(!loadLastImgList())
			{
				JOptionPane.showMessageDialog(this,"Error : can't get image list.. Are you connected ?.. Try again..","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			try
			{
				
				// Spaces become underscores because the name becomes part of file names and URLs.
				String imgName=diag.imgNameTF.getText().replace(' ','_');
				
				setTitle("Creating images..");

				// Resizing is switched off and on again so the 160x120 bounds and quality 50 apply
				// before rightFitBI is saved as the preview.
				abM.workResized(false);
				abM.abOptions.resizeMaxX=160;
				abM.abOptions.resizeMaxY=120;
				abM.abOptions.jpgOptions.setQuality(50);
				abM.workResized(true);

				abM.saveImage(abM.abView.rightFitBI,abM.ab.jarPath+File.separator.charAt(0)+"tmpTiny.jpg",false);
				
				abM.workResized(false);

				abM.abOptions.updateValues();
				abM.abOptions.resizeMaxX=640;
				abM.abOptions.resizeMaxY=480;
				// The side-by-side image is saved with output resizing set and 640x480 bounds.
				abM.flagResizeOut=1;
			
				abM.saveParallel(abM.ab.jarPath+File.separator.charAt(0)+"tmpCrossed.jpg",true,false);	

				setTitle("Sending images..");

				//create and login
				FTPClient client=null;
				try
				{
					client = new FTPClient(serverFTP);
				}
				catch(Throwable err)
				{
					System.out.println("Server error.. but continue");
				}
				try
				{
					client.login(loginFTP, psswdFTP);
				}
				catch(Throwable err)
				{
					System.out.println("Login error.. but continue");
				}
					
				// The account folder holds "<name>Crossed.jpg" and its ".txt", and its Tiny
				// subfolder holds "<name>Tiny.jpg"; this matches loadTiny turning "acct/name" into
				// "acct/Tiny/name".
				client.chdir(accountDirS);
				client.setType(FTPTransferType.BINARY);
					
				// already resized crossed
				client.put(abM.ab.jarPath+File.separator.charAt(0)+"tmpCrossed.jpg", imgName+"Crossed.jpg");	client.chdir("Tiny");
				client.put(abM.ab.jarPath+File.separator.charAt(0)+"tmpTiny.jpg", imgName+"Tiny.jpg");	client.chdir("..");
				
				String comments=diag.imgCommentTA.getText();
				if(comments!=null && comments.length()>0)
				{
					setTitle("Sending comments..");					
					// Comment text is sent as bytes in the platform default charset.
					client.put(comments.getBytes(),imgName+"Crossed.jpg.txt");					
				}
				
				// Back at the parent folder, where lastImgList.txt lives.
				client.chdir("..");
				
				setTitle("Updating image list..");					
					
				// rebuild the image list : new image first, at most 50 older entries, no duplicates
				StringBuffer buf=new StringBuffer(accountDirS+"/"+imgName+"\n");
				Vector newImageNameV=new Vector();
				newImageNameV.add(accountDirS+"/"+imgName);
				// The counter covers old entries examined, duplicates included, so the list holds
				// at most 51 lines; for example, old [acct/B, acct/A] plus new acct/A gives
				// "acct/A\nacct/B\n".
				for(int i=0;i<imageNameV.size() && i< 50;i++)
				{
					if(newImageNameV.indexOf((String)imageNameV.elementAt(i))<0)
					{
						buf.append((String)imageNameV.elementAt(i)+"\n");
						newImageNameV.add((String)imageNameV.elementAt(i));
					}
				}

				// keep a dated copy of the previous list
				client.rename("lastImgList.txt","lastImgList.txt-"+infos);

				client.put(buf.toString().getBytes(),"lastImgList.txt");
				client.quit();
				
				// The local list becomes the uploaded one, so loadTiny shows the new image first
				// without fetching the list again.
				imageNameV=newImageNameV;
					
				loadTiny();

				setTitle("Ok");
			}
			catch(Throwable err)
			{
				System.out.println("FTP error..");
				setTitle("Error : try again..");

			}
			if(writer!=null)
				writer.close();
			
			// Reached after success and after an FTP error alike, because the catch does not
			// return.
			abM.flagResizeOut=flagResizeOut;
			abM.workResized(flagResize>0);
			abM.abOptions.updateValues();

		}
	}

	/**
	 * Makes up to 20 attempts; each one fills accountsC from accountList.txt after the "Latest"
	 * entry, then fills imageNameV line by line from lastImgList.txt, and returns true as soon as
	 * both reads finish.
	 */
	boolean loadLastImgList()
	{
		boolean ok=false;
		BufferedReader reader=null;
		for(int count=0;count<20 && !ok;count++)
		{
			try
			{
				String accountURL="http://"+serverHTTP+"/accountList.txt";
		
				System.out.println("Looking for : "+accountURL);
				
				reader=new BufferedReader(new InputStreamReader(new URL(accountURL).openStream()));
				accountsC.removeAll();
				accountsC.add("Latest");
				String st;
				while((st=reader.readLine())!=null)
				{
					accountsC.add(st);
				}
				reader=null;
				String imgListURL="http://"+serverHTTP+"/lastImgList.txt";
				
				System.out.println("Looking for : "+imgListURL);

				reader=new BufferedReader(new InputStreamReader(new URL(imgListURL).openStream()));
				// Cleared on every attempt, so lines from a failed attempt do not carry over.
				imageNameV.removeAllElements();
				while((st=reader.readLine())!=null)
				{
					imageNameV.add(st);
				}
				reader=null;
				
				ok=true;
			}
			catch(Throwable err)
			{
				System.out.println("HTTP error : "+err);
				setTitle("Error : trying again..");

			}
		}
		
		if(!ok)
			setTitle("Error : try again..");
			
		return(ok);
	}

	/**
	 * Fetches previews one at a time, waiting for each and repainting after it so the grid fills
	 * progressively, then loads the counter image drawn in countP.
	 */
	void loadTiny()
	{
		try
		{
			int i;
			
			MediaTracker tracker=new MediaTracker(this);
			
			int maxIndex=-1;
			try
			{
				maxIndex=Integer.parseInt(maxIndexTF.getText());
			}
			catch(Throwable err)
			{
			}
			// Non-numeric text leaves -1, which becomes 50 just like zero or a negative value.
			if(maxIndex<=0)
				maxIndex=50;
			
			imageV.removeAllElements();
			// With 120 names and a cap of 50, entries 0 to 49 are loaded.
			for(i=0;i<Math.min(maxIndex,imageNameV.size());i++)
			{
				// "/" is a literal in the regex, so "acct/name" becomes "acct/Tiny/name" and then
				// gets "Tiny.jpg".
				String tinyPath=((String)imageNameV.elementAt(i)).replaceFirst("/","/Tiny/");
						
				System.out.println("Read "+(i+1)+" / "+imageNameV.size()+" = "+"http://"+serverHTTP+"/"+tinyPath+"Tiny.jpg");
				setTitle("Read "+(i+1)+" / "+imageNameV.size()+" = "+"http://"+serverHTTP+"/"+tinyPath+"Tiny.jpg");
									
				Image image=Toolkit.getDefaultToolkit().getImage(new URL("http://"+serverHTTP+"/"+tinyPath+"Tiny.jpg"));
				
				tracker.addImage(image,0);
				// Earlier images with ID 0 are already complete, so this wait effectively covers
				// only the new one.
				tracker.waitForID(0);
				imageV.addElement(image);
				paintIndex(imageP.getGraphics());
			}
			
			// Loaded once per call from a CGI on the same HTTP server; paintIndex scales it into
			// countP.
			countImg=Toolkit.getDefaultToolkit().getImage(new URL("http://"+serverHTTP+"/cgi-bin/wwwcount.cgi?df=abforum.dat&dd=B&display=counter&ft=4"));
			tracker.addImage(countImg,0);
			tracker.waitForID(0);

			paintIndex(imageP.getGraphics());
		}
		catch(Throwable err)
		{
			System.out.println("Image loading error : "+err);
			setTitle("Error : try again..");
		}
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		
		paintIndex(imageP.getGraphics());
	}
	
	/**
	 * Each cell is 160x160, with the preview at its top-left and the name at 140 pixels down. For
	 * example, a width of 820 gives 5 columns, and entry 7 sits in column 2, row 1, at (320,160)
	 * with its label at y=300.
	 */
	void paintIndex(Graphics g)
	{
		g.setColor(Color.lightGray);
		g.fillRect(0,0,imageP.getWidth(),imageP.getHeight());
		g.setColor(Color.black);
			
		nbCol=Math.max(1,imageP.getWidth()/160);
		for(int i=0;i<imageV.size();i++)
		{
			g.drawImage((Image)imageV.elementAt(i),160*(i%nbCol),160*(i/nbCol),this);
			g.drawString((String)imageNameV.elementAt(i),160*(i%nbCol),140+160*(i/nbCol));
		}

		// The preferred height only grows, to one row more than full rows; 11 images in 5 columns
		// need 160*(1+2)=480.
		if(imageP.getPreferredSize().height<160*(1+(imageV.size()/nbCol)))
		{
			imageP.setPreferredSize(new Dimension(nbCol*160,160*(1+(imageV.size()/nbCol))));
			imageP.revalidate();
			imageP.repaint();
		}
		
		if(countImg!=null)
			countP.getGraphics().drawImage(countImg,0,0,countP.getWidth(),countP.getHeight(),null);
	}
	
	public void mouseClicked(MouseEvent e)
	{
		if(commentFrame!=null)
			commentFrame.hide();
		
		Cursor cur=getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try
		{
			// Inverts the grid layout: with 5 columns, a click at (350,170) gives 5*1+2=7. An
			// index past imageNameV throws, and the outer catch shows the error title.
			int i=nbCol*(e.getY()/160)+e.getX()/160;
			
		MediaTracker tracker=new MediaTracker(this);
		 
		System.out.println("Read  = "+"http://"+serverHTTP+"/"+imageNameV.elementAt(i)+"Crossed.jpg...");
		setTitle("Read  = "+"http://"+serverHTTP+"/"+imageNameV.elementAt(i)+"Crossed.jpg");
				
		Image image=Toolkit.getDefaultToolkit().getImage(new URL("http://"+serverHTTP+"/"+imageNameV.elementAt(i)+"Crossed.jpg"));
				
		tracker.addImage(image,0);
		tracker.waitForID(0);
	
		BufferedImage bImage=new BufferedImage(image.getWidth(this),image.getHeight(this),BufferedImage.TYPE_INT_RGB);
		bImage.getGraphics().drawImage(image,0,0,null);
		
		// Drawing at minus half the width puts the source's right half into leftImage, and drawing
		// at 0 puts its left half into rightImage, so the halves are swapped; a 1280-wide image
		// gives two 640-wide halves.
		abM.abView.leftImage=new BufferedImage(image.getWidth(this)/2,image.getHeight(this),BufferedImage.TYPE_INT_RGB);
		abM.abView.leftImage.getGraphics().drawImage(bImage,0-(image.getWidth(this)/2),0,this);
		abM.abView.rightImage=new BufferedImage(image.getWidth(this)/2,image.getHeight(this),BufferedImage.TYPE_INT_RGB);
		abM.abView.rightImage.getGraphics().drawImage(bImage,0,0,this);

		abM.reset();
		abM.abView.zeroImageTmp();
		abM.abView.buildFinalBI();
		abM.abView.update(abM.abView.getGraphics());
		abM.abView.paintPanel.requestFocus();

		StringBuffer commentSB=new StringBuffer();
		BufferedReader reader=null;
		
		System.out.println("Read  = "+"http://"+serverHTTP+"/"+imageNameV.elementAt(i)+"Crossed.jpg.txt...");
		setTitle("Read  = "+"http://"+serverHTTP+"/"+imageNameV.elementAt(i)+"Crossed.jpg.txt");
		
		String commentURL="http://"+serverHTTP+"/"+imageNameV.elementAt(i)+"Crossed.jpg.txt";
				
		try
		{
			reader=new BufferedReader(new InputStreamReader(new URL(commentURL).openStream()));
			String st;
			while((st=reader.readLine())!=null)
			{
				commentSB.append(st+"\n");
			}
			reader=null;
			
			String comments=commentSB.toString();
			if(comments!=null && comments.length()>0)
			{
				TextArea ta=new TextArea();
				commentFrame=new Frame();
				commentFrame.add(ta);
				commentFrame.pack();
				commentFrame.setSize(((int)(0.8*abM.ab.screenSize.width)),((int)(0.8*abM.ab.screenSize.height)));
				commentFrame.show();
					
				// reflow the comment : lines of about 80 chars, blank lines become paragraph breaks
				StringTokenizer tokenizer=new StringTokenizer(comments," \n\r",true);
				String curTok;
				int curLength=0;
				int emptyLineCount=0;
				while(tokenizer.hasMoreTokens())
				{
					curTok=tokenizer.nextToken();
					// Delimiters are returned as tokens; spaces and carriage returns are dropped,
					// and words are re-joined with single spaces.
					if(curTok.equals("\r")||curTok.equals(" "))
						continue;
					if(curTok.equals("\n"))
					{
						// Each newline adds a space; the second consecutive newline and each one
						// after it also add a paragraph break. For example, "a\n\nb" yields "a
						// \n\nb ".
						emptyLineCount++;
						ta.append(" ");
						curLength++;
						if(emptyLineCount==2)
						{
							ta.append("\n\n");
							curLength=0;
						}
						else if(emptyLineCount>2)
						{
							ta.append("\n\n");
							curLength=0;
						}
						continue;
					}
					else
					{
						emptyLineCount=0;
						// Once the running length passes 80, the next word ends the line.
						if(curLength>80)
						{
							ta.append(curTok+"\n");
							curLength=0;
						}
						else
						{
							ta.append(curTok+" ");
							curLength+=1+curTok.length();
						}
					}
				}
			}
		}
		catch(Throwable err)
		{
			System.err.println("Error : "+err);
		}
		
		setTitle("Ok");
		System.out.println("Loading Ok");
		}
		catch(Throwable err)
		{
			System.out.println("Image loading error : "+err);
			setTitle("Error : try again..");
		}

		setCursor(cur);
	}
	public void mousePressed(MouseEvent e)
	{
	}
	public void mouseReleased(MouseEvent e)
	{
	}
	public void mouseEntered(MouseEvent e)
	{
	}
	public void mouseExited(MouseEvent e)
	{
	}
	
	static class IncludedPane extends JPanel
	{
		ABForum myABF;
		IncludedPane(ABForum p)
		{
			super();
			myABF=p;
		}
		
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			myABF.paintIndex(g);
		}
		public void paint(Graphics g)
		{
			super.paint(g);
			myABF.paintIndex(g);
		}
	}
}
