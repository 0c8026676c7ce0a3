/*
 * Computes a per-row stereo correspondence between the left and right fitted images held by the
 * view and turns it into grey disparity maps. init copies both images and derives 3x3 blurred and
 * edge-detected versions. The Go button runs perform, which for each row calls performLineMin to
 * fill a square cost and link matrix by dynamic programming; evalPath then walks that matrix back
 * and paints disparity greys into leftBI and rightBI in place. Go2 smooths those maps with a 5x5
 * box and reruns the rows with performLineMin2, which also pulls matches toward the disparity the
 * maps already hold, and Export hands both maps back to the view. The line passes and evalPath
 * share the pixel-array fields, so evalPath must follow the pass for the same row.
 */
import com.sun.jimi.core.filters.EdgeDetect;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.FilteredImageSource;
import java.awt.image.Kernel;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The frame is its own listener for Go, Go2 and Export, and each run happens inside the button
 * event, so the window only refreshes mid-run when Trace is ticked, because paintAll draws
 * straight through the panels' Graphics.
 */
public class ABDepther extends JFrame implements ActionListener
     {
     AnaBuilderMain abM;
     ABView abView;
     /**
      * Working images: copies of the fitted pair, which later become the disparity maps, their
      * blurred and edge-detected versions, and the two square matrices holding each cell's path
      * cost and chosen step.
      */
     BufferedImage leftBI,rightBI,leftBlurBI,rightBlurBI,leftEdgesBI,rightEdgesBI,costBI,linkBI;
     /**
      * Backing int arrays of the images above, fetched again at the start of every line pass and
      * then read by evalPath; pixels are packed as 0xAARRGGBB and indexed x+row*width, while
      * matrix cells are indexed i+(width+1)*j with i a left pixel and j a right pixel.
      */
     int[] left,right,leftBlur,rightBlur,leftEdges,rightEdges,costs,links;
     JButton goB,go2B,exportStereoB;
     JTextField goalTF;
     JPanel mainP,leftP,rightP,costP;
     /**
      * Row being processed; it doubles as the loop variable of perform and perform2 and is reset
      * by init.
      */
     int currentLine;
     JTextField defaultCostTF;
     /**
      * When ticked, the three views are redrawn after every row, which shows progress at the price
      * of speed.
      */
     JCheckBox traceViewCB;
     ABDepther(AnaBuilderMain abM)
          {
          super();
          this.abM=abM;
          abView=this.abM.abView;

          
          // The handlers are empty, so closing or iconifying falls back to the frame's default
          // behaviour.
          addWindowListener
               (
               new WindowAdapter()
                    {
                    public void windowClosing(WindowEvent we)
                         {
                         }
                    public void windowDeiconified(WindowEvent we)
                         {
                         }
                    public void windowIconified(WindowEvent we)
                         {
                         }                    
                    }          
               );

          JPanel optionsP;
          this.getContentPane().setLayout(new BorderLayout());
          this.getContentPane().add(optionsP=new JPanel(),BorderLayout.NORTH);
          optionsP.setLayout(new GridLayout(1,0));
          optionsP.add(new JLabel("Stability : "));
          // Parsed as an int at the start of every line pass; it is the base price of leaving a
          // pixel unmatched, so a larger value favours diagonal matches, and text that is not an
          // integer makes the pass throw NumberFormatException.
          optionsP.add(defaultCostTF=new JTextField("10"));

          // Not added to any panel, so the goal stays at 100.0 and every row is processed.
          goalTF=new JTextField("100.0");

          optionsP.add(traceViewCB=new JCheckBox("Trace",false));
          
          optionsP.add(goB=new JButton("Go"));
          goB.addActionListener(this);
          optionsP.add(go2B=new JButton("Go2"));
          go2B.addActionListener(this);
          optionsP.add(exportStereoB=new JButton("Export"));
          exportStereoB.addActionListener(this);

          
          this.getContentPane().add(mainP=new JPanel(),BorderLayout.CENTER);
          mainP.setLayout(new GridLayout(1,0));
          mainP.add(leftP=new JPanel());
          mainP.add(rightP=new JPanel());
          mainP.add(costP=new JPanel());
          this.pack();
          // Replaces the packed size with 80% of the screen size held by abM.ab.screenSize; the
          // frame is then centred and nudged 20 pixels right and down.
          this.setSize((int)(abM.ab.screenSize.width*0.8),(int)(abM.ab.screenSize.height*0.8));
          this.setLocationRelativeTo(null);
          this.setLocation(this.getX()+20,this.getY()+20);
          
          // init needs abView.leftFitBI and rightFitBI to exist already; the blur ops it uses are
          // field initialisers, which Java runs before the rest of this constructor body, so they
          // are ready here.
          this.init();
          }
         
     void init()
          {
          // Drawing into a new TYPE_INT_ARGB image copies the pixels into a raster backed by a
          // DataBufferInt, which the line passes cast to, and keeps later writes away from the
          // view's image.
          leftBI=new BufferedImage(abM.abView.leftFitBI.getWidth(null),abM.abView.leftFitBI.getHeight(null),BufferedImage.TYPE_INT_ARGB);
          leftBI.getGraphics().drawImage(abM.abView.leftFitBI,0,0,null);
          leftBlurBI=new BufferedImage(abM.abView.leftFitBI.getWidth(null),abM.abView.leftFitBI.getHeight(null),BufferedImage.TYPE_INT_ARGB);
          ((Graphics2D)leftBlurBI.getGraphics()).drawImage(abM.abView.leftFitBI,blur3BIOp,0,0);
          leftEdgesBI=new BufferedImage(abM.abView.leftFitBI.getWidth(null),abM.abView.leftFitBI.getHeight(null),BufferedImage.TYPE_INT_ARGB);
          // Jimi's EdgeDetect filter is applied through an ImageProducer chain and the result
          // drawn into an ARGB image, giving per-channel edge strengths that the passes use as
          // costs.
          leftEdgesBI.getGraphics().drawImage(createImage(new FilteredImageSource(abM.abView.leftFitBI.getSource(),new EdgeDetect(null))),0,0,null);
          // The right-hand images are built the same way; the passes index them with the left
          // width, so both fitted images are expected to share one size.
          rightBI=new BufferedImage(abM.abView.rightFitBI.getWidth(null),abM.abView.rightFitBI.getHeight(null),BufferedImage.TYPE_INT_ARGB);
          rightBI.getGraphics().drawImage(abM.abView.rightFitBI,0,0,null);
          rightBlurBI=new BufferedImage(abM.abView.rightFitBI.getWidth(null),abM.abView.rightFitBI.getHeight(null),BufferedImage.TYPE_INT_ARGB);
          ((Graphics2D)rightBlurBI.getGraphics()).drawImage(abM.abView.rightFitBI,blur3BIOp,0,0);
          rightEdgesBI=new BufferedImage(abM.abView.rightFitBI.getWidth(null),abM.abView.rightFitBI.getHeight(null),BufferedImage.TYPE_INT_ARGB);
          rightEdgesBI.getGraphics().drawImage(createImage(new FilteredImageSource(abM.abView.rightFitBI.getSource(),new EdgeDetect(null))),0,0,null);
          // Both matrices are square with side width+1, taken from the left width on both axes; a
          // 640-pixel row gives 641x641 ints, reused for every row, and TYPE_INT_RGB shows only
          // the low 24 bits of each cost when painted.
          costBI=new BufferedImage(leftBI.getWidth(null)+1,leftBI.getWidth(null)+1,BufferedImage.TYPE_INT_RGB);
          linkBI=new BufferedImage(leftBI.getWidth(null)+1,leftBI.getWidth(null)+1,BufferedImage.TYPE_INT_RGB);
          currentLine=0;
          }

     public void actionPerformed(ActionEvent ae)
          {
          if (ae.getSource().equals(goB))
               {
               // init re-reads the view's fitted images, so each Go starts afresh and discards
               // maps from earlier runs.
               this.init();
               this.perform();
               }
          else if (ae.getSource().equals(go2B))
               {
               // Go2 skips init: it smooths the current leftBI and rightBI, normally the maps left
               // by Go, while the blurred and edge images from the last init stay unchanged;
               // filter with a null destination returns a new image, so the fields now point at
               // fresh images.
               leftBI=blur5BIOp.filter(leftBI,null);
               rightBI=blur5BIOp.filter(rightBI,null);
               this.perform2();
               }            
          else if (ae.getSource().equals(exportStereoB))
               {
               // Export sets the current maps as the view's left and right images, rebuilds the
               // view's final image, redraws the view at once and returns focus to the main
               // window.
               abM.abView.zeroImageTmp();
               abM.abView.leftImage=leftBI;
               abM.abView.rightImage=rightBI;
               abM.abView.buildFinalBI();
               abM.abView.update(abView.getGraphics());
               abM.requestFocus();
               }
          }
     public void paint(Graphics g)
          {
          super.paint(g);
          paintAll();
          }
     /**
      * Each image is stretched to fill its panel, so the square cost matrix takes the panel's
      * aspect; each Graphics from getGraphics is disposed right after its one draw.
      */
     void paintAll()
          {
          Graphics g;
          (g=leftP.getGraphics()).drawImage(leftBI,0,0,leftP.getWidth(),leftP.getHeight(),this); g.dispose();
          (g=rightP.getGraphics()).drawImage(rightBI,0,0,rightP.getWidth(),rightP.getHeight(),this); g.dispose();
          (g=costP.getGraphics()).drawImage(costBI,0,0,costP.getWidth(),costP.getHeight(),this); g.dispose();
          }
     void perform()
          {
          double step=0,percent=0;
          double goal=Double.parseDouble(goalTF.getText());
          // The loop ends at the last row or once progress reaches the goal; percent is computed
          // from the row just done, so with 200 rows the last one reports 99.5% and a goal of
          // 100.0 never stops the loop early.
          for(currentLine=0;currentLine<leftBI.getHeight(null)&&percent<goal;currentLine++)
               {
               performLineMin(currentLine);
               percent=(double)currentLine/leftBI.getHeight(null)*100;
               this.setTitle("Perform "+percent+"%");
               if (traceViewCB.isSelected()) this.paintAll();
               }
          this.repaint();
          }
     /**
      * Same loop as perform, but performLineMin2 relies on leftBI and rightBI already holding
      * disparity greys.
      */
     void perform2()
          {
          double step=0,percent=0;
          double goal=Double.parseDouble(goalTF.getText());
          for(currentLine=0;currentLine<leftBI.getHeight(null)&&percent<goal;currentLine++)
               {
               performLineMin2(currentLine);
               percent=(double)currentLine/leftBI.getHeight(null)*100;
               this.setTitle("Perform "+percent+"%");
               if (traceViewCB.isSelected()) this.paintAll();
               }
          this.repaint();
          }
     
     // links: 0 = step along the right line, 1 = diagonal match, 2 = step along the left line
     void performLineMax(int currentLine)
          {
          // Maximising variant: each cell keeps the highest score, not the lowest cost.
          costs=((DataBufferInt)costBI.getRaster().getDataBuffer()).getData();
          left=((DataBufferInt)leftBI.getRaster().getDataBuffer()).getData();
          right=((DataBufferInt)rightBI.getRaster().getDataBuffer()).getData();
          links=((DataBufferInt)linkBI.getRaster().getDataBuffer()).getData();
          int wLine=leftBI.getWidth();
          int wLineCost=wLine+1;
          int hLine=leftBI.getHeight();
          int i=0,j=0,vertCostPun=0,horzCostPun=0,diagCostPun=0;
          int defaultCost=Integer.parseInt(defaultCostTF.getText());

          // Cells are filled with i outer and j inner, so (i,j-1), (i-1,j) and (i-1,j-1) are
          // always final before (i,j) is scored.
          for(i=0;i<wLineCost;i++)
               for(j=0;j<wLineCost;j++)
                    {
                    // The origin scores zero and is marked diagonal, so a diagonal first step
                    // earns the continuity bonus.
                    if (j==0&&i==0) {costs[i+wLineCost*j]=0; links[i+wLineCost*j]=1;continue;}
                    // An unmatched right pixel scores 765 minus the Stability value, plus 1 when
                    // the previous step was also vertical, so runs are slightly preferred;
                    // -1000000 on the border rules the move out.
                    if (j>0)
                         vertCostPun=costs[i+wLineCost*(j-1)]+765-defaultCost+((links[i+wLineCost*(j-1)]==0)?1:0);
                    else
                         vertCostPun=-1000000;
                    if (i>0)
                         horzCostPun=costs[i-1+wLineCost*j]+765-defaultCost+((links[i-1+wLineCost*j]==2)?1:0);
                    else
                         horzCostPun=-1000000;
                    // A match scores 1530 minus twice the HSV distance: identical colours add
                    // 1530, pure red against pure green adds 1530-408=1122.
                    if (i>0&&j>0)
                         diagCostPun=costs[i-1+wLineCost*(j-1)]+1530-2*this.distRBGtoHSV(left[i-1+currentLine*wLine],right[j-1+currentLine*wLine])+((links[i-1+wLineCost*(j-1)]==1)?1:0);
                    else
                         diagCostPun=-1000000;
                    
                    // Ties go to the match, then to the horizontal step, because the vertical one
                    // must be strictly greater.
                    if (diagCostPun>=vertCostPun&&diagCostPun>=horzCostPun)
                         {
                         costs[i+wLineCost*j]=diagCostPun;
                         links[i+wLineCost*j]=1;
                         }
                    else if (vertCostPun>horzCostPun)
                         {
                         costs[i+wLineCost*j]=vertCostPun;
                         links[i+wLineCost*j]=0;
                         }
                    else
                         {
                         costs[i+wLineCost*j]=horzCostPun;
                         links[i+wLineCost*j]=2;
                         }                    
                    }
          evalPath(currentLine);
          }

     void performLineMin(int currentLine)
          {
          // All eight arrays are fetched again for each row, so evalPath, which reads the left,
          // right, cost and link fields, works on the same buffers this pass used.
          left=((DataBufferInt)leftBI.getRaster().getDataBuffer()).getData();
          right=((DataBufferInt)rightBI.getRaster().getDataBuffer()).getData();
          leftBlur=((DataBufferInt)leftBlurBI.getRaster().getDataBuffer()).getData();
          rightBlur=((DataBufferInt)rightBlurBI.getRaster().getDataBuffer()).getData();
          leftEdges=((DataBufferInt)leftEdgesBI.getRaster().getDataBuffer()).getData();
          rightEdges=((DataBufferInt)rightEdgesBI.getRaster().getDataBuffer()).getData();
          costs=((DataBufferInt)costBI.getRaster().getDataBuffer()).getData();
          links=((DataBufferInt)linkBI.getRaster().getDataBuffer()).getData();
          int wLine=leftBI.getWidth();
          int wLineCost=wLine+1;
          int hLine=leftBI.getHeight();
          int i=0,j=0,vertCostPun=0,horzCostPun=0,diagCostPun=0;
          int defaultCost=Integer.parseInt(defaultCostTF.getText());


          // Same fill order as the maximising pass; here each cell keeps the lowest cost.
          for(i=0;i<wLineCost;i++)
               for(j=0;j<wLineCost;j++)
                    {
                    if (j==0&&i==0) {costs[i+wLineCost*j]=0; links[i+wLineCost*j]=1;continue;}
                    // Skipping right pixel j-1 costs Stability plus the sum of its three edge
                    // channels, so leaving an edge unmatched is dearer: with Stability 10 and an
                    // edge pixel 0x202020 the step adds 10+32+32+32=106.
                    if (j>0)
                         vertCostPun=costs[i+wLineCost*(j-1)]+defaultCost+Math.abs((rightEdges[j-1+currentLine*wLine])&255)+Math.abs((rightEdges[j-1+currentLine*wLine]>>8)&255)+Math.abs((rightEdges[j-1+currentLine*wLine]>>16)&255);
                    else
                         vertCostPun=16777215;
                    // The left pixel i-1 is priced the same way from leftEdges; 16777215 on the
                    // borders acts as an unreachable cost, so cells with i=0 can only be reached
                    // vertically and cells with j=0 horizontally.
                    if (i>0)
                         horzCostPun=costs[i-1+wLineCost*j]+defaultCost+Math.abs((leftEdges[i-1+currentLine*wLine])&255)+Math.abs((leftEdges[i-1+currentLine*wLine]>>8)&255)+Math.abs((leftEdges[i-1+currentLine*wLine]>>16)&255);
                    else
                         horzCostPun=16777215;
                    // A match adds the HSV distance of the blurred pixels plus the summed
                    // per-channel absolute differences of the blurred pixels and of the edge
                    // pixels; blurred 0x102030 against 0x102838 adds 0+8+8=16 for the RGB part.
                    if (i>0&&j>0)
                         {
                         diagCostPun=costs[i-1+wLineCost*(j-1)]
                              +distRBGtoHSV(leftBlur[i-1+currentLine*wLine],rightBlur[j-1+currentLine*wLine])
                              +Math.abs((leftBlur[i-1+currentLine*wLine]&255)-(rightBlur[j-1+currentLine*wLine]&255))+Math.abs((leftBlur[i-1+currentLine*wLine]>>8&255)-(rightBlur[j-1+currentLine*wLine]>>8&255))+Math.abs((leftBlur[i-1+currentLine*wLine]>>16&255)-(rightBlur[j-1+currentLine*wLine]>>16&255))
                              +Math.abs((leftEdges[i-1+currentLine*wLine]&255)-(rightEdges[j-1+currentLine*wLine]&255))+Math.abs((leftEdges[i-1+currentLine*wLine]>>8&255)-(rightEdges[j-1+currentLine*wLine]>>8&255))+Math.abs((leftEdges[i-1+currentLine*wLine]>>16&255)-(rightEdges[j-1+currentLine*wLine]>>16&255));
                         }
                    else
                         diagCostPun=16777215;
                    
                    // Ties favour the match, then the horizontal step, since the vertical one must
                    // be strictly cheaper.
                    if (diagCostPun<=vertCostPun&&diagCostPun<=horzCostPun)
                         {
                         costs[i+wLineCost*j]=diagCostPun;//min in the diag
                         links[i+wLineCost*j]=1;
                         }
                    else if (vertCostPun<horzCostPun)
                         {
                         costs[i+wLineCost*j]=vertCostPun;
                         links[i+wLineCost*j]=0;
                         }
                    else
                         {
                         costs[i+wLineCost*j]=horzCostPun;
                         links[i+wLineCost*j]=2;
                         }                    
                    }
          // evalPath must run before the next row's pass, which overwrites costs and links.
          evalPath(currentLine);
          }

     void performLineMin2(int currentLine)
          {
          left=((DataBufferInt)leftBI.getRaster().getDataBuffer()).getData();
          right=((DataBufferInt)rightBI.getRaster().getDataBuffer()).getData();
          leftBlur=((DataBufferInt)leftBlurBI.getRaster().getDataBuffer()).getData();
          rightBlur=((DataBufferInt)rightBlurBI.getRaster().getDataBuffer()).getData();
          leftEdges=((DataBufferInt)leftEdgesBI.getRaster().getDataBuffer()).getData();
          rightEdges=((DataBufferInt)rightEdgesBI.getRaster().getDataBuffer()).getData();
          costs=((DataBufferInt)costBI.getRaster().getDataBuffer()).getData();
          links=((DataBufferInt)linkBI.getRaster().getDataBuffer()).getData();
          int wLine=leftBI.getWidth();
          int wLineCost=wLine+1;
          int hLine=leftBI.getHeight();
          int i=0,j=0,vertCostPun=0,horzCostPun=0,diagCostPun=0;
          int defaultCost=Integer.parseInt(defaultCostTF.getText());


          for(i=0;i<wLineCost;i++)
               for(j=0;j<wLineCost;j++)
                    {
                    if (j==0&&i==0) {costs[i+wLineCost*j]=0; links[i+wLineCost*j]=1;continue;}
                    // Skip costs match performLineMin.
                    if (j>0)
                         vertCostPun=costs[i+wLineCost*(j-1)]+defaultCost+Math.abs((rightEdges[j-1+currentLine*wLine])&255)+Math.abs((rightEdges[j-1+currentLine*wLine]>>8)&255)+Math.abs((rightEdges[j-1+currentLine*wLine]>>16)&255);
                    else
                         vertCostPun=16777215;
                    if (i>0)
                         horzCostPun=costs[i-1+wLineCost*j]+defaultCost+Math.abs((leftEdges[i-1+currentLine*wLine])&255)+Math.abs((leftEdges[i-1+currentLine*wLine]>>8)&255)+Math.abs((leftEdges[i-1+currentLine*wLine]>>16)&255);
                    else
                         horzCostPun=16777215;
                    if (i>0&&j>0)
                         {
                         // Besides the terms of performLineMin, a match at (i,j) is pulled toward
                         // the disparity already painted: the blue channel of each side is
                         // compared with i-j+127, the grey evalPath writes for that disparity, so
                         // at i=12, j=10 a pixel holding 129 adds 0 and one holding 120 adds 9.
                         diagCostPun=costs[i-1+wLineCost*(j-1)]
                              +Math.abs((left[i-1+currentLine*wLine]&255)-(i-j+127))
                              +Math.abs((right[j-1+currentLine*wLine]&255)-(i-j+127))
                              +distRBGtoHSV(leftBlur[i-1+currentLine*wLine],rightBlur[j-1+currentLine*wLine])
                              +Math.abs((leftBlur[i-1+currentLine*wLine]&255)-(rightBlur[j-1+currentLine*wLine]&255))+Math.abs((leftBlur[i-1+currentLine*wLine]>>8&255)-(rightBlur[j-1+currentLine*wLine]>>8&255))+Math.abs((leftBlur[i-1+currentLine*wLine]>>16&255)-(rightBlur[j-1+currentLine*wLine]>>16&255))
                              +Math.abs((leftEdges[i-1+currentLine*wLine]&255)-(rightEdges[j-1+currentLine*wLine]&255))+Math.abs((leftEdges[i-1+currentLine*wLine]>>8&255)-(rightEdges[j-1+currentLine*wLine]>>8&255))+Math.abs((leftEdges[i-1+currentLine*wLine]>>16&255)-(rightEdges[j-1+currentLine*wLine]>>16&255));
                         }
                    else
                         diagCostPun=16777215;
                    
                    if (diagCostPun<=vertCostPun&&diagCostPun<=horzCostPun)
                         {
                         costs[i+wLineCost*j]=diagCostPun;//min in the diag
                         links[i+wLineCost*j]=1;
                         }
                    else if (vertCostPun<horzCostPun)
                         {
                         costs[i+wLineCost*j]=vertCostPun;
                         links[i+wLineCost*j]=0;
                         }
                    else
                         {
                         costs[i+wLineCost*j]=horzCostPun;
                         links[i+wLineCost*j]=2;
                         }                    
                    }
          evalPath(currentLine);
          }

     void performLineMinTh(int currentLine)
          {
          costs=((DataBufferInt)costBI.getRaster().getDataBuffer()).getData();
          left=((DataBufferInt)leftBI.getRaster().getDataBuffer()).getData();
          right=((DataBufferInt)rightBI.getRaster().getDataBuffer()).getData();
          links=((DataBufferInt)linkBI.getRaster().getDataBuffer()).getData();
          int wLine=leftBI.getWidth();
          int wLineCost=wLine+1;
          int hLine=leftBI.getHeight();
          int i=0,j=0,vertCostPun=0,horzCostPun=0,diagCostPun=0;
          int defaultCost=Integer.parseInt(defaultCostTF.getText());
          int cost=0;

          for(i=0;i<wLineCost;i++)
               for(j=0;j<wLineCost;j++)
                    {
                    if (j==0&&i==0) {costs[i+wLineCost*j]=0; links[i+wLineCost*j]=1;continue;}
                    // Skipping a pixel costs exactly Stability here, with no edge term.
                    if (j>0) vertCostPun=costs[i+wLineCost*(j-1)]+defaultCost; else vertCostPun=16777215;
                    if (i>0) horzCostPun=costs[i-1+wLineCost*j]+defaultCost; else horzCostPun=16777215;
                    if (i>0&&j>0)
                         {
                         // per-channel difference, each capped at defaultCost
                         int d=costs[i-1+wLineCost*(j-1)];
                         // Each channel difference is capped at Stability, so a match adds at most
                         // three times Stability: with Stability 10 and differences of 3, 40 and 0
                         // it adds 3+10+0=13, against 10 for skipping one pixel.
                         cost=Math.abs((left[i-1+currentLine*wLine]&255)-(right[j-1+currentLine*wLine]&255));
                         if (cost>defaultCost) cost=defaultCost;
                         d+=cost;
                         cost=Math.abs((left[i-1+currentLine*wLine]>>8&255)-(right[j-1+currentLine*wLine]>>8&255));
                         if (cost>defaultCost) cost=defaultCost;
                         d+=cost;
                         cost=Math.abs((left[i-1+currentLine*wLine]>>16&255)-(right[j-1+currentLine*wLine]>>16&255));
                         if (cost>defaultCost) cost=defaultCost;
                         d+=cost;
                         diagCostPun=d;                         
                         }
                    else
                         diagCostPun=16777215;
                    
                    // Same tie rule as performLineMin.
                    if (diagCostPun<=vertCostPun&&diagCostPun<=horzCostPun)
                         {
                         costs[i+wLineCost*j]=diagCostPun;
                         links[i+wLineCost*j]=1;
                         }
                    else if (vertCostPun<horzCostPun)
                         {
                         costs[i+wLineCost*j]=vertCostPun;
                         links[i+wLineCost*j]=0;
                         }
                    else
                         {
                         costs[i+wLineCost*j]=horzCostPun;
                         links[i+wLineCost*j]=2;
                         }                    
                    }
          evalPath(currentLine);
          }

     // Walks the link matrix back from the end and writes the disparity as grey levels into both lines
     void evalPath(int currentLine)
          {
          // Pixels skipped on each side since the last match, counted while walking from right to
          // left.
          int rightRun=0,leftRun=0;
          int wLine=leftBI.getWidth();
          int wLineCost=wLine+1;
          int hLine=leftBI.getHeight();
          // disp rises by one per vertical step and falls by one per horizontal step, so at a
          // match in cell (i,j) it equals i-j; lastDisp holds its value at the previous match
          // further right.
          int disp=0,lastDisp=0;
          // The walk starts at the far corner (width,width), the end of the best path, and follows
          // links back to the origin.
          int i=wLineCost-1,j=wLineCost-1;
          try
          {
          while (i>0||j>0)
               {
               // Writes go into the live pixel arrays of leftBI and rightBI, so the images
               // themselves become the maps.
               switch (links[i+wLineCost*j])
                    {
                    case 0 :
                         // The skipped right pixel is painted black for now; the run counter lets
                         // the next match repaint it.
                         right[j-1+currentLine*wLine]=0xff000000;//black
                         disp++;
                         j--;
                         rightRun++;
                         break;
                         
                    case 2 :
                         left[i-1+currentLine*wLine]=0xff000000;//black
                         disp--;
                         i--;
                         leftRun++;
                         break;

                    default :
                         // The matched pair gets grey 127+disp, clamped to -127..127 and copied
                         // into all three channels by the 0x010101 factor: disp 5 gives 132, that
                         // is 0xff848484, and disp -200 clamps to 0.
                         left[i-1+currentLine*wLine]=right[j-1+currentLine*wLine]=0xff000000+0x00010101*(127+Math.min(Math.max(disp,-127),127));
                         // fill the skipped pixels with the smaller of the two disparities
                         for(;rightRun>0;rightRun--)
                              right[j+rightRun-1+currentLine*wLine]=0xff000000+0x00010101*(127+Math.min(Math.max(Math.min(lastDisp,disp),-127),127));
                         // Indices i..i+leftRun-1 are exactly the left pixels skipped since the
                         // previous match; with lastDisp 3, two horizontal steps and a match at
                         // disp 1, both get min(3,1)=1, grey 128.
                         for(;leftRun>0;leftRun--)
                              left[i+leftRun-1+currentLine*wLine]=0xff000000+0x00010101*(127+Math.min(Math.max(Math.min(lastDisp,disp),-127),127));
                         lastDisp=disp;
                         rightRun=0;
                         leftRun=0;
                         i--;
                         j--;
                         break;
                    }
               // Each newly reached cell is set to -1, which shows as white in the RGB cost image
               // and so draws the chosen path in the cost view.
               costs[i+wLineCost*j]=-1;
               }
          }
          catch (Throwable t)
               {
               // Any exception, such as an index leaving the row, ends the walk for this row only;
               // it is printed with the current cell, and pixels already written stay as they are.
               System.out.println("Error evalPath i="+i+" j="+j+" "+t);
               }
          }

     
     /**
      * Converts both colours to HSV, with hue in 0..360 (-1 for greys) and S and V in 0..1 and
      * 0..255. Weighting is 80% hue, 10% value and 10% saturation, scaled to 0..765. Hue is
      * wrapped, so 350 versus 10 counts as 20. For example, pure red against pure green gives
      * 765*0.8*120/360 = 204.
      */
     int distRBGtoHSV(int aRBG,int pRBG)
          {
          double r,g,b,h,s,v;
          h=0;s=0;v=0;
          // Channels are unpacked from 0xRRGGBB; alpha is ignored.
          r=(aRBG&0xFF0000)>>16; g=(aRBG&0x00FF00)>>8; b=aRBG&0x0000FF;
          double min=Math.min(r,Math.min(g,b));
          double max=Math.max(r,Math.max(g,b));
          double delta=max-min;
          
          v=max;
          // Black has max 0, so saturation is set to 0 instead of dividing by zero.
          if (max==0) s=0; else s=delta/max;
          // Greys get hue -1, so against a coloured pixel the hue term measures from -1: a grey
          // against hue 180 counts as min(181,179)=179.
          if (s==0) h=-1;
          else
               {
               // The hue sector is picked by the largest channel; ties go to red first, then
               // green.
               if (r==max) h=60*(g-b)/delta;
               else if (g==max) h=120+60*(b-r)/delta;
               else if (b==max) h=240+60*(r-g)/delta;
               if (h<0) h=h+360;
               }
          double hA=h,sA=s,vA=v;
          
          // The second colour goes through the same steps.
          h=0;s=0;v=0;
          r=(pRBG&0xFF0000)>>16; g=(pRBG&0x00FF00)>>8; b=pRBG&0x0000FF;
          min=Math.min(r,Math.min(g,b));
          max=Math.max(r,Math.max(g,b));
          delta=max-min;
          
          v=max;
          if (max==0) s=0; else s=delta/max;
          if (s==0) h=-1;
          else
               {
               if (r==max) h=60*(g-b)/delta;
               else if (g==max) h=120+60*(b-r)/delta;
               else if (b==max) h=240+60*(r-g)/delta;
               if (h<0) h=h+360;
               }
               
          // The wrapped hue difference never exceeds 180, so the hue term stays at or below 306
          // and the whole result at or below 459; the sum is truncated to int.
          return (int)(765*(0.8*Math.min(Math.abs(hA-h),360-Math.abs(hA-h))/360+0.1*Math.abs((vA-v)/255)+0.1*Math.abs((sA-s))));
          }

     /**
      * Box-blur kernel averaging a 3x3 neighbourhood; it is declared before blur3BIOp because
      * field initialisers run in order and the Kernel needs the array.
      */
     final float[] blur3Mat =
          {
          1.0f/9.0f,1.0f/9.0f,1.0f/9.0f,
          1.0f/9.0f,1.0f/9.0f,1.0f/9.0f,
          1.0f/9.0f,1.0f/9.0f,1.0f/9.0f,
          };
     /**
      * A ConvolveOp built this way zero-fills the edges, so the one-pixel border of each blurred
      * image is cleared to zero in every channel, alpha included.
      */
     ConvolveOp blur3BIOp = new ConvolveOp(new Kernel(3,3,blur3Mat));

     /**
      * 5x5 averaging kernel used by Go2.
      */
     final float[] blur5Mat =
          {
          1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,
          1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,
          1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,
          1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,
          1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,1.0f/25.0f,
          };
     /**
      * With a 5x5 kernel the zero fill clears a two-pixel border.
      */
     ConvolveOp blur5BIOp = new ConvolveOp(new Kernel(5,5,blur5Mat));
     
     }
