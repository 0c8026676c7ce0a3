import com.sun.jimi.core.filters.EdgeDetect;
import com.sun.jimi.core.util.ColorReducer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ByteLookupTable;
import java.awt.image.DataBufferInt;
import java.awt.image.FilteredImageSource;
import java.awt.image.LookupOp;
import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/**
 * Display images manager : get from AnaBuilder the right and left images,
 * perform translation, rotate, resize and invert operations. Build entire image from individual images
 * (left/right) with different coloring algorithms and painted objects.
 */
public class ABView extends JPanel
{
  ABViewPanel paintPanel;
  JScrollPane scroller;
  AnaBuilder ab;
  File leftFile = null;
  File outLeftFile = null;
  File rightFile = null;
  File outRightFile = null;
  File anaglyphFile = null;

  //Alteration
  Image leftImage;  //Original left image
  Image rightImage; //Original right image
  BufferedImage leftBI;    //Left BufferedImage image
  BufferedImage rightBI;   //Right BufferedImage image
  BufferedImage leftFitBI;    //Left BufferedImage image, fitting right
  BufferedImage rightFitBI;   //Right BufferedImage image, fitting right

  //Anaglyph parameters
  int anaglyphKind;
  boolean switchAGColors;

  //Alteration : Left offset movements
  AffineTransform leftAT;
  double leftDx=0, leftDy=0; //Translation of left image
  double leftHx=1.,leftHy=1.;//Zoom factor of left image
  double leftR=0;            //Rotation (radians) of left image
  //Alteration : Right offset movements
  AffineTransform rightAT;
  double rightDx=0,rightDy=0;//Translation of the right image
  double rightHx=1,rightHy=1;//Zoom factor of right image
  double rightR=0;           //Rotation (radians) of right image

  BufferedImage tmpBI;
  //Alteration : Final image : result mix of left and right images
  //Can be resized (by factor factResize), can be cropped (cropRect) and can be inverted (left/right)
  BufferedImage finalBI;
  //Alteration : Final cropped (display)
  BufferedImage croppedBI;
  //Alteration : Cropped rectangle
  Rectangle2D.Double cropRect;
  //Alteration : Manual cropped rectangle
  Rectangle2D.Double cropRectManu;
  int flagResize;     //Flag: resize the final image
  int flagCropped;    //Flag: crop the final image
  int flagDiff;       //Flag: make the difference between both left and rights images
  int flagTransp;     //Flag: make the transparency of images
  int flagEdgeDetect; //Flag
  int flag64Color;
  int flagNoFilter;   //Flag: disable filters
  int flagPano;       //Flag panorama
  double factResize;  //Resize factor
  int alternSide;
  int burnState;
  Timer alternTimer;
  Timer burnTimer;
  Object antiAliasingValue;
  Object renderQuality;
  //Alteration : Trap filter
  ABTrapFilter trapFilter;
  //Alteration : Desaturation
  ABDesatFilter desatFilter;
  //Alteration : Deghost
  ABDeghostFilter deghostFilter;
  //Alteration : Ghost buster
  ABGhostBusterFilter ghostBusterFilter;
  //Alteration : Abalux
  ABAbaLuxFilter abaluxFilter;
  //Alteration : Standard left filter
  BufferedImageOp leftStdBIOp;
  //Alteration : Standard right filter
  BufferedImageOp rightStdBIOp;
  //Alteration : Saturation filter
  ABSatFilter satFilter;
  ABLabFilter labFilter;
  ABSat6Filter sat6Filter;
  int flagInvertRGL;    //Flag: Invert R&G left
  //Alteration : Burnt filter
  BufferedImageOp burnBIOp;
  //Alteration : Matting filter
  BufferedImageOp matBIOp;
  //Alteration : Objects to paint
  ABObject brush;
  int flagNeedRebuild;  //Flag
  int flagNeedZero;     //Flag
  Vector abObjects;     //vector of ABObjects

  //Table of power(1/3) for arguments 0 to 2 in steps of 0.001
  double []POW1_3;

