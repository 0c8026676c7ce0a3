/*
 * Swing window that denoises the cropped part of the view's left image with an edge-preserving
 * weighted average, optionally sharpens it with a 3x3 convolution, and shows the result stretched
 * over the centre panel. merge reads abView.cropRect and abView.leftFitBI, writes newLeftI, and
 * repaints; paint and save both draw newLeftI. Mouse drags draw a rubber-band rectangle, store it
 * in panel-relative fractions and rerun merge. save writes the crop-sized result through Jimi with
 * the application's JPEG options.
 */
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.filters.EdgeDetect;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ABNoiseReducer extends JFrame implements ActionListener, MouseListener, MouseMotionListener {
  AnaBuilderMain abM;
  ABView         abView;
  JButton        mergeB;
  JButton        saveB;
  JTextField     intensityTF;
  JTextField     edgeTF;
  JTextField     sizeHTF;
  JTextField     sizeVTF;
  JTextField     tranpSharpIntensityTF;
  JPanel         newImgPanel;
  Image          maskI;
  Image          newLeftI;
  /**
   * Selects what paint and save draw: 1 draws maskI, any other value draws newLeftI; Apply sets it
   * to 0.
   */
  int            viewType;
  
  /**
   * Press point and latest drag point in panel pixels; paint draws the rectangle only while a drag
   * coordinate is above 0, and merge resets all four to 0.
   */
  int            mouseClickedX;
  int            mouseClickedY;
  int            mouseDraggedX;
  int            mouseDraggedY;
  
  /**
   * Rectangle2D.Double values in fractions of the panel size; a release with Shift held goes to
   * opaqueRectangles, otherwise to transpRectangles.
   */
  Vector         opaqueRectangles;
  Vector         transpRectangles;

  
  ABNoiseReducer(AnaBuilderMain abM) {
    this.abM=abM;
    abView=abM.abView;
    JPanel          c=(JPanel)getContentPane();
               c.removeAll();
               c.setLayout(new BorderLayout());
    JPanel          p1, p2, p3;
               
    p1=new JPanel();
    p1.setLayout(new BorderLayout());
    c.add(p1, BorderLayout.NORTH);
    
    p2=new JPanel();
    p1.add(p2, BorderLayout.NORTH);
    p2.setLayout(new BorderLayout());
    p2.add(new JTextArea(
                    "'Intensity' and 'Edges preservation' can take any positive value\n"+
                    "'Evaluation zone' defines an influence zone around each pixel : a boxe given by its width and height in pixel unit.\n"+
                    "'SharpIntensity' values : 0.1 is a low sharp, 0.5 is a mean sharp, 1.0 is a strong sharp.."),
                        BorderLayout.CENTER);
               
    p2=new JPanel();
    p1.add(p2, BorderLayout.CENTER);
    p2.setLayout(new GridLayout(2, 5));
    p2.add(new JLabel("Noise reduction"));
      p2.add(intensityTF=new JTextField("0.05"));
    p2.add(new JLabel("Edges preservation"));
      p2.add(edgeTF=new JTextField("10.0"));
    p2.add(new JLabel(""));  
    p2.add(new JLabel("Evaluation zone"));
      p2.add(sizeHTF=new JTextField("6"));
      p2.add(sizeVTF=new JTextField("6"));
    p2.add(new JLabel("SharpIntensity"));  
      p2.add(tranpSharpIntensityTF=new JTextField("0.0"));
    
    p3=new JPanel();
    p3.setLayout(new GridLayout(1, 0));
    c.add(p3, BorderLayout.SOUTH);
    p3.add(mergeB=new JButton("Apply"));
    mergeB.addActionListener(this);
    p3.add(saveB=new JButton("Save"));
    saveB.addActionListener(this);
    
    c.add(newImgPanel=new JPanel(), BorderLayout.CENTER);
    newImgPanel.addMouseListener(this);
    newImgPanel.addMouseMotionListener(this);

    pack();
    setSize((int)(abM.ab.screenSize.width*0.8), (int)(abM.ab.screenSize.height*0.8));

    viewType=0;
    mouseClickedX=mouseClickedY=mouseDraggedX=mouseDraggedY=0;
    opaqueRectangles=new Vector();
    transpRectangles=new Vector();
    
    if("EN".equals(this.abM.language)) toEnglish();
    else {
      if("SP".equals(this.abM.language)) toSpanish();
      else {
        if("NL".equals(this.abM.language)) toNLD();
        else                               toFrench();
      }
    }
  }  
  
  void toFrench() { 
  }  
  void toEnglish() { 
  }  
  void toSpanish() { 
  }  
  void toNLD() {
  }  
  
  public void mouseClicked(MouseEvent evt) {  
  }
  public void mouseDragged(MouseEvent evt) {  
    mouseDraggedX=evt.getX();
    mouseDraggedY=evt.getY();
    repaint();
  }
  public void mouseEntered(MouseEvent evt) {  
  }
  public void mouseExited(MouseEvent evt) {  
  }
  public void mouseMoved(MouseEvent evt) {
  }
  public void mousePressed(MouseEvent evt) {
    mouseClickedX=evt.getX();
    mouseClickedY=evt.getY();
  }
  
  public void mouseReleased(MouseEvent evt) { 
    Vector rV=transpRectangles;
    if((evt.getModifiersEx() & evt.SHIFT_DOWN_MASK)>0) rV=opaqueRectangles;
    // Dividing by the panel size makes the rectangle independent of window size: on an
    // 800-pixel-wide panel, a press at 200 and a drag to 600 give x 0.25 and width 0.5. Dragging
    // up or left gives a negative width or height.
    double w=newImgPanel.getWidth();
    double h=newImgPanel.getHeight();
    rV.add(new Rectangle2D.Double(
                                  mouseClickedX/w,
                                  mouseClickedY/h,
                                  (mouseDraggedX-mouseClickedX)/w,
                                  (mouseDraggedY-mouseClickedY)/h));
    merge();          
  }
          
  public void actionPerformed(ActionEvent evt) {
    if(evt.getSource().equals(mergeB)) {
      viewType=0;
      merge();
    } else {
      if(evt.getSource().equals(saveB))  {
        save();
      }
    }
  }

  public void paint(Graphics g) {
    super.paint(g);
    // Draws on the panel's own Graphics rather than g, filling it black and stretching the image
    // to the panel's current size.
    Graphics2D g2=(Graphics2D)newImgPanel.getGraphics(); 
    int w=newImgPanel.getWidth();
    int h=newImgPanel.getHeight();
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
    g2.setColor(Color.black);
    g2.fillRect(0, 0, w, h);
    switch(viewType) {
      case 1   :
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        g2.drawImage(maskI, 0, 0, w, h, this);
        break;
      case 2   :
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        if(newLeftI!=null) g2.drawImage(newLeftI, 0, 0, w, h, this);
        break;
      default  :
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        if(newLeftI!=null) g2.drawImage(newLeftI, 0, 0, w, h, this);
        break;
    }
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
    if(mouseDraggedX>0 || mouseDraggedY>0) {
      g2.setColor(Color.white);
      // XOR mode lets the rectangle show over both dark and light pixels.
      g2.setXORMode(Color.black);
      g2.drawRect(
                  mouseClickedX,
                  mouseClickedY,
                  mouseDraggedX-mouseClickedX,
                  mouseDraggedY-mouseClickedY
                  );
      g2.setPaintMode();
    }
    g2.dispose();
  }

  void merge() {
    // Clears the drag state so paint no longer draws the rectangle over the new result.
    mouseDraggedX=mouseDraggedY=mouseClickedX=mouseClickedY=0;
    double      d;
    int         posH;
    int         posV;
    
    int[]       pixels;
    
    int         imgW=(int)abView.cropRect.width;
    int         imgH=(int)abView.cropRect.height;
    int[]       outPixels=new int[imgW*imgH];
    int         outV, outH;
    int[]       edgesPixels   =new int[imgW*imgH];

    PixelGrabber pg;
    int          v;
    double       outR=0;
    double       outG=0;
    double       outB=0;
    double       outP=0;
    double       oR;
    double       oG;
    double       oB;
    int          nR;
    int          nG;
    int          nB;
    double       edgeW;
    
    
    pixels=new int[imgW*imgH];
    // Copies only the crop region into pixels as packed ARGB ints, row-major with a stride of
    // imgW. An interrupt or abort returns early and leaves newLeftI as it was.
    pg=new PixelGrabber(abView.leftFitBI, (int)abView.cropRect.x,  (int)abView.cropRect.y,  imgW,  imgH, pixels, 0, imgW);
    try {                               
      pg.grabPixels();
    } catch (InterruptedException e) {
      System.err.println("interrupted waiting for pixels!");
      return;
    }
    if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
      System.err.println("image fetch aborted or errored");
      return;
    }
    
    // Generate the edges    
		pg=
		new PixelGrabber(
		createImage(
        new FilteredImageSource(
        abView.leftFitBI.getSource(),
        new EdgeDetect(null))),
				(int)abView.cropRect.x,
				(int)abView.cropRect.y,
				imgW,
				imgH,
				edgesPixels,
				0,
				imgW);
		// The edge filter runs over the whole left image, and the grab then takes the same crop
		// offset, so edgesPixels lines up pixel for pixel with pixels.
		try {
				pg.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			return;
		}
		if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
			System.err.println("image fetch aborted or errored");
			return;
		}

    // A non-numeric field makes parseDouble or parseInt throw out of merge before any pixel is
    // processed.
    double intensity=Double.parseDouble(intensityTF.getText());
    double edge     =Double.parseDouble(edgeTF.getText());
    double tS       =Double.parseDouble(tranpSharpIntensityTF.getText());
    // Each size is halved and rounded down, and the window runs from -half to half. A size of 6
    // or 7 gives offsets -3..+3, seven pixels; 0 or 1 gives the pixel alone.
    int    halfSizeH=Integer.parseInt(sizeHTF.getText())/2;    
    int    halfSizeV=Integer.parseInt(sizeVTF.getText())/2;    
    
    double distance;
    double add;
    int    iPixel;
    int    x;
		int    y;		

    for(outV=0;outV<imgH;outV++) {
      System.out.println("Done : "+(int)(outV*100.0/imgH)+"%");
      for (outH=0;outH<imgW;outH++) {
        outR=outG=outB=outP=0;
        iPixel=outH+imgW*outV;
        v=pixels[iPixel];
        oR=(v>>16)&0xFF;
        oG=(v>>8)&0xFF;
        oB=(v)   &0xFF;
        // Edge weight : the stronger the edge, the less the neighbours count
        v=edgesPixels[iPixel];
        // Brightest channel of the edge map sets how much the neighbours count: a value of 51
        // gives d 0.8, and with edge 10 the weight is 0.8^10, about 0.107. A value of 255 gives 0,
        // leaving the pixel unchanged, and 0 gives full weight.
        d=1.0-Math.max((v>>16)&0xFF, Math.max((v>>8)&0xFF, (v)&0xFF))/255.0;
        if(d<=0.0) edgeW=0.0;
        else {
          if(d>=1.0) edgeW=1.0;
          else       edgeW=Math.pow(d, edge);
        }
        // Neighbour coordinates past the border are clamped to the nearest edge pixel, so border
        // pixels can be counted several times in one window.
        for(x=outH-halfSizeH;x<=outH+halfSizeH;x++) {
          if(x<0)           posH=0;
          else {
            if(x>=imgW)      posH=imgW-1;
            else             posH=x;
          }
          for(y=outV-halfSizeV;y<=outV+halfSizeV;y++) {
            if(y<0)           posV=0;
            else {
              if(y>=imgH)      posV=imgH-1;
              else             posV=y;
            }
            v=pixels[posH+imgW*posV];
            nR=(v>>16)&0xFF;
            nG=(v>>8)&0xFF;
            nB=(v)&0xFF;
            // Sum of absolute channel differences, at most 3*255 = 765, so d lies in 0..1.
            distance=Math.abs(nR-oR)+Math.abs(nG-oG)+Math.abs(nB-oB);
            d=distance/765.0;
            // The weight is 1 - d^intensity: an identical colour gets 1. With intensity 0.05, a
            // distance of 7.65 (d 0.01) gets about 0.21; with intensity 1 it gets 0.99. Larger
            // intensity values therefore smooth more.
            if(d<=0.0) add=0.0;
            else {
              if(d>=1.0) add=1.0;
              else       add=Math.pow(d, intensity);
            }
            add=1.0-add;
            // The center pixel always has full weight
            if(x==outH && y==outV) add=1.0;
            else                   add=add*edgeW;
            outR+=nR*add;
            outG+=nG*add;
            outB+=nB*add;
            outP+=add;
          }
        }
        // outP is at least 1 because the centre pixel always adds weight 1, so these divisions
        // never divide by zero.
        outR=outR/outP;
        outG=outG/outP;
        outB=outB/outP;
        // Alpha is forced to opaque and each channel is clamped to 0..255 before packing, so the
        // source alpha is not carried over.
        outPixels[outH+imgW*outV]=0xFF000000
                                  +((int)(outR<=0.0?0.0:(outR>=255.0?255.0:outR))<<16)
                                  +((int)(outG<=0.0?0.0:(outG>=255.0?255.0:outG))<<8)
                                  +(int)(outB<=0.0?0.0:(outB>=255.0?255.0:outB));
      }
    }
    
    
    int  kW=3;
    int  kH=3;
    if(tS>0 && (kH>0 || kW>0)) {
      // Sharp the new image to enhance merge
      // Creates the source image
      DataBufferInt    buffer=new DataBufferInt(outPixels, imgW*imgH);
      // Wraps outPixels in a raster with the integer ARGB layout so ConvolveOp can filter it
      // directly.
      Raster           backRaster =Raster.createRaster(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getSampleModel().createCompatibleSampleModel(imgW, imgH), buffer, null);
  
      // Creates the kernel
      float[]          kData=new float[kH*kW];
      double           Som=0;
      // For 3x3 this yields -1/3 at cells (1,1), (2,1), (1,2) and (2,2), and 0 in row 0 and column
      // 0; Som is -4/3.
      for (int j=0; j<kH; j++) {
        for (int i=0; i<kW; i++) {
          kData[i+j*kW]=-(float)Math.min((kW/2.0-Math.abs(i-kW/2.0))/kW, (kH/2.0-Math.abs(j-kH/2.0))/kH);
          Som+=kData[i+j*kW];
        }
      }
      double SomAEnLever=Som-kData[1+1*kW];
      // The centre becomes 1 + 1/tS, so the total is 1/tS; dividing by it scales every tap by tS,
      // leaving -tS/3 on the three neighbours and 1 + tS at the centre. The kernel then sums to 1
      // and keeps mean brightness. With tS 0.5, the neighbours are about -0.167 and the centre is
      // 1.5.
      kData[1+1*kW]=(float)(-SomAEnLever+1/tS);
      SomAEnLever=SomAEnLever+kData[1+1*kW];
      for (int j=0; j<kH; j++) {
        for (int i=0; i<kW; i++) {
          kData[i+j*kW]=(float)(kData[i+j*kW]/SomAEnLever);
        }
      }
  
      Kernel           k1=new Kernel(kW, kH, kData); 
      ConvolveOp       op1=new ConvolveOp(k1);
      // ConvolveOp defaults to zero fill at the edges, so the outermost ring of pixels becomes 0
      // in every band.
      outPixels=((DataBufferInt)op1.filter(backRaster, null).getDataBuffer()).getData();
    }
    newLeftI=createImage(new MemoryImageSource(imgW, imgH, outPixels, 0, imgW));
    repaint();
  }  

  void save() {
    int      w=(int)abView.cropRect.width;
    int      h=(int)abView.cropRect.height;
    
    // Renders at crop resolution, not panel size, over a black background; if merge has not
    // produced an image yet, the saved picture is plain black.
    BufferedImage iBI=new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D    g2=(Graphics2D)iBI.getGraphics(); 
    g2.setColor(Color.black);
    g2.fillRect(0, 0, w, h);
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
    switch(viewType) {
      case 1   :
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        g2.drawImage(maskI, 0, 0, w, h, this);
        break;
      case 2   :
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        if(newLeftI!=null) g2.drawImage(newLeftI, 0, 0, w, h, this);
        break;
      default  :
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        if(newLeftI!=null) g2.drawImage(newLeftI, 0, 0, w, h, this);
        break;
    }
    JFileChooser choose=new JFileChooser();
                 choose.setSelectedFile(null);
                 choose.setDialogType(JFileChooser.SAVE_DIALOG);
                 choose.setDialogTitle("Save merge"); 
    // Starts the chooser at the left image's file location, which JFileChooser turns into its
    // directory when it is a file.
    if(abView.leftFile!=null) choose.setCurrentDirectory(abView.leftFile);  
    int returnVal = choose.showDialog(abM.ab.frameMain, null); 
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      File f=choose.getSelectedFile(); 
      if(f!=null && !f.isDirectory()) {
        try {
          // Jimi picks the output format from the chosen path. Any failure while writing is
          // printed and not rethrown.
          JimiWriter       writer = Jimi.createJimiWriter(f.getPath());
          writer.setSource(iBI);
          writer.setOptions(abM.abOptions.jpgOptions); 
          writer.putImage(f.getPath()); 
        } catch(Throwable e) {
          System.out.println("Error when saving : "+e);
          e.printStackTrace();
        }
      }
    }  
  }
}
