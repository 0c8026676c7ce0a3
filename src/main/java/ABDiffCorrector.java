import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * This Class serves to compute a diff between left and right image
 * using the Blur to find the left image 'color'.
 */

public class ABDiffCorrector extends JFrame implements ActionListener {
 // le parent:
 AnaBuilderMain abM;
 ABView abView;
 JButton correctB,takeItB;
 JTextField correctGapTF,correctBevelTF,correctBlurHTF,correctBlurVTF;
 Choice kindC; // la methode de correction de couleur a utiliser
 JPanel newImgPanel;
 Image newRightI; // l'image de droite corrigée par les soins de la classe
 int alternSide;
 Timer alternTimer;

 ABDiffCorrector(AnaBuilderMain anAbm) {
   abM=anAbm; abView=abM.abView;
   JPanel pan; JLabel lab;
   JPanel frameCont=(JPanel) getContentPane();
   frameCont.removeAll();
   frameCont.setLayout(new BorderLayout());
   pan=new JPanel(); pan.setLayout(new GridLayout(1,0));
   frameCont.add(pan,BorderLayout.NORTH);
   lab=new JLabel("Correct blur"); pan.add(lab);
   correctBlurHTF=new JTextField("200"); pan.add(correctBlurHTF);
   correctBlurVTF=new JTextField("10"); pan.add(correctBlurVTF);
   pan.add(kindC=new Choice());
   kindC.add("Luminosity"); kindC.add("White balance");
   pan.add(correctB=new JButton("Correct it")); correctB.addActionListener(this);
   pan.add(takeItB=new JButton("Take it")); takeItB.addActionListener(this);
    newImgPanel=new JPanel();
    frameCont.add(newImgPanel,BorderLayout.CENTER);
    pack();
    setSize((int) (abM.ab.screenSize.width * .8),
        (int) (abM.ab.screenSize.height *.8));
     if ("EN".equals( this.abM.language )) {
       toEnglish();
     } else if ("SP".equals( this.abM.language )) {
       toSpanish();
     } else if ("NL".equals( this.abM.language )) {
       toNLD();
     } else {
       toFrench();
     }
 alternSide=1; // 1 => right image, -1 => corrected image

 // Swaps between the right image and the corrected one every second so the two can be compared in
 // place.
 alternTimer=new javax.swing.Timer(1000,
 new ActionListener() {
 public void actionPerformed(ActionEvent e) {
  alternSide=-alternSide;
  repaint();
 }
 });
 alternTimer.start();
 }

  void toFrench() { }
 void toEnglish() { }
 void toSpanish() { }
 void toNLD() {}

 public void actionPerformed(ActionEvent ev)  {
   if (ev.getSource().equals(correctB)) {
     correct();
   }
   if (ev.getSource().equals(takeItB)) {
    if(newRightI!=null) {
   // Replaces the view's right image with the corrected crop and rebuilds the final image; nothing
   // happens before a correction exists.
   abView.zeroImageTmp(); abView.rightImage=newRightI; abView.buildFinalBI(); abView.update(abView.getGraphics());
    }
  }
 }
  
  
  public void paint(Graphics g) {
    super.paint(g);
    // Draws straight onto the panel, stretching either image to its size; before the first
    // correction the alternate phase shows only black.
    Graphics2D g2 = (Graphics2D) newImgPanel.getGraphics();
    int w=newImgPanel.getWidth(), h=newImgPanel.getHeight();
      g2.setColor(Color.black);g2.fillRect(0,0,w,h);
      if(alternSide>0) g2.drawImage(abView.rightFitBI,0,0,w,h,this);
      else {
        if(newRightI!=null) g2.drawImage(newRightI,0,0,w,h,this);
      }
      g2.dispose();
  }
  
 
 
