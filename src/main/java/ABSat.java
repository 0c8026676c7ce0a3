/*
 * Builds a small window for brightness, saturation and hue settings, shows their effect on a
 * hue/saturation colour wheel, and pushes them to the main view's image. Edits in the three value
 * fields trigger repaints, and each paint parses the fields into a preview filter and draws the
 * wheel plain above and filtered below. Apply copies the values into the view's own filter and
 * raises a flag. A background thread, polling every 50 ms on the event thread, rebuilds the view
 * once no new request has come for a few ticks. Restore drops the view's filter and rebuilds at
 * once.
 */
import com.sun.jimi.core.Jimi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ABSat extends JFrame implements ABApplier,ActionListener,DocumentListener,KeyListener,Runnable
                      {
                    
	
  ABView abView;
  AnaBuilderMain abM;
  
  
  ABTfValPanel satTF,colTF,lumTF;
  JCheckBox flagInvertRGLCB;
  JButton apply,restore,reset;
  JLabel lumL,satL,colL;

  JPanel mireP;
  Image mireHSB;
  
  /**
   * Preview filter. It always receives the parsed field values and only tints the wheel, while the
   * main view reads its own abView.satFilter, which may be null.
   */
  ABSatFilter satFilter; // filtre saturation
  
  volatile boolean needApply=false;
  
  /**
   * Ticks since the last apply request. Only the worker's tick increments it; apply() resets it,
   * so quick repeated requests push the rebuild back.
   */
  volatile int countBefApply=0; 
     
 ABSat(AnaBuilderMain abM)
     {
      
      this.abM=abM;
      this.abView=this.abM.abView;
      
      this.setIconImage(Jimi.getImage("ABImages/satIco.jpg",16));
      
      Image ico=Jimi.getImage("ABImages/UpDownArrow.png",16);
      
      getContentPane().removeAll();
      getContentPane().setLayout(new BorderLayout());
      
      JPanel NP=new JPanel();
      NP.setLayout(new GridLayout(0,1));
      getContentPane().add(NP,BorderLayout.NORTH);
      
      getContentPane().add(mireP=new JPanel(),BorderLayout.CENTER);
      
      NP.add(reset=new JButton("RAZ"));reset.addActionListener(this);
      
      
      NP.add(new JLabel(""));
      
      NP.add(lumL=new JLabel("Brillance"));
      NP.add(lumTF=new ABTfValPanel(this,"1.0",0.0,255.0,0.01,1000,ico));
      lumTF.myTF.getDocument().addDocumentListener(this);
      
      NP.add(satL=new JLabel("Saturation"));
      NP.add(satTF=new ABTfValPanel(this,"1.0",0.0,255.0,0.01,1000,ico)); 
      satTF.myTF.getDocument().addDocumentListener(this);
      
      
      
      NP.add(colL=new JLabel("Teinte [-180,+180]"));
      NP.add(colTF=new ABTfValPanel(this,"0.0",-180.0,180.0,1.0,1000,ico)); 
      colTF.myTF.getDocument().addDocumentListener(this);
      
      NP.add(new JLabel(""));
      
      
      JPanel SP=new JPanel();
      SP.setLayout(new GridLayout(0,1));
      getContentPane().add(SP,BorderLayout.SOUTH);
      SP.add(flagInvertRGLCB=new JCheckBox("Permuter R/V à droite",false));
      SP.add(apply=new JButton("Appliquer"));apply.addActionListener(this);
      SP.add(restore=new JButton("Restaurer"));restore.addActionListener(this);
      
      
      // These listeners let Enter in any value field, or in the frame itself, reach keyPressed and
      // click Apply.
      satTF.addKeyListener(this);
      colTF.addKeyListener(this);
      lumTF.addKeyListener(this);
      this.addKeyListener(this);
      
      this.pack();
      // This fixed size replaces the size computed by pack().
      this.setSize(150,400);

      
               
      satFilter=new ABSatFilter();
		
		// on fabrique l'image de la mire
		mireHSB=new BufferedImage(100,100,BufferedImage.TYPE_INT_RGB);

		Graphics2D g=(Graphics2D)mireHSB.getGraphics();
		g.setColor(Color.black);

		// Fills the whole image with black, so the corners outside the wheel stay black.
		g.fillRect(0,0,400,400);

		double sat,col;
		int x1,y1,x2,y2,x3,y3,x4,y4;

		int xP[]=new int[4];
		int yP[]=new int[4];
		x1=0;y1=0;

       // Each step draws a quad from angle col to col+1.1 degrees, between radii 50*sat and
       // 50*(sat+0.1) around (50,50). The extra 0.1 degree makes neighbouring wedges overlap, so
       // rounding to ints leaves no gap.
       for( col=0.0;col<360.0;col=col+1.0)
       { 
         
         for( sat=0.0;sat<=0.9;sat=sat+.1)
          {
            
            // Hue follows the angle. Saturation is one step above the inner radius, so the centre
            // cell still gets 0.1. Brightness is fixed at 0.6.
            g.setColor(Color.getHSBColor(((float)col)/360.0F,((float)sat)+0.1F,0.6F));
            
            double sin1=Math.sin(Math.PI*col/180.0);
            double cos1=Math.cos(Math.PI*col/180.0);
            // For example, col=90 and sat=0.5 give cos 0 and sin 1, so (x1,y1)=(50,75) and
            // (x2,y2)=(50,80); y grows downward, so 90 degrees points down.
            x1=(int)(50.0*(1.0+sat*cos1));
            y1=(int)(50.0*(1.0+sat*sin1));
            x2=(int)(50.0*(1.0+(sat+0.1)*cos1));
            y2=(int)(50.0*(1.0+(sat+0.1)*sin1));
            
            double sin2=Math.sin(Math.PI*(col+1.1)/180.0);
            double cos2=Math.cos(Math.PI*(col+1.1)/180.0);
            x3=(int)(50.0*(1.0+(sat+0.1)*cos2));
            y3=(int)(50.0*(1.0+(sat+0.1)*sin2));
            x4=(int)(50.0*(1.0+sat*cos2));
            y4=(int)(50.0*(1.0+sat*sin2));
            
            xP[0]=x1;yP[0]=y1;
            xP[1]=x2;yP[1]=y2;
            xP[2]=x3;yP[2]=y3;
            xP[3]=x4;yP[3]=y4;
            
            g.fill(new Polygon(xP,yP,4));
            
          }
        
       }
      
     // Labels come from the language table. The worker starts last, after every component it might
     // touch exists.
     setLanguage(abM.language);
     
     (new Thread(this)).start();

     }
    
 
 void setLanguage(String lang)
   {
    reset.setText(abM.abLanguager.getEntry("Sat","reset",lang));
    lumL.setText(abM.abLanguager.getEntry("Sat","l1",lang));
    satL.setText(abM.abLanguager.getEntry("Sat","l2",lang));
    colL.setText(abM.abLanguager.getEntry("Sat","l3",lang));
    flagInvertRGLCB.setText(abM.abLanguager.getEntry("Sat","flagInvertRGLCB",lang));
    apply.setText(abM.abLanguager.getEntry("Sat","apply",lang));
    restore.setText(abM.abLanguager.getEntry("Sat","restore",lang));
   }
 
 
 /**
  * Setting the texts fires the document listeners, which repaint the preview; apply() then pushes
  * the defaults to the view. The result is always 0.
  */
 int resetValues()
   {
    satTF.setText("1.0");
    lumTF.setText("1.0");
    colTF.setText("0.0");

    apply();

    return 0;
   }
  
  public void insertUpdate(DocumentEvent de)
       {
        repaint();
       }
     
  public void removeUpdate(DocumentEvent de)
       {
        repaint();
       }

  public void changedUpdate(DocumentEvent de)
       {
        repaint();
       }

  
 /**
  * Runs until interrupted. Any throwable ends the loop silently. Each tick runs on the event
  * thread, like apply(), so the two fields and the rebuild are not shared between threads.
  */
 public void run()
   {
    // Drops any request made before the loop starts.
    needApply=false;
    
    try{
    while(true)
    {
     Thread.sleep(50);
     EventQueue.invokeAndWait(() -> {
      countBefApply++;
     
      // For example, after apply() sets the count to 0, ticks raise it to 1, 2, 3, 4; the fourth
      // tick, about 200 ms later, rebuilds.
      if(needApply && countBefApply>3)
       {
        needApply=false;
        abView.zeroImageTmp();
        abView.buildFinalBI();
        abView.repaint();
        countBefApply=0;
       } 
     });
    }
    }catch(Throwable exc){}
   }

  
                    
                      
 public void apply()
  {

  // After restore() the view has no filter, and creating one here lets the values below reach it
  // again.
  if(abView.satFilter==null) abView.satFilter=new ABSatFilter(); 
  
  getValuesFromTF();
  
  // Resets the delay, so the worker waits from this request before it rebuilds.
  countBefApply=0;
  needApply=true;
  repaint();

  }
  
 
 void restore()
  {
  	  
  // With no filter on the view, the rebuild shows the image without the adjustment. Until apply()
  // runs, getValuesFromTF only updates the preview.
  abView.satFilter=null;
  abView.zeroImageTmp();
  abView.buildFinalBI();
  abView.repaint();
  }

  
                      
 /**
  * Any failure, such as a field that is not a number, shows a dialog and rebuilds the view with
  * whatever filter it holds.
  */
 public void actionPerformed(ActionEvent ae)
  {
   try{
    
   			if(ae.getSource().equals(apply))
            {apply();}
   			else
   		    if(ae.getSource().equals(restore))
   		    {restore();}
   		else
   		if(ae.getSource().equals(reset))
   		    {resetValues();}
    
    }catch(Throwable exc)
        {
        JOptionPane.showMessageDialog(this,"Une erreur s'est produite : "+exc,"Erreur",JOptionPane.ERROR_MESSAGE);
        System.err.println("Error : "+exc);
      	abView.zeroImageTmp();
       	abView.buildFinalBI();
       	// Calling update() on the view's own graphics paints at once rather than queuing a
       	// repaint.
       	abView.update(abView.getGraphics());
        }
    
  }
                      
 
 
 
 /**
  * Parses the three fields into the preview filter first, so the wheel follows edits even when the
  * view has no filter, and returns -1 in that case. Otherwise it copies the same values to the
  * view's filter, sets flagInvertRGL to 1 when the box is ticked or -1 when it is not, and returns
  * 0. A bad number throws NumberFormatException partway through, leaving the fields parsed before
  * it already stored.
  */
 int getValuesFromTF()
      {
        
       satFilter.sat=Double.parseDouble(satTF.getText());  
       satFilter.lum=Double.parseDouble(lumTF.getText());
       satFilter.col=Double.parseDouble(colTF.getText());
       
       if(abView.satFilter==null)return -1;
       
       abView.satFilter.sat=Double.parseDouble(satTF.getText());  
       abView.satFilter.lum=Double.parseDouble(lumTF.getText());  
       abView.satFilter.col=Double.parseDouble(colTF.getText());  
       
       if(flagInvertRGLCB.isSelected()==true)
        {abView.flagInvertRGL=1;}
       else
        abView.flagInvertRGL=-1;
       
       return 0;
      }
  
  
  public void paint(Graphics g)
   {
   super.paint(g);
   
   // A field being typed (empty, a lone minus) keeps the wheel's last values
   try{getValuesFromTF();}catch(NumberFormatException exc){}
   
   int dx=mireP.getSize().width;
   int dy=mireP.getSize().height;
   
   // Draws straight onto the wheel panel: the plain wheel scaled to the top half, the filtered
   // wheel to the bottom half.
   Graphics2D g2=(Graphics2D)mireP.getGraphics();
   g2.drawImage(mireHSB,0,0,dx,dy/2,null);
   
   	// The filtered image is produced asynchronously, so the tracker waits for it before drawing.
   	// If waiting fails, the error is shown and drawing still goes on.
   	Image imaTmp=createImage(new FilteredImageSource(mireHSB.getSource(),satFilter));

	try{
		     MediaTracker mt=new MediaTracker(this);
		     mt.addImage(imaTmp,0);
		     mt.waitForID(0);
		     }catch(Throwable exc)
		      {
		       JOptionPane.showMessageDialog(this,"Une erreur s'est produite : "+exc,"Erreur",JOptionPane.ERROR_MESSAGE);
			   System.err.println("Error : "+exc);
  			  } 
    
   g2.drawImage(imaTmp,0,dy/2,dx,dy/2,null);
   g2.dispose();
   
   }
   

  
 public void keyTyped(KeyEvent ke){}
 
 
 
 public void keyPressed(KeyEvent ke)
    {
     if (ke.isControlDown()==true)
       { 
         switch(ke.getKeyCode())
            { 
             }
            }
      else // comprend que le controlDown soit à false 
        {
         switch(ke.getKeyCode())
            {
            	// Enter without Control clicks Apply, running the same path as the button.
            	case KeyEvent.VK_ENTER:apply.doClick();break;
            	
                
            }
        }
        
        switch(ke.getKeyChar())
             { 
             case '1':return;
             case '2':return;
             default: return;
             }
        
        
    }

public void keyReleased(KeyEvent e) {}
                      
 }