  ABView(AnaBuilder aB)
  {
    ab=aB;
    abHisto=null;
    setLayout(new BorderLayout());
    scroller=new JScrollPane( paintPanel=new ABViewPanel(this));
    paintPanel.setImage(ab.clownA);
    add(scroller,BorderLayout.CENTER);
    leftDx=0;leftDy=0;leftHx=1;leftHy=1;leftR=0;
    rightDx=0;rightDy=0;rightHx=1;rightHy=1;rightR=0;
    //Lookup table that swaps black and white for the burn filter
    byte[] burnT=new byte[256];
    for (int i=0;i<256;i++)
    {
      burnT[i]=(byte)i;
    }
    // Works per channel, so only channel values 0 and 255 change: (0,128,255) becomes (255,128,0).
    burnT[0]=(byte)255;
    burnT[255]=0;
    anaglyphKind=0;
    switchAGColors=false;
    // A single table is applied to every band.
    burnBIOp=new LookupOp(new ByteLookupTable(0,burnT),null);
    leftAT=new AffineTransform();
    rightAT=new AffineTransform();
    //Flag filters off
    flagPano=-1;
    flagNoFilter=-1;
    flag64Color=-1;
    flagEdgeDetect=-1;
    flagTransp=-1;
    flagDiff=-1;
    flagCropped=-1;
    flagResize=1;factResize=1;
    // Flips alternSide every second while running. A side of 0 stays 0, so something must set it
    // to 1 or -1 first.
    alternSide=0;alternTimer=new Timer(1000,new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        alternSide=-alternSide;
        //Rebuild Final Image
        buildFinalBI();
        repaint();
      }
    });
    burnState=0;burnTimer=new Timer(1000,new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        burnState=-burnState;
        //Rebuild Final Image
        buildFinalBI();
        repaint();
      }
    });
    antiAliasingValue=RenderingHints.VALUE_ANTIALIAS_ON;
    renderQuality=RenderingHints.VALUE_RENDER_QUALITY;
    //Init Trap filter
    trapFilter=null;
    //Init Desaturation map
    desatFilter=null;
    //Init Deghost
    deghostFilter=null;
    ghostBusterFilter=null;
    abaluxFilter=null;
    //Init Saturation filter
    satFilter=null;
    labFilter=null;
    sat6Filter=null;
    flagInvertRGL=-1;
    flagNeedRebuild=-1;
    flagNeedZero=-1;
    //Init object vector
    abObjects=new Vector();
    //Cache for power(1/3)
    POW1_3=new double[2000];
    // Entry i holds (i/1000)^(1/3); for example POW1_3[125]=0.5.
    for (int i=0; i<2000; i++)
      POW1_3[i]=Math.pow(i/1000.,1./3.);
  }

  /**Reset all filters
   */
  void resetFilters()
  {
    //Reset flags
    flagPano=-1;
    // Geometry, timers, objects and flagNeedZero are left alone; without zeroImageTmp the old
    // filtered pixels stay.
    flagNoFilter=-1;
    flag64Color=-1;
    flagEdgeDetect=-1;
    flagTransp=-1;
    flagDiff=-1;
    flagCropped=-1;
    flagResize=1;factResize=1;
    flagInvertRGL=-1;
    anaglyphKind=0;
    switchAGColors=false;
    //Raz lookUp tables
    leftStdBIOp=null;
    rightStdBIOp=null;
    trapFilter=null;
    paintPanel.trapPtsR=null;
    paintPanel.trapPtsL=null;
    satFilter=null;
    labFilter=null;
    sat6Filter=null;
    desatFilter=null;
    deghostFilter=null;
    abaluxFilter=null;
    ghostBusterFilter=null;
    matBIOp=null;
    cropRectManu=null;
  }

  /**Set flag so that left/right images are redrawn and filtered again on next build
   */
  int zeroImageTmp()
  {
    // Filters are only applied while this flag is set or a buffer was reallocated. Call this after
    // changing any filter, before buildFinalBI.
    flagNeedZero=1;
    return(0);
  }

  /**Swap left and right images
   */
  void invertLR()
  {
    // The cached leftBI and rightBI still hold the old sides, hence zeroImageTmp. Position, zoom
    // and rotation values are not swapped.
    File tmpL=leftFile;
    leftFile=rightFile; rightFile=tmpL;
    Image tmpI=leftImage;
    leftImage=rightImage; rightImage=tmpI;
    zeroImageTmp();
    buildFinalBI();
    repaint();
  }

  /**Rotate of 90 degrees left+/right+
   */
  void rotate90p()
  {
    // Both images are read at the left image's size, and both must be non-null. A right image of
    // another size is cut off or padded with black in sr.
    int w=leftImage.getWidth(this);
    int h=leftImage.getHeight(this);
    //Init BufferedImages accuratly
    BufferedImage dl=new BufferedImage(h,w,BufferedImage.TYPE_INT_RGB);
    BufferedImage dr=new BufferedImage(h,w,BufferedImage.TYPE_INT_RGB);
    // A TYPE_INT_RGB buffer is backed by a DataBufferInt with one int per pixel, row-major. That
    // layout is what the casts and the index x+y*width below rely on.
    BufferedImage sl=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sl.getGraphics().drawImage(leftImage,0,0,null);
    BufferedImage sr=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sr.getGraphics().drawImage(rightImage,0,0,null);
    //Get arrays of Pixels
    int []spl=((DataBufferInt) sl.getRaster().getDataBuffer()).getData();
    int []spr=((DataBufferInt) sr.getRaster().getDataBuffer()).getData();
    int []dpl=((DataBufferInt) dl.getRaster().getDataBuffer()).getData();
    int []dpr=((DataBufferInt) dr.getRaster().getDataBuffer()).getData();
    // Source (x=j,y=i) goes to (h-1-i, j) in an image h wide; the top-left corner ends top-right,
    // a clockwise quarter turn.
    for(int j=0;j<w;j++)
      for(int i=0;i<h;i++) {
        dpl[h-i-1+j*h]=spl[j+i*w];
        dpr[h-i-1+j*h]=spr[j+i*w];
      }
    leftImage=dl;
    rightImage=dr;
    zeroImageTmp();
    buildFinalBI();
    repaint();
  }

  /**Rotate of 90 degrees left-/right-
   */
  void rotate90m()
  {
    int w=leftImage.getWidth(this);
    int h=leftImage.getHeight(this);
    //Init BufferedImages accuratly
    BufferedImage dl=new BufferedImage(h,w,BufferedImage.TYPE_INT_RGB);
    BufferedImage dr=new BufferedImage(h,w,BufferedImage.TYPE_INT_RGB);
    BufferedImage sl=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sl.getGraphics().drawImage(leftImage,0,0,null);
    BufferedImage sr=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sr.getGraphics().drawImage(rightImage,0,0,null);
    //Get arrays of Pixels
    int []spl=((DataBufferInt) sl.getRaster().getDataBuffer()).getData();
    int []spr=((DataBufferInt) sr.getRaster().getDataBuffer()).getData();
    int []dpl=((DataBufferInt) dl.getRaster().getDataBuffer()).getData();
    int []dpr=((DataBufferInt) dr.getRaster().getDataBuffer()).getData();
    // Source (j,i) goes to (i, w-1-j); the top-left corner ends bottom-left, a counter-clockwise
    // quarter turn.
    for(int j=0;j<w;j++)
      for(int i=0;i<h;i++) {
        dpl[i+(w-j-1)*h]=spl[j+i*w];
        dpr[i+(w-j-1)*h]=spr[j+i*w];
      }
    leftImage=dl;
    rightImage=dr;
    zeroImageTmp();
    buildFinalBI();
    repaint();
  }

  /**Rotate of 180 degrees
   */
  void rotate180()
  {
    int w=leftImage.getWidth(this);
    int h=leftImage.getHeight(this);
    //Init BufferedImages accuratly
    BufferedImage dl=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    BufferedImage dr=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    BufferedImage sl=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sl.getGraphics().drawImage(leftImage,0,0,null);
    BufferedImage sr=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sr.getGraphics().drawImage(rightImage,0,0,null);
    //Get arrays of Pixels
    int []spl=((DataBufferInt) sl.getRaster().getDataBuffer()).getData();
    int []spr=((DataBufferInt) sr.getRaster().getDataBuffer()).getData();
    int []dpl=((DataBufferInt) dl.getRaster().getDataBuffer()).getData();
    int []dpr=((DataBufferInt) dr.getRaster().getDataBuffer()).getData();
    // Source (j,i) goes to (w-1-j, h-1-i), a half turn; the size is unchanged.
    for(int j=0;j<w;j++)
      for(int i=0;i<h;i++)
      {
        dpl[w-j-1+(h-i-1)*w]=spl[j+i*w];
        dpr[w-j-1+(h-i-1)*w]=spr[j+i*w];
        }
    leftImage=dl;
    rightImage=dr;
    zeroImageTmp();
    buildFinalBI();
    repaint();
  }

  /**Rotate of 90 degrees left+/right-
   */
  void rotate90pm()
  {
    int w=leftImage.getWidth(this);
    int h=leftImage.getHeight(this);
    //Init BufferedImages accuratly
    BufferedImage dl=new BufferedImage(h,w,BufferedImage.TYPE_INT_RGB);
    BufferedImage dr=new BufferedImage(h,w,BufferedImage.TYPE_INT_RGB);
    BufferedImage sl=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sl.getGraphics().drawImage(leftImage,0,0,null);
    BufferedImage sr=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sr.getGraphics().drawImage(rightImage,0,0,null);
    //Get arrays of Pixels
    int []spl=((DataBufferInt) sl.getRaster().getDataBuffer()).getData();
    int []spr=((DataBufferInt) sr.getRaster().getDataBuffer()).getData();
    int []dpl=((DataBufferInt) dl.getRaster().getDataBuffer()).getData();
    int []dpr=((DataBufferInt) dr.getRaster().getDataBuffer()).getData();
    // Left is turned clockwise and right counter-clockwise, using the mappings of rotate90p and
    // rotate90m.
    for(int j=0;j<w;j++)
      for(int i=0;i<h;i++) {
        dpl[h-i-1+j*h]=spl[j+i*w];
        dpr[i+(w-j-1)*h]=spr[j+i*w];
      }
    leftImage=dl;
    rightImage=dr;
    zeroImageTmp();
    buildFinalBI();
    repaint();
  }

  /**Rotate of 90 degrees left-/right+
   */
  void rotate90mp()
  {
    int w=leftImage.getWidth(this);
    int h=leftImage.getHeight(this);
    //Init BufferedImages accuratly
    BufferedImage dl=new BufferedImage(h,w,BufferedImage.TYPE_INT_RGB);
    BufferedImage dr=new BufferedImage(h,w,BufferedImage.TYPE_INT_RGB);
    BufferedImage sl=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sl.getGraphics().drawImage(leftImage,0,0,null);
    BufferedImage sr=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB); sr.getGraphics().drawImage(rightImage,0,0,null);
    //Get arrays of Pixels
    int []spl=((DataBufferInt) sl.getRaster().getDataBuffer()).getData();
    int []spr=((DataBufferInt) sr.getRaster().getDataBuffer()).getData();
    int []dpl=((DataBufferInt) dl.getRaster().getDataBuffer()).getData();
    int []dpr=((DataBufferInt) dr.getRaster().getDataBuffer()).getData();
    // Left is turned counter-clockwise and right clockwise.
    for(int j=0;j<w;j++)
      for(int i=0;i<h;i++) {
        dpl[i+(w-j-1)*h]=spl[j+i*w];
        dpr[h-i-1+j*h]=spr[j+i*w];
      }
    leftImage=dl;
    rightImage=dr;
    zeroImageTmp();
    buildFinalBI();
    repaint();
  }

  /**Paint, rebuilding the final image if needed
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    // A build is only started here when some caller has set flagNeedRebuild above 0.
    if(flagNeedRebuild>0) buildFinalBI();
  }

  /**Paint component, rebuilding the final image if needed
   */
  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if(flagNeedRebuild>0) buildFinalBI();
  }

  /**Build final left and right images with translation, rotation, resizing 
   *@return  0 if ok, -1 if no image loaded
   */
  int buildFinalBI()
  {
    // Cleared first, so a paint triggered while this build runs does not start another build.
    flagNeedRebuild=-1;
    //If not at least one image loaded, returns
    try {
      int widthI,heightI;
      if (leftImage!=null)
      {
        widthI=leftImage.getWidth(this);
        heightI=leftImage.getHeight(this);
        }
      else
        if (rightImage!=null)
        {
          widthI=rightImage.getWidth(this);
          heightI=rightImage.getHeight(this);
          }
        else
        {
          rightBI=null;
          leftBI=null;
          paintPanel.setImage(ab.clownA);
          // Returns before flagNeedZero is cleared, so the next build with an image loaded redraws
          // and refilters it.
          return(-1);
        }
      //Compute size, resized to the maximum allowed if requested
      if (flagResize>0)
      {
        // Fits the image into resizeMaxX by resizeMaxY and keeps its aspect ratio; small images
        // are enlarged. For 3000x1000 with max 1024x768: 0.341 < 0.768, so factResize=0.341,
        // width=1024 and height=(int)341.3=341.
        if (AnaBuilder.anaBuilderMain.abOptions.resizeMaxX/(double)widthI<AnaBuilder.anaBuilderMain.abOptions.resizeMaxY/(double)heightI)
        {
          factResize=AnaBuilder.anaBuilderMain.abOptions.resizeMaxX/(double)widthI;
          heightI=(int)(factResize*heightI);
          widthI=AnaBuilder.anaBuilderMain.abOptions.resizeMaxX;
          }
        else
        {
          factResize=AnaBuilder.anaBuilderMain.abOptions.resizeMaxY/(double)heightI;
          widthI=(int)(factResize*widthI);
          heightI=AnaBuilder.anaBuilderMain.abOptions.resizeMaxY;
          }
        }
      else
        factResize=1;
      //Build final image
      if (finalBI==null || finalBI.getWidth(this)!=widthI || finalBI.getHeight(this)!=heightI)
      {
        // Both buffers are reused while the size holds. buildFusion overwrites every pixel of
        // finalBI, except when neither fitted image exists.
        finalBI=new BufferedImage(widthI,heightI,BufferedImage.TYPE_INT_RGB);
        tmpBI=new BufferedImage(widthI,heightI,BufferedImage.TYPE_INT_RGB);
      }
      //Set cropping initial values to min/max borders: cropped only if up or correction
      Line2D.Double lrCrop=new Line2D.Double(0,0,widthI,heightI);
      Graphics2D finalG=(Graphics2D)finalBI.getGraphics();
      finalG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,antiAliasingValue);
      finalG.setRenderingHint(RenderingHints.KEY_RENDERING,renderQuality);
      finalG.setPaintMode();
      finalG.setColor(Color.white);
      //Build right BI of good size
      Graphics2D rightG;
      // AWT reports -1 for an image whose size is not yet known; such an image is skipped.
      if (rightImage!=null && rightImage.getWidth(this)>0 && rightImage.getHeight(this)>0)
      {
        if (rightBI==null || rightBI.getWidth(this)!=widthI||rightBI.getHeight(this)!=heightI)
        {
          rightBI=new BufferedImage(widthI,heightI,BufferedImage.TYPE_INT_RGB);
          // A new right buffer is blank, so redrawing and refiltering are forced. The flag stays
          // set until the end of the build, so the left image is redrawn too.
          flagNeedZero=1;
        }
        if (flagNeedZero>0)
        {
          rightG=(Graphics2D)rightBI.getGraphics();
          rightG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,antiAliasingValue);
          rightG.setRenderingHint(RenderingHints.KEY_RENDERING,renderQuality);
          rightBI.getGraphics().drawImage(rightImage,0,0,widthI,heightI,null);
          // The argument 1 or -1 selects the side's trapezoid values. rightBI may be replaced by
          // the returned image.
          if (flagNoFilter<0 && trapFilter!=null) rightBI=trapFilter.filter(rightBI,1);
          if (flagNoFilter<0)
          {
            //Apply filters (Table, Sat, Desat, Deghost)
            int []iA=((DataBufferInt) rightBI.getRaster().getDataBuffer()).getData();
            byte[][] byteT=null;
            if (rightStdBIOp!=null) byteT=((ByteLookupTable)((LookupOp)rightStdBIOp).getTable()).getTable();
            // The flag lives on the shared filter object, so it is set before each side's loop.
            // The right side follows flagInvertRGL; the left side always gets -1.
            if (satFilter!=null) satFilter.flagInvertRG=flagInvertRGL;
            for (int i=0;i<widthI*heightI;i++)
            {
              // Table 0 is applied to red, 1 to green and 2 to blue, and the table offset is
              // ignored. rightStdBIOp must be a LookupOp over a ByteLookupTable with at least
              // three arrays; any other op throws and lands in the catch below. The trailing long
              // mask touches only the red term, and the cast back to int keeps alpha at 0xFF.
              if (rightStdBIOp!=null) iA[i]=(int)(0xFF000000 |
                                                  ((byteT[2][(iA[i]>>0)&0xFF]&0xFF)<<0) |
                                                  ((byteT[1][(iA[i]>>8)&0xFF]&0xFF)<<8) |
                                                  ((byteT[0][(iA[i]>>16)&0xFF]&0xFF)<<16) &0xFFFFFFFFl);
              // Each filter sees the previous one's output; changing the order changes the result.
              if (satFilter!=null) iA[i]=satFilter.filterRGB(iA[i]);
              if (labFilter!=null) iA[i]=labFilter.filterRGB(iA[i]);
              if (sat6Filter!=null) iA[i]=sat6Filter.filterRGB(iA[i]);
              if (desatFilter!=null) iA[i]=desatFilter.filterRGB(iA[i]);
              if (deghostFilter!=null) iA[i]=deghostFilter.filterRGB(iA[i]);
            }
          }
          // buildFusion and the fast path cast this buffer to DataBufferInt, so a replacement
          // image must stay int-packed.
          if (flagNoFilter<0 && matBIOp!=null) rightBI=matBIOp.filter(rightBI,null);
          // The edge and 64-colour results are drawn over the same buffer, after the other
          // filters.
          if (flagEdgeDetect>0) rightBI.getGraphics().drawImage(createImage(new FilteredImageSource(rightBI.getSource(),new EdgeDetect(null))),0,0,null);
          if (flag64Color>0) rightBI.getGraphics().drawImage(new ColorReducer(64).getColorReducedImage(rightBI),0,0,null);
        }
        //Position right image (translation, rotation, zoom) and paint objects
        rightAT.setToIdentity();
        // Fast path: with no movement, objects, brush or burn, rightFitBI is rightBI itself and no
        // copy is made. The left side has no such path and is always redrawn.
        if (abObjects.size()==0 && brush==null && rightDx==0 && rightDy==0 && rightHx==1 && rightHy==1 && rightR==0 && burnState>=0)
          rightFitBI=rightBI;
        else
        {
          //Re-fit right image
          if (rightFitBI==null || rightFitBI==rightBI || rightFitBI.getWidth(this)!=widthI || rightFitBI.getHeight(this)!=heightI)
          {
            // Also reached when rightFitBI still aliases rightBI from the fast path. A separate
            // buffer is needed because rightBI is the source drawn below.
            rightFitBI=new BufferedImage(widthI,heightI,BufferedImage.TYPE_INT_RGB);
          }
          rightG=(Graphics2D)rightFitBI.getGraphics();
          // Points are scaled first, then translated, then rotated about the centre. The shift
          // -(Hx-1)/2*width keeps a zoom centred: with Hx=2, Dx=0 and width 1000, the image spans
          // -500..1500.
          rightAT.rotate(rightR,widthI/2,heightI/2);
          rightAT.translate((rightDx-(rightHx-1)/2)*widthI,(rightDy-(rightHy-1)/2)*heightI);
          rightAT.scale(rightHx,rightHy);
          rightG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,antiAliasingValue);
          rightG.setRenderingHint(RenderingHints.KEY_RENDERING,renderQuality);
          // Areas the moved image no longer covers stay black.
          rightG.setColor(Color.black);rightG.fillRect(0,0,widthI,heightI);
          rightG.drawImage(rightBI,rightAT,this);
          paintObjects(rightG,1);
          // burnTimer flips the sign of burnState, so the burn view blinks. A state of 0 never
          // flips.
          if (burnState<0)
          {
            //Filter burnT
            rightFitBI=burnBIOp.filter(rightFitBI,null);
          }
        }
        //Alteration : cropping borders depend on translation, rotation and zoom of right image
        //Compute crop Line depending on translations(right side)
        Line2D.Double currLine;
        // Trapezoid and parallel amounts are percentages of the image size, hence the division by
        // 100.
        if (flagNoFilter<0 && trapFilter!=null)
        {
          //Add trapezoidal deformation
          currLine=new Line2D.Double((-trapFilter.trapXR/2+trapFilter.paralXR)*widthI/100,
                                     (-trapFilter.trapYR/2-trapFilter.paralYR)*heightI/100,
                                     widthI+(-trapFilter.trapXR/2-trapFilter.paralXR)*widthI/100,
                                     heightI+(-trapFilter.trapYR/2+trapFilter.paralYR)*heightI/100);
        }
        else currLine=new Line2D.Double(0f,0f,widthI,heightI);
        //Transform to current line
        Shape newShape = rightAT.createTransformedShape(currLine);
        // lrCrop is narrowed to the bounds of each transformed diagonal of each image, giving the
        // area both images still cover. getBounds rounds outward to whole pixels.
        Rectangle rectTL = newShape.getBounds();
        Line2D.Double newLine0 = new Line2D.Double(rectTL.x,rectTL.y,rectTL.x+rectTL.width,rectTL.y+rectTL.height);
        if (lrCrop.x1<newLine0.x1) lrCrop.x1=newLine0.x1;
        if (lrCrop.y1<newLine0.y1) lrCrop.y1=newLine0.y1;
        if (lrCrop.x2>newLine0.x2) lrCrop.x2=newLine0.x2;
        if (lrCrop.y2>newLine0.y2) lrCrop.y2=newLine0.y2;
        // The second diagonal, bottom-left to top-right, brings in the other two corners, so
        // rotation is handled on both sides.
        if (flagNoFilter<0 && trapFilter!=null)
        {
          currLine=new Line2D.Double((trapFilter.trapXR/2-trapFilter.paralXR)*widthI/100,
                                     heightI+(trapFilter.trapYR/2-trapFilter.paralYR)*heightI/100,
                                     widthI+(trapFilter.trapXR/2+trapFilter.paralXR)*widthI/100,
                                     (trapFilter.trapYR/2+trapFilter.paralYR)*heightI/100);
        }
        else currLine=new Line2D.Double(0f,heightI,widthI,0f);
        //Transform to current line
        Shape newShape2 = rightAT.createTransformedShape(currLine);
        Rectangle rectTR = newShape2.getBounds();
        Line2D.Double newLine2 = new Line2D.Double(rectTR.x,rectTR.y,rectTR.x+rectTR.width,rectTR.y+rectTR.height);
        if (lrCrop.x1<newLine2.x1) lrCrop.x1=newLine2.x1;
        if (lrCrop.y1<newLine2.y1) lrCrop.y1=newLine2.y1;
        if (lrCrop.x2>newLine2.x2) lrCrop.x2=newLine2.x2;
        if (lrCrop.y2>newLine2.y2) lrCrop.y2=newLine2.y2;
      }
      //Build Left BI of good size
      Graphics2D leftG;
      if (leftImage!=null && leftImage.getWidth(this)>0 && leftImage.getHeight(this)>0)
      {
        if (leftBI==null || leftBI.getWidth(this)!=widthI||leftBI.getHeight(this)!=heightI)
        {
          leftBI=new BufferedImage(widthI,heightI,BufferedImage.TYPE_INT_RGB);
          // Same forced redraw as on the right side; it also covers the case where only the left
          // buffer changed size.
          flagNeedZero=1;
        }
        if (flagNeedZero>0)
        {
          leftG=(Graphics2D)leftBI.getGraphics();
          leftG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,antiAliasingValue);
          leftG.setRenderingHint(RenderingHints.KEY_RENDERING,renderQuality);
          leftBI.getGraphics().drawImage(leftImage,0,0,widthI,heightI,null);
          if (flagNoFilter<0 && trapFilter!=null) leftBI=trapFilter.filter(leftBI,-1);
          if (flagNoFilter<0)
          {
            //Apply level filter
            int []iA=((DataBufferInt) leftBI.getRaster().getDataBuffer()).getData();
            byte[][]byteT=null;
            if (leftStdBIOp!=null) byteT=((ByteLookupTable)((LookupOp)leftStdBIOp).getTable()).getTable();
            // Resets the inversion the right-side loop may have set, because the right image is
            // always processed first.
            if (satFilter!=null) satFilter.flagInvertRG=-1;
            for (int i=0;i<widthI*heightI;i++)
            {
              // Same channel order and table rules as the right-image loop.
              if (leftStdBIOp!=null) iA[i]=(int)(0xFF000000 |
                                                 ((byteT[2][(iA[i]>>0)&0xFF]&0xFF)<<0) |
                                                 ((byteT[1][(iA[i]>>8)&0xFF]&0xFF)<<8) |
                                                 ((byteT[0][(iA[i]>>16)&0xFF]&0xFF)<<16)&0xFFFFFFFFl);
              if (satFilter!=null) iA[i]=satFilter.filterRGB(iA[i]);
              if (labFilter!=null) iA[i]=labFilter.filterRGB(iA[i]);
              if (sat6Filter!=null) iA[i]=sat6Filter.filterRGB(iA[i]);
              if (desatFilter!=null) iA[i]=desatFilter.filterRGB(iA[i]);
              if (deghostFilter!=null) iA[i]=deghostFilter.filterRGB(iA[i]);
            }
          }
          if (flagNoFilter<0 && matBIOp!=null) leftBI=matBIOp.filter(leftBI,null);
          if (flagEdgeDetect>0) leftBI.getGraphics().drawImage(createImage(new FilteredImageSource(leftBI.getSource(),new EdgeDetect(null))),0,0,null);
          if (flag64Color>0) leftBI.getGraphics().drawImage(new ColorReducer(64).getColorReducedImage(leftBI),0,0,null);
        }
        //Rebuild image from left original, offseting panorama
        //Re-fit left image
        if (leftFitBI==null || leftFitBI.getWidth(this)!=widthI || leftFitBI.getHeight(this)!=heightI)
        {
          leftFitBI=new BufferedImage(widthI,heightI,BufferedImage.TYPE_INT_RGB);
        }
        leftG=(Graphics2D)leftFitBI.getGraphics();
        leftG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,antiAliasingValue);
        leftG.setRenderingHint(RenderingHints.KEY_RENDERING,renderQuality);
        leftG.setColor(Color.black);leftG.fillRect(0,0,widthI,heightI);
        if (flagPano>0)
        {
          //Draw a copy of the left image shifted by one image width
          leftAT.setToIdentity();
          leftAT.rotate(leftR,widthI/2,heightI/2);
          // The panorama copy goes one image width to the side the main image moved away from,
          // filling the gap the translation leaves.
          if (leftDx>0)
            leftAT.translate(leftDx-widthI+(leftDx-(leftHx-1)/2)*widthI,(leftDy-(leftHy-1)/2)*heightI);
          else
            leftAT.translate(leftDx+widthI+(leftDx-(leftHx-1)/2)*widthI,(leftDy-(leftHy-1)/2)*heightI);
          leftAT.scale(leftHx,leftHy);
          leftG.drawImage(leftBI,leftAT,this);
          }
        //Position left image (translation, rotation, zoom) and paint objects
        leftAT.setToIdentity();
        leftAT.rotate(leftR,widthI/2,heightI/2);
        leftAT.translate((leftDx-(leftHx-1)/2)*widthI,(leftDy-(leftHy-1)/2)*heightI);
        leftAT.scale(leftHx,leftHy);
        leftG.drawImage(leftBI,leftAT,this);
        paintObjects(leftG,0);
        if (burnState<0)
        {
          //Filter burnT
          leftFitBI=burnBIOp.filter(leftFitBI,null);
        }
        //Compute crop Line depending on translations (left)
        Line2D.Double currLine;
        if (flagNoFilter<0 && trapFilter!=null)
        {
          currLine=new Line2D.Double((-trapFilter.trapXL/2+trapFilter.paralXL)*widthI/100,
                                     (-trapFilter.trapYL/2-trapFilter.paralYL)*heightI/100,
                                     widthI+(-trapFilter.trapXL/2-trapFilter.paralXL)*widthI/100,
                                     heightI+(-trapFilter.trapYL/2+trapFilter.paralYL)*heightI/100);
        }
        else currLine=new Line2D.Double(0f,0f,widthI,heightI);
        //Transform to previous line to current line, update crop rect
        Shape newShape = leftAT.createTransformedShape(currLine);
        Rectangle rectTL = newShape.getBounds();
        Line2D.Double newLine0 = new Line2D.Double(rectTL.x,rectTL.y,rectTL.x+rectTL.width,rectTL.y+rectTL.height);
        if (lrCrop.x1<newLine0.x1) lrCrop.x1=newLine0.x1;
        if (lrCrop.y1<newLine0.y1) lrCrop.y1=newLine0.y1;
        if (lrCrop.x2>newLine0.x2) lrCrop.x2=newLine0.x2;
        if (lrCrop.y2>newLine0.y2) lrCrop.y2=newLine0.y2;
        //Compute crop Line depending on translations (left)
        if (flagNoFilter<0 && trapFilter!=null)
        {
          currLine=new Line2D.Double((trapFilter.trapXL/2-trapFilter.paralXL)*widthI/100,
                                     heightI+(trapFilter.trapYL/2-trapFilter.paralYL)*heightI/100,
                                     widthI+(trapFilter.trapXL/2+trapFilter.paralXL)*widthI/100,
                                     (trapFilter.trapYL/2+trapFilter.paralYL)*heightI/100);
        }
        else currLine=new Line2D.Double(0f,heightI,widthI,0f);
        //Transform to current line
        Shape newShape2 = leftAT.createTransformedShape(currLine);
        Rectangle rectTR = newShape2.getBounds();
        Line2D.Double newLine2 = new Line2D.Double(rectTR.x,rectTR.y,rectTR.x+rectTR.width,rectTR.y+rectTR.height);
        if (lrCrop.x1<newLine2.x1) lrCrop.x1=newLine2.x1;
        if (lrCrop.y1<newLine2.y1) lrCrop.y1=newLine2.y1;
        if (lrCrop.x2>newLine2.x2) lrCrop.x2=newLine2.x2;
        if (lrCrop.y2>newLine2.y2) lrCrop.y2=newLine2.y2;
        }
      //Build final image fusion
      buildFusion();
      // A manual crop, when set, replaces the computed one.
      if (cropRectManu==null)
        cropRect=new Rectangle2D.Double(lrCrop.x1,lrCrop.y1,lrCrop.x2-lrCrop.x1,lrCrop.y2-lrCrop.y1);
      else
        cropRect=cropRectManu;
      // When cropRect is cropRectManu this changes the manual rectangle in place; in panorama mode
      // only the vertical crop is kept.
      if (flagPano>0)
      {
        cropRect.x=0;
        cropRect.width=widthI;
        }
      }
    catch (Throwable t)
    {
      JOptionPane.showMessageDialog(this,
                                    "Une erreur s'est produite : "+ t,
                                    "Erreur",
                                    JOptionPane.ERROR_MESSAGE
                                    );
      System.err.println("Error : "+t);
    }
    //Affichage noms contenus
    //Affichage info en dessous
    ab.frameMain.setTitle((leftFile!=null?leftFile.getName():(anaglyphFile!=null?anaglyphFile.getName():"(left?)"))
                          +"|"+ (rightFile!=null?rightFile.getName():(anaglyphFile!=null?anaglyphFile.getName():"(right?)")));
    if (cropRect!=null) AnaBuilder.anaBuilderMain.statusResL.setText("Crop=("+(int)cropRect.width+"x"+(int)cropRect.height+")"+(flagResize>0?"resized":"full size"));
    AnaBuilder.anaBuilderMain.statusFilterL.setText("Filter="+(flagNoFilter<0 && trapFilter!=null?"[Trap]":"")
                                                    +(flagNoFilter<0 && satFilter!=null?"[Sat]":"")
                                                    +(flagNoFilter<0 && labFilter!=null?"[Lab]":"")
                                                    +(flagNoFilter<0 && sat6Filter!=null?"[Sat6]":"")
                                                    +(flagNoFilter<0 && leftStdBIOp!=null?"[Coul]":"")
                                                    +(flagNoFilter<0 && desatFilter!=null?"[Desat]":"")
                                                    +(flagNoFilter<0 && deghostFilter!=null?"[Deghost]":"")
                                                    +(flagNoFilter<0 && matBIOp!=null?"[Mat]":"")
                                                    +(flagNoFilter<0 && ghostBusterFilter!=null?"[BG]":"")
                                                    +(flagNoFilter<0 && abaluxFilter!=null?"[ABL]":""));
    if (flagCropped>0 && cropRect!=null) paintPanel.setImage(getCropped());
    else if (finalBI!=null) paintPanel.setImage(finalBI);
    //Histogram if any
    if (abHisto!=null && cropRect!=null)
    {
      abHisto.buildProfiles();
      abHisto.repaint();
    }
    // Reached even after an error in the try block, so filters are not reapplied until a caller
    // sets the flag again.
    flagNeedZero=-1;
    return(0);
  }

  /**Converts a pixel RGB = 0..255 to L*a*b*
   *@param R [0..255]
   *@param G [0..255]
   *@param B [0..255]
   *@param LAB output L*, a*, b*
   */
  void RGBtoLAB(double R, double G, double B, double[] LAB)
  {
    // R, G and B are fed to the matrix directly, as 0..255 values, with no gamma step.
    double X =  0.412453 * R + 0.357580 * G + 0.180423 * B;
    double Y =  0.212671 * R + 0.715160 * G + 0.072169 * B;
    double Z =  0.019334 * R + 0.119193 * G + 0.950227 * B;
    //Reference white (RGB 255,255,255)
    double Xn=242.36628;
    double Yn=255;
    double Zn=277.63227;
    X=X/Xn;
    Y=Y/Yn;
    Z=Z/Zn;
    // Below 0.008856 the cube root is replaced by its linear segment 7.787*t+16/116. The +0.5
    // terms are rounding offsets for later truncation.
    double fx=0,fy=0,fz=0;
    //Y is Lum
    if (Y>.008856) {fy=Math.pow(Y,1./3.);LAB[0]=116*fy-16+0.5;} //L=116*Yy-16
    else {fy=7.787*Y+16./116.; LAB[0]=903.3*Y+.5; }
    if (X>.008856) fx=Math.pow(X,1./3.);
    else fx=7.787*X+16./116.;
    if (Z>.008856) fz=Math.pow(Z,1./3.);
    else fz=7.787*Z+16./116.;
    LAB[1]=500.0*(fx-fy)+0.5;
    LAB[2]=200.0*(fy-fz)+0.5;
  }

  /**Converts a pixel L*a*b* to RGB
   *@param L1 L*
   *@param A1 a*
   *@param B1 b*
   *@param RGB output RGB [0..255]
   */
  void LABtoRGB(double L1, double A1, double B1, double[] RGB)
  {
    //Convert L*a*b values to XYZ
    double temp=Math.pow(((L1+16)/116),3);
    // Inverse of the L* formula; dark values use the linear segment L/903.3.
    if (temp<.008856) temp=L1/903.3;
    double Y1=temp;
    if (temp>.008856) temp=Math.pow(temp,1./3.);
    else {temp=7.787*temp+16./116.;}
    double X1=A1/500+temp;
    // 0.206893 is the cube root of 0.008856, the same split point seen from the f side.
    if (X1>.206893) X1=Math.pow(X1,3);
    else X1=(X1-16./116.)/7.787;
    double Z1=temp-B1/200;
    if (Z1>.206893) Z1=Math.pow(Z1,3);
    else Z1=(Z1-16./116.)/7.787;
    //Reference white (RGB 255,255,255)
    double Xn=242.36628;
    double Yn=255;
    double Zn=277.63227;
    X1=X1*Xn;
    Y1=Y1*Yn;
    Z1=Z1*Zn;
    //Convert XYZ to RGB
    double R=3.240479*X1-1.53715*Y1-0.498535*Z1+0.5;
    double G=-0.969256*X1+1.875992*Y1+0.041556*Z1+0.5;
    double B=0.055648*X1-0.204043*Y1+1.057311*Z1+0.5;
    RGB[0]=(R<0?0:(R>255?255:R));
    RGB[1]=(G<0?0:(G>255?255:G));
    RGB[2]=(B<0?0:(B>255?255:B));
  }

  /**Fusion of left and right images into the final image (difference, ghost buster, abalux, transparency or anaglyph)
   */
  void buildFusion()
  {
    // With no fitted image, finalBI keeps whatever it held before.
    if (leftFitBI==null && rightFitBI==null) return;
    Graphics2D resG=(Graphics2D)finalBI.getGraphics();
    // alternSide > 0 shows only the left image, < 0 only the right, and 0 fuses both. Missing
    // images fall back to the other side.
    if (rightFitBI==null||alternSide>0)
    {
      resG.drawImage(leftFitBI,0,0,null);
      return;
    }
    else
    if (leftFitBI==null||alternSide<0)
    {
      resG.drawImage(rightFitBI,0,0,null);
      return;
    }
    //Fusion rightBI and leftBI
    int sizeFusion=finalBI.getWidth(this)*finalBI.getHeight(this);
    int andMaskLeft=0,andMaskRight=0;
    //Get array pixels for left image
    int []iL=((DataBufferInt) leftFitBI.getRaster().getDataBuffer()).getData();
    //Get array pixels for right image
    int []iR=((DataBufferInt) rightFitBI.getRaster().getDataBuffer()).getData();
    //Get array pixels for final image
    int []iFR=((DataBufferInt) finalBI.getRaster().getDataBuffer()).getData();
    if (flagDiff>0)
    {
      //If difference must be done
      andMaskLeft=0x00ffffff;
      andMaskRight=0x00ffffff;
    }
    else
    if (flagNoFilter<0 && ghostBusterFilter!=null)
    {
      for (int i=0;i<sizeFusion;i++)
      {
        int leftI=iL[i],rightI=iR[i];
        // Red comes from the left image; green and blue come from the right image.
        double r=(leftI>>16)&255,g=(rightI>>8)&255,b=rightI&255;
        //Compute shadowBand (1)
        double hsB=(r/255.<ghostBusterFilter.redGDarkBand/255.?ghostBusterFilter.redGDarkBand/255.-r/255.:0.);
        //Compute darkBand (1)
        double hlB=(r/255.<.5-.5*ghostBusterFilter.redGMidBand/255.?0.:(r/255.>.5+.5*ghostBusterFilter.redGMidBand/255.?0:(r/255.<.5?r/255.-.5+.5*ghostBusterFilter.redGMidBand/255.:.5-r/255.-.5*ghostBusterFilter.redGMidBand/255.)));
        //Compute hightlightBand (1)
        double swB=(r/255>1.-ghostBusterFilter.redGLightBand/255.?r/255.-(1.-ghostBusterFilter.redGLightBand/255.):0.);
        //Compute R=red-G add (g between 0 and 127), r from 0 to 255 (1)
        double rOut=r+(ghostBusterFilter.redG+ghostBusterFilter.redGDark*hsB+ghostBusterFilter.redGMid*hlB+ghostBusterFilter.redGLight*swB)*(127-g)/127.;
        // Rescales the range -redG..255+redG onto 0..255. With redG=20: -20 becomes 0, 275 becomes
        // 255 and 127.5 stays 127.5.
        if (!ghostBusterFilter.keepRC) rOut=255*(ghostBusterFilter.redG+rOut)/(255.+2.*ghostBusterFilter.redG);
        //Compute shadowBand (2)
        double hsC=(g/255.<ghostBusterFilter.cyanGDarkBand/255.?ghostBusterFilter.cyanGDarkBand/255.-g/255.:0.);
        //Compute darkBand (2)
        double hlC=(g/255.<.5-.5*ghostBusterFilter.cyanGMidBand/255.?0.:(g/255.>.5+.5*ghostBusterFilter.cyanGMidBand/255.?0:(g/255.<.5?g/255.-.5+.5*ghostBusterFilter.cyanGMidBand/255.:.5-g/255.-.5*ghostBusterFilter.cyanGMidBand/255.)));
        //Compute hightlightBand (2)
        double swC=(g/255>1.-ghostBusterFilter.cyanGLightBand/255.?g/255.-(1.-ghostBusterFilter.cyanGLightBand/255.):0.);
        //Compute L=cyan-G add (r from 0 to 127), g from 0 to 255 (2)
        g=g+(ghostBusterFilter.cyanG+ghostBusterFilter.cyanGDark*hsC+ghostBusterFilter.cyanGMid*hlC+ghostBusterFilter.cyanGLight*swC)*(127-r)/127.;
        if (!ghostBusterFilter.keepCC) g=255*(ghostBusterFilter.cyanG+g)/(255.+2.*ghostBusterFilter.cyanG);
        //Build RGB
        iFR[i]=0xFF000000|((rOut<=0?0:(rOut>=255?255:(int)(rOut)))<<16)+((g<=0?0:(g>=255?255:(int)(g)))<<8)+(int)(b);
      }
      return;
    }
    else
    if (flagNoFilter<0 && abaluxFilter!=null)
    {
      //Apply Abalux filter
      for (int i=0;i<sizeFusion;i++)
      {
        int leftI=iL[i],rightI=iR[i];
        double r=(leftI>>16)&255,g=(rightI>>8)&255,b=rightI&255;
        //Convert pixel RGB to L*a*b values
        //RGB to XYZ
        double X =  0.412453 * r + 0.357580 * g + 0.180423 * b;
        double Y =  0.212671 * r + 0.715160 * g + 0.072169 * b;
        double Z =  0.019334 * r + 0.119193 * g + 0.950227 * b;
        double Xn=242.36628;
        double Yn=255;
        double Zn=277.63227;
        X=X/Xn;
        Y=Y/Yn;
        Z=Z/Zn;
        //X,Y,Z ready to L*,a*,b*
        double L,A,B,fx=0,fy=0,fz=0;
        // The table covers arguments below 2. The normalized X, Y and Z of any pixel are at most
        // 1, because Xn, Yn and Zn are the values for white. Truncation to 0.001 steps is the
        // lookup's precision.
        if (Y>.008856) {fy=POW1_3[(int)(Y*1000)]; L=116*fy-16+.5;}
        else
        {
          fy=7.787*Y+16./116.;
          L=903.3*Y+.5;
        }
        if (X>.008856) fx=POW1_3[(int)(X*1000)];
        else fx=7.787*X+16./116.;
        if (Z>.008856) fz=POW1_3[(int)(Z*1000)];
        else fz=7.787*Z+16./116.;
        //L*=116*Ff(Y/Yn)-16;
        A=500.*(fx-fy)+.5;
        B=200.*(fy-fz)+.5;
        //Apply ABALUX dark/light shift on L*
        L=(float)(100.*(L+abaluxFilter.dark)/(100.+(abaluxFilter.dark+abaluxFilter.light)));
        double fl=(L+16)/116.;
        fy=fl*fl*fl;
        if (fy<.008856) fy=L/903.3;
        Y=fy;
        if (fy>.008856) fy=POW1_3[(int)(fy*1000)];
        else fy=7.787*fy+16./116.;
        //A
        fx=A/500+fy;
        if (fx>.206893) fx=fx*fx*fx;
        else fx=(fx-16./116.)/7.787;
        //B
        fz=fy-B/200;
        if (fz>.206893) fz=fz*fz*fz;
        else fz=(fz-16./116.)/7.787;
        //Back to XYZ
        X=fx*Xn;
        Y=Y*Yn;
        Z=fz*Zn;
        double Rout=3.240479*X-1.53715*Y-0.498535*Z+0.5;
        double Gout=-0.969256*X+1.875992*Y+0.041556*Z+0.5;
        double Bout=0.055648*X-0.204043*Y+1.057311*Z+0.5;
        if (Rout<0) Rout=0;if (Rout>255) Rout=255;
        if (Gout<0) Gout=0;if (Gout>255) Gout=255;
        if (Bout<0) Bout=0;if (Bout>255) Bout=255;
        Rout/=255.;
        Gout/=255.;
        Bout/=255.;
        //Contrast stretch
        Rout=255*((Rout)-abaluxFilter.darkCont/100.)/(1-(abaluxFilter.darkCont+abaluxFilter.lightCont)/100.);
        Gout=255*((Gout)-abaluxFilter.darkCont/100.)/(1-(abaluxFilter.darkCont+abaluxFilter.lightCont)/100.);
        Bout=255*((Bout)-abaluxFilter.darkCont/100.)/(1-(abaluxFilter.darkCont+abaluxFilter.lightCont)/100.);
        //Build RGB
        iFR[i]=0xFF000000+((Rout<=0?0:(Rout>=255?255:(int)(Rout)))<<16)+((Gout<=0?0:(Gout>=255?255:(int)(Gout)))<<8)+(Bout<=0?0:(Bout>=255?255:(int)(Bout)));
      }
      return;
    }
    else
    if (flagTransp>0)
    {
      for (int i=0;i<sizeFusion;i++)
      {
        int leftI=iL[i],rightI=iR[i];
        // Per-channel average with integer division: 200 and 101 give 150.
        iFR[i]=0xFF000000|(((((leftI>>16)&255)+((rightI>>16)&255))/2)<<16)+
          (((((leftI>>8)&255)+((rightI>>8)&255))/2)<<8)+
          (((leftI&255)+(rightI&255))/2);
      }
      return;
    }
    else
    if (anaglyphKind==5)
    {
      for (int i=0;i<sizeFusion;i++)
      {
        int leftI=iL[i],rightI=iR[i];
        int leftrR=(leftI>>16)&255,leftrG=(leftI>>8)&255,leftrB=leftI&255, rightrR=(rightI>>16)&255,rightrG=(rightI>>8)&255,rightrB=rightI&255;
        // Each output channel is a weighted sum of all six input channels, truncated. Negative
        // weights can push it below 0, which the clamp below catches.
        double rR=(int)((leftrR*0.4561+leftrG*0.500484+leftrB*0.176381+rightrR*-0.0434706+rightrG*-0.0879388+rightrB*-0.00155529));
        double rG=(int)((leftrR*-0.0400822+leftrG*-0.0378246+leftrB*-0.0157589+rightrR*0.378476+rightrG*0.73364+rightrB*-0.0184503));
        double rB=(int)((leftrR*-0.0152161+leftrG*-0.0205971+leftrB*-0.00546856+rightrR*-0.0721527+rightrG*-0.112961+rightrB*1.2264));
        iFR[i]=0xFF000000|((rR<=0?0:(rR>=255?255:(int)(rR)))<<16)+((rG<=0?0:(rG>=255?255:(int)(rG)))<<8)+(rB<=0?0:(rB>=255?255:(int)(rB)));
      }
      return;
    }
    else//anaglyphKind
    {
      switch (anaglyphKind)
      {
        case 1: andMaskLeft=0x00FF0000; andMaskRight=0x000000FF; break; //Red/Blue
        // The default case sits among the others but still breaks, so kind 0 and any value outside
        // 1..4 give Red/Cyan. Kind 5 never reaches this switch.
        default: andMaskLeft=0x00FF0000; andMaskRight=0x0000FFFF; break; //Red/Cyan
        case 2: andMaskLeft=0x00FF0000; andMaskRight=0x0000FF00; //Red/Green
                break;
        case 3: andMaskLeft=0x00FF00FF; andMaskRight=0x0000FF00; break;//Magenta/Green
        case 4: andMaskLeft=0x00FFFF00; andMaskRight=0x000000FF; break;//Yellow/Blue
      }
    }
    //Swap anaglyph colors if requested
    if (switchAGColors)
    {
      // Swaps which eye feeds which colour; with flagDiff both masks are equal, so this has no
      // effect.
      int tmpA=andMaskLeft;
      andMaskLeft=andMaskRight;
      andMaskRight=tmpA;
    }
    //Build anaglyph thru masks
    for (int i=0;i<sizeFusion;i++)
    {
      int leftI=iL[i],rightI=iR[i];
      // Operator precedence makes this (0xFF000000 + left part) XOR right part. For anaglyph masks
      // the two parts share no bits, so XOR acts as OR. With flagDiff both masks are 0x00ffffff,
      // so equal channels cancel and identical pixels come out black.
      iFR[i]=0xFF000000+(leftI&andMaskLeft)^(rightI&andMaskRight);
    }
  }

  /**Return a cropped image of left or right image
   *@param left if true left is returned
   */
  BufferedImage getCropped(boolean left)
  {
    // A crop of zero width or height makes the BufferedImage constructor throw. Negative offsets
    // move cropRect's corner to 0,0.
    BufferedImage tmp=new BufferedImage((int)cropRect.width,(int)cropRect.height,BufferedImage.TYPE_INT_RGB);
    if (left)
      tmp.getGraphics().drawImage(leftFitBI,-(int)cropRect.x,-(int)cropRect.y,this);
    else
      tmp.getGraphics().drawImage(rightFitBI,-(int)cropRect.x,-(int)cropRect.y,this);
    return(tmp);
  }

  /**Return a cropped image of final image
   *@return final image cropped to cropRect
   */
  BufferedImage getCropped()
  {
    // Same size rule as the single-side version.
    BufferedImage tmp=new BufferedImage((int)cropRect.width,(int)cropRect.height,BufferedImage.TYPE_INT_RGB);
    tmp.getGraphics().drawImage(finalBI,-(int)(cropRect.x),-(int)(cropRect.y),this);
    return(tmp);
  }

  /**Paint objects
   *@param g graphics to put the objects on
   *@param leftRight 0 if left to paint else 1 if right to paint
   */
  void paintObjects(Graphics2D g, int leftRight)
  {
    for (int i=0;i<abObjects.size();i++)
    {
      ABObject o=(ABObject)abObjects.elementAt(i);
      if (leftRight==0) {
        // Object positions are not scaled; only bitmap sizes follow factResize. Left is centred at
        // X+Z and right at X-Z. With X=100, Z=5, a 40-pixel bitmap and factResize 0.5: 20 pixels
        // wide, left-image x = 105-10 = 95.
        g.drawImage(o.leftBI,(int)(o.X+o.Z-o.leftBI.getWidth(null)*factResize/2),(int)(o.Y-o.leftBI.getHeight(null)*factResize/2),
                    (int)(o.leftBI.getWidth(null)*factResize),(int)(o.leftBI.getHeight(null)*factResize),this);
      }
      if (leftRight==1) {
        g.drawImage(o.rightBI,(int)(o.X-o.Z-o.rightBI.getWidth(null)*factResize/2),(int)(o.Y-o.rightBI.getHeight(null)*factResize/2),
                    (int)(o.rightBI.getWidth(null)*factResize),(int)(o.rightBI.getHeight(null)*factResize),this);
      }
    }
    if (brush!=null)
    {
      if (leftRight==0) {
        g.drawImage(brush.leftBI,(int)(brush.X+brush.Z-brush.leftBI.getWidth(null)*factResize/2),(int)(brush.Y-brush.leftBI.getHeight(null)*factResize/2),
                    (int)(brush.leftBI.getWidth(null)*factResize),(int)(brush.leftBI.getHeight(null)*factResize),this);
      }
      if (leftRight==1) {
        g.drawImage(brush.rightBI,(int)(brush.X-brush.Z-brush.rightBI.getWidth(null)*factResize/2),(int)(brush.Y-brush.rightBI.getHeight(null)*factResize/2),
                    (int)(brush.rightBI.getWidth(null)*factResize),(int)(brush.rightBI.getHeight(null)*factResize),this);
      }
    }
  }

  //Histo
  ABHisto abHisto;
}