 /**
  * Cost is w × h × vertRad × horiRad samples; the defaults 200 and 10 read 2000 pixels of each
  * image for every output pixel.
  */
 void correct() { // corrects the right image by the ratio of local averages left/right
   int px,py;
    // Both arrays cover only the crop rectangle, so newRightI has the crop size, not the full
    // image size.
    int w=(int) abView.cropRect.width, h=(int) abView.cropRect.height;
    // Set up input and output data arrays and image props
    int leftPixels[]=new int[w*h];
    int rightPixels[]=new int[w*h]; // read as grabbed for the right averages
    int newPixels[]=new int[w*h]; // the corrected right image
    int dySeen, dxSeen, vertRad, horiRad;
    int red, green, blue;
    double dr,dg,db;
    double leftSumR,leftSumG,leftSumB,leftSumLum,leftCount;
    double rightSumR,rightSumG,rightSumB,rightSumLum,rightCount;
    double br,bv,bb,cr,cv,cb;
  vertRad=Integer.parseInt(correctBlurVTF.getText());
  horiRad=Integer.parseInt(correctBlurHTF.getText());
    // A radius of 0 or less is raised to 1, so the window keeps at least one row and one column.
    if ((vertRad<=0)||(horiRad<=0)) {
      if (vertRad<=0) vertRad=1; // une seule colonne de pixels
      if (horiRad<=0) horiRad=1; //  une seule ligne de pixels
    }
   PixelGrabber leftPG, rightPG;
    leftPG = new PixelGrabber(abView.leftFitBI,
     (int) abView.cropRect.x,(int) abView.cropRect.y,w,h,leftPixels,0,w);
    rightPG = new PixelGrabber(abView.rightFitBI,
     (int) abView.cropRect.x,(int) abView.cropRect.y,w,h,rightPixels,0,w);
      try {
        leftPG.grabPixels(); rightPG.grabPixels();
        }
        catch (InterruptedException e) {
         System.err.println("interrupted waiting for pixels!"); return;
       }
       // The status is checked because grabPixels also returns after an abort or error, before the
       // arrays are read.
       if (((leftPG.getStatus() & ImageObserver.ABORT) != 0)
           || ((rightPG.getStatus() & ImageObserver.ABORT) != 0)) {
         System.err.println("image fetch aborted or errored"); return;
       }
       System.out.println("Rows = "+vertRad+" Cols = "+horiRad);
       for (py=0; py<h; py++) {
           for (px=0; px<w; px++) {
        leftSumR=leftSumG=leftSumB=leftSumLum=leftCount=0.0;
        rightSumR=rightSumG=rightSumB=rightSumLum=rightCount=0.0;
        // Offsets run from -rad/2 up to (rad+1)/2 exclusive, exactly rad of them: 10 gives -5..4
        // and 1 gives only 0; windows are clipped at the edges, so counts shrink there.
        for (dySeen=-vertRad/2; dySeen<(vertRad+1)/2; dySeen++) {
          if (((py+dySeen)>=0)&&((py+dySeen)<h)) { // en restant dans l'image
            for (dxSeen=-horiRad/2; dxSeen<(horiRad+1)/2; dxSeen++) {
              if (((px+dxSeen)>=0)&&((px+dxSeen)<w)) { // en restant dans l'image
            dr= (leftPixels[px+dxSeen+w*(py+dySeen)] >> 16) & 0xff;
            dg= (leftPixels[px+dxSeen+w*(py+dySeen)] >> 8) & 0xff;
            db= leftPixels[px+dxSeen+w*(py+dySeen)] & 0xff;
        leftSumR+=dr; leftSumG+=dg; leftSumB+=db; leftSumLum+=dr+dg+db; leftCount+=1.0;
            dr= (rightPixels[px+dxSeen+w*(py+dySeen)] >> 16) & 0xff;
            dg= (rightPixels[px+dxSeen+w*(py+dySeen)] >> 8) & 0xff;
            db= (rightPixels[px+dxSeen+w*(py+dySeen)]) & 0xff;
         rightSumR+=dr; rightSumG+=dg; rightSumB+=db; rightSumLum+=dr+dg+db; rightCount+=1.0;
              }
            }
          }
        }
         br=leftSumR/leftCount;bv=leftSumG/leftCount;bb=leftSumB/leftCount;  //moyenne pixels du left
      cr=rightSumR/rightCount;cv=rightSumG/rightCount;cb=rightSumB/rightCount;  //moyenne pixels du right
        // Mode 0 scales all three channels by one luminosity ratio, keeping the hue of the right
        // pixel; otherwise each channel gets its own ratio, which also shifts the colour balance.
        if (kindC.getSelectedIndex()==0) // correction on l'intensite
        dr=db=dg=(leftSumLum/leftCount)/(rightSumLum/rightCount); // rapport des luminosités moyennes
  else {
    dr=br/cr; // rapports des couleurs moyennes
    dg=bv/cv;
    db=bb/cb;
        }
  red=rightPixels[px+w*py] >> 16 &0xff;
  green=rightPixels[px+w*py]>> 8 & 0xff;
  blue=rightPixels[px+w*py]  & 0xff;
  dr=red*dr; dg=green*dg; db=blue*db;
  // A zero right mean gives an infinite or NaN ratio; the pixel then holds 0 in that channel, the
  // product is NaN, both tests fail and the int cast turns it into 0.
  dr=(dr<=0.0)? 0.0 : ((dr>255.0)? 255.0: dr);
  dg=(dg<=0.0)? 0.0 : ((dg>255.0)? 255.0: dg);
  db=(db<=0.0)? 0.0 : ((db>255.0)? 255.0: db);
        // Alpha is forced opaque whatever the source alpha was.
        newPixels[px+w*py]= 0xff000000 | (((int) dr & 0xff) << 16)
                | (((int) dg & 0xff) << 8) | ((int) db & 0xff);
      }
      }
    newRightI=createImage(new MemoryImageSource(w,h,newPixels,0,w));
    repaint();
  }
}
