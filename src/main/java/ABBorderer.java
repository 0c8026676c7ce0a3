/*
 * Builds a settings window for decorating pictures, and renders up to three panels side by side,
 * each inside two nested bands and optionally inside a frame image. The getBordered methods read
 * the band widths from the text fields and have buildBorders paint the bands of the first panel.
 * They copy that panel's bands to the other slots, scale each picture into its slot, and pass the
 * result to getFramed. getFramed calls getSegmented, which finds the frame's hole by labelling
 * connected pixels near the frame's centre colour, clears their alpha, and stores the hole's
 * bounds in the frameXTL to frameYBR fields. getFramed then reads those fields to fit each panel
 * into the hole.
 */
import com.sun.jimi.core.Jimi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Both the settings window and its own action listener; the fields set through the window are read
 * directly by the rendering methods, so a render uses whatever the controls hold at that moment.
 */
public class ABBorderer extends JFrame implements ActionListener{
   AnaBuilderMain abM;
   ABView abView;
   int flagFirstExec;

   /**
    * Outer band width as plain pixels (this field) and as a percent of the picture width (the P
    * field); the 2 fields hold the same pair for the inner band.
    */
   JTextField blackBorderTF;
   JTextField blackBorderPTF;
   JTextField blackBorder2TF;
   JTextField blackBorderP2TF;
   /**
    * Fill colours of the outer and inner bands, used when the matching texture box is unchecked.
    */
   Color backC,back2C;
   JLabel blackBorderL,blackBorderPL,colorBorderL,blackBorder2L,blackBorderP2L,colorBorder2L,frameTolL;
   JButton colorBorderB,colorBorder2B,saveB,loadB,setDefaultB,previewB,preferencesB;
   JCheckBox texCB,tex2CB;
   JButton texB,tex2B;
   /**
    * RGB copies of the two chosen textures, used as TexturePaint tiles by buildBorders.
    */
   BufferedImage texBI,tex2BI;
   JCheckBox texRotCB,tex2RotCB;
   String texPath,tex2Path;

   JCheckBox frameCB;
   JButton frameB;
   String framePath;
   BufferedImage  frameBI;
   /**
    * Inclusive bounds of the frame's hole in unscaled frame pixels; they stay -1 until
    * getSegmented runs, and getFramed always runs it before reading them.
    */
   int frameXTL=-1,frameYTL=-1,frameXBR=-1,frameYBR=-1;
   /**
    * The frame's hole scaled to one panel, in the framed picture: where getFramed draws the first
    * panel.
    */
   Rectangle holeR;
   /**
    * Largest summed red, green and blue difference from the frame's centre colour that still
    * counts as hole; it must hold an integer or getSegmented throws NumberFormatException.
    */
   JTextField frameTolTF;


   /**
    * Lays out the controls, loads the default textures and frame, paints the colour swatches and
    * finally applies the language entries over the placeholder captions.
    */
   ABBorderer(AnaBuilderMain abM){
      this.abM = abM;
      this.abView = this.abM.abView;
      this.setIconImage(Jimi.getImage(this.abM.ab.jarPath+File.separator+"ABImages"+File.separator+"frame.gif",16));
      this.getContentPane().removeAll();
      this.getContentPane().setLayout(new BorderLayout());
      JPanel panel;
      this.getContentPane().add(panel = new JPanel(),BorderLayout.CENTER);
      // Two columns pair each caption with its control; the empty labels fill cells so later pairs
      // stay on the same row.
      panel.setLayout(new GridLayout(0,2));

      panel.add(blackBorderL = new JLabel("Bord"));
      panel.add(blackBorderTF = new JTextField("0"));
      panel.add(blackBorderPL = new JLabel("Bord %"));
      panel.add(blackBorderPTF = new JTextField("0"));
      panel.add(colorBorderL = new JLabel("Color"));
      panel.add(colorBorderB = new JButton());
      colorBorderB.addActionListener(this);
      colorBorderB.setBackground(backC = Color.black);
      panel.add(texCB = new JCheckBox("Texture"));
      panel.add(texB = new JButton());
      texB.addActionListener(this);
      panel.add(texRotCB = new JCheckBox("2 directions"));
      panel.add(new JLabel());
       panel.add(new JLabel(""));
       panel.add(new JLabel(""));

      panel.add(blackBorder2L = new JLabel("Bord 2"));
      panel.add(blackBorder2TF = new JTextField("0"));
      panel.add(blackBorderP2L = new JLabel("Bord 2 %"));
      panel.add(blackBorderP2TF = new JTextField("0"));
      panel.add(colorBorder2L = new JLabel("Color 2"));
      panel.add(colorBorder2B = new JButton());
      colorBorder2B.addActionListener(this);
      colorBorder2B.setBackground(back2C = new Color(255,150,80));
      panel.add(tex2CB = new JCheckBox("Texture 2"));
      panel.add(tex2B = new JButton());
      tex2B.addActionListener(this);
      panel.add(tex2RotCB = new JCheckBox("2 directions"));
      panel.add(new JLabel());
       panel.add(new JLabel(""));
       panel.add(new JLabel(""));

      panel.add(frameCB = new JCheckBox("Frame"));
      panel.add(frameB = new JButton());
      frameB.setVerticalAlignment(SwingConstants.TOP);
      frameB.setHorizontalAlignment(SwingConstants.LEFT);
      frameB.setPreferredSize(new Dimension(300,300));
      frameB.addActionListener(this);
      panel.add(frameTolL = new JLabel("Tolerance for transp color"));
      panel.add(frameTolTF = new JTextField("30"));

       panel.add(new JLabel());
       panel.add(new JLabel());
       panel.add(setDefaultB = new JButton("Default"));
       setDefaultB.addActionListener(this);

       panel.add(loadB = new JButton("Load"));
       loadB.addActionListener(this);
       panel.add(new JLabel());

       panel.add(saveB = new JButton("Save"));
       saveB.addActionListener(this);
       panel.add(new JLabel());
       panel.add(new JLabel());

       panel.add(previewB = new JButton("Preview"));
       previewB.addActionListener(this);
       panel.add(preferencesB = new JButton("Preferences"));
       preferencesB.addActionListener(this);

      this.tex2Path = null;
      this.texPath = null;
      // The paths are nulled first so loadTex falls back to the two default textures in
      // ABTextures.
      loadTex();
      loadFrame();
      updateColors();

      this.pack();
      // The fixed size replaces the size chosen by pack.
      this.setSize(400,600);
      setLanguage(this.abM.language);
   }

   /**
    * Falls back to the default texture files for any path that is null, then loads both textures
    * and sets each one as its button icon and as its RGB tile copy. Any failure is only printed;
    * images already replaced before the failure keep their new value, and the rest keep their old
    * one.
    */
   void loadTex(){
       try{
           if(texPath==null) this.texPath = this.abM.ab.jarPath+File.separator+"ABTextures"+File.separator+"WB00416_.jpg";
           if(tex2Path==null) this.tex2Path = this.abM.ab.jarPath+File.separator+"ABTextures"+File.separator+"PH00011_.jpg";
           Image im;
           texB.setIcon(new ImageIcon(im=abM.loadImage(texPath,false)));
           // The tile copy has the loaded image's own size, so one texture repeat equals one
           // image.
           texBI = new BufferedImage(im.getWidth(null),im.getHeight(null),BufferedImage.TYPE_INT_RGB);
           texBI.getGraphics().drawImage(im,0,0,null);
           tex2B.setIcon(new ImageIcon(im=abM.loadImage(tex2Path,false)));
           tex2BI = new BufferedImage(im.getWidth(null),im.getHeight(null),BufferedImage.TYPE_INT_RGB);
           tex2BI.getGraphics().drawImage(im,0,0,null);
       }catch(Throwable e){
           System.out.println("Error : can't load border textures ("+this.texPath+","+tex2Path+") "+e);
       }
   }
  /**
   * Loads the frame from framePath, or from the default frame file when the path is null, and
   * shows it on the frame button; failures are only printed and keep the previous frameBI.
   */
  void loadFrame(){
       try{
           if(framePath==null) this.framePath = this.abM.ab.jarPath+File.separator+"ABFrames"+File.separator+"Frame1.png";
           Image im;
            im=abM.loadImage(framePath,false);
           // ARGB keeps the frame's own alpha, which getFramed relies on when it draws the frame
           // over the panels.
           frameBI = new BufferedImage(im.getWidth(null),im.getHeight(null),BufferedImage.TYPE_INT_ARGB);
           frameBI.getGraphics().drawImage(im,0,0,null);
           frameB.setIcon(new ImageIcon(frameBI));
       }catch(Throwable e){
           System.out.println("Error : can't load frame ("+this.framePath+") "+e);
       }
   }

   /**
    * Repaints the two 200 by 30 swatch icons from backC and back2C; every change to those colours
    * is followed by a call here.
    */
   void updateColors(){
       BufferedImage bI;
       Graphics g;
       bI = new BufferedImage(200,30,BufferedImage.TYPE_INT_RGB);
       g = bI.getGraphics();
       g.setColor(backC);
       g.fillRect(0,0,200,30);
       colorBorderB.setIcon(new ImageIcon(bI));

       bI = new BufferedImage(200,30,BufferedImage.TYPE_INT_RGB);
       g = bI.getGraphics();
       g.setColor(back2C);
       g.fillRect(0,0,200,30);
       colorBorder2B.setIcon(new ImageIcon(bI));
   }

   /**
    * Replaces each caption with the entry of the same key from the Borders section; both texture
    * boxes share the texCB and texRotCB entries.
    */
   void setLanguage(String language){
      blackBorderL.setText(abM.abLanguager.getEntry("Borders","l4",language));
      blackBorderPL.setText(abM.abLanguager.getEntry("Borders","l6",language));
      colorBorderL.setText(abM.abLanguager.getEntry("Borders","l7",language));
      texCB.setText(abM.abLanguager.getEntry("Borders","texCB",language));
      texRotCB.setText(abM.abLanguager.getEntry("Borders","texRotCB",language));

      blackBorder2L.setText(abM.abLanguager.getEntry("Borders","l8",language));
      blackBorderP2L.setText(abM.abLanguager.getEntry("Borders","l9",language));
      colorBorder2L.setText(abM.abLanguager.getEntry("Borders","l10",language));
      tex2CB.setText(abM.abLanguager.getEntry("Borders","texCB",language));
      tex2RotCB.setText(abM.abLanguager.getEntry("Borders","texRotCB",language));

      frameCB.setText(abM.abLanguager.getEntry("Borders","frameCB",language));
      frameTolL.setText(abM.abLanguager.getEntry("Borders","l11",language));

      setDefaultB.setText(abM.abLanguager.getEntry("Borders","setDefaultB",language));
      loadB.setText(abM.abLanguager.getEntry("Borders","loadB",language));
      saveB.setText(abM.abLanguager.getEntry("Borders","saveB",language));
      previewB.setText(abM.abLanguager.getEntry("Borders","previewB",language));
      
      preferencesB.setText(abM.abLanguager.getEntry("Borders","preferencesB",language));
  }

  /**
   * Handles every button by comparing the event source with each stored control.
   */
  public void actionPerformed(ActionEvent event){
       if( event.getSource().equals(setDefaultB)){
           setDefaultValues();
       }else if( event.getSource().equals(saveB)){
           this.abM.abOptions.save(this.abM.ab.jarPath+File.separator+"Preferences.par");
       }else if( event.getSource().equals(loadB)){
           this.abM.abOptions.load(this.abM.ab.jarPath+File.separator+"Preferences.par");
       }else if( event.getSource().equals(colorBorderB)){
           // The chooser returns null on cancel, and then the colour is kept.
           Color co=JColorChooser.showDialog(this,"",this.backC);
           if(co!=null){
               colorBorderB.setBackground(this.backC=co);
               updateColors();
           }
       }else if( event.getSource().equals(colorBorder2B)){
           Color co=JColorChooser.showDialog(this,"",this.back2C);
           if(co!=null){
               colorBorder2B.setBackground(this.back2C=co);
               updateColors();
           }
       }else if( event.getSource().equals(preferencesB)){
           abM.abOptions.show();
       }else if( event.getSource().equals(previewB)){
           // The preview loads the file named by abView.outLeftFile into a new StereoBeePanel, and
           // saveCrossedLinkMap is called before that load.
           this.abM.saveCrossedLinkMap(true,false);
           StereoBeePanel stbP = new StereoBeePanel(false,null);
           stbP.show();
           stbP.load(this.abView.outLeftFile.getPath());
       }else if( event.getSource().equals(texB)){
           // The chosen file is taken only if it exists as a non-directory selection; a cancelled
           // dialog gives null and changes nothing.
           File texDirFile = new File(this.abM.ab.jarPath+File.separator+"ABTextures");
           File theFile = new ABImageLoader(ABBorderer.this,abM,"Open texture image",texDirFile).theFile;
           if(theFile!=null && !theFile.isDirectory()){
               this.texPath = theFile.getPath();
               // loadTex reloads both textures, so the other texture is read again from its
               // current path.
               loadTex();
          }
       }else if( event.getSource().equals(tex2B)){
           File texDirFile = new File(this.abM.ab.jarPath+File.separator+"ABTextures");
           File theFile = new ABImageLoader(ABBorderer.this,abM,"Open texture image",texDirFile).theFile;
           if(theFile!=null && !theFile.isDirectory()){
               this.tex2Path = theFile.getPath();
               loadTex();
          }
       }else if( event.getSource().equals(frameB)){
           File frameDirFile = new File(this.abM.ab.jarPath+File.separator+"ABFrames");
           File theFile = new ABImageLoader(ABBorderer.this,abM,"Open frame image",frameDirFile).theFile;
           if(theFile!=null && !theFile.isDirectory()){
               this.framePath = theFile.getPath();
               loadFrame();
          }
       }
   }

  /**
   * Restores zero widths, the default colours and the default textures, and unchecks texture and
   * frame; the frame path, tolerance text and rotation boxes stay as they are.
   */
  void setDefaultValues(){
      this.blackBorderTF.setText("0");
      this.blackBorderPTF.setText("0");
      colorBorderB.setBackground(backC=Color.black);
      this.blackBorder2TF.setText("0");
      this.blackBorderP2TF.setText("0");
      colorBorder2B.setBackground(back2C = new Color(255,150,80));
      updateColors();
       this.texPath = null;
      this.tex2Path = null;
      loadTex();
      this.texCB.setSelected(false);
      this.tex2CB.setSelected(false);
      this.frameCB.setSelected(false);
 }

  /**
   * Paints three nested rectangles from the top-left corner of bI: outR with the outer band, midR
   * over it with the inner band, and inR in black, so each band shows only as the ring left
   * between its rectangle and the next one. Only the first panel's area is painted.
   */
  void buildBorders(BufferedImage bI,Rectangle outR,Rectangle midR,Rectangle inR){
       Graphics2D g =(Graphics2D) bI.getGraphics();
       AffineTransform af = new AffineTransform();
       int pi[] = new int[4],pj[] = new int[4];

       g.setColor(backC);
       // setPaint replaces the colour just set, so backC only shows when the texture is off.
       if(this.texCB.isSelected()){
           g.setPaint(new TexturePaint(texBI,new Rectangle(0,0,texBI.getWidth(null),texBI.getHeight(null))));
           g.fill(new Rectangle(outR.x,outR.y,outR.width,outR.height));
           if(this.texRotCB.isSelected()){
               // Rotates the tile by a quarter turn about its centre into an image with swapped
               // sides; a 100 wide, 40 high texture becomes 40 wide and 100 high, and a tile point
               // (x, y) lands at (40 - y, x).
               BufferedImage bIRot = new BufferedImage(texBI.getHeight(null),texBI.getWidth(null),BufferedImage.TYPE_INT_RGB);
               Graphics2D gr =(Graphics2D) bIRot.getGraphics();
               af.setToIdentity();
               af.translate(bIRot.getWidth(null)/2,bIRot.getHeight(null)/2);
               af.rotate(Math.PI/2);
               af.translate(-texBI.getWidth(null)/2,-texBI.getHeight(null)/2);
               gr.drawImage(texBI,af,null);

               // The left band as a trapezoid from the outer corners to the inner ones, so it
               // meets the top and bottom bands on the diagonals; those two keep the unrotated
               // texture filled just before.
               pi[0] = outR.x; pj[0] = outR.y;
               pi[1] = midR.x; pj[1] = midR.y;
               pi[2] = midR.x; pj[2] = midR.y+midR.height;
               pi[3] = outR.x; pj[3] = outR.y+outR.height;
               g.setPaint(new TexturePaint(bIRot,new Rectangle(0,0,bIRot.getWidth(null),bIRot.getHeight(null))));
               g.fill(new Polygon(pi,pj,4));

               // The right band is the mirror trapezoid along the right edges of outR and midR.
               pi[0] = outR.x+outR.width; pj[0] = outR.y;
               pi[1] = midR.x+midR.width; pj[1] = midR.y;
               pi[2] = midR.x+midR.width; pj[2] = midR.y+midR.height;
               pi[3] = outR.x+outR.width; pj[3] = outR.y+outR.height;
               g.setPaint(new TexturePaint(bIRot,new Rectangle(0,0,bIRot.getWidth(null),bIRot.getHeight(null))));
               g.fill(new Polygon(pi,pj,4));
           }
        }else{
           g.fill(new Rectangle(outR.x,outR.y,outR.width,outR.height));
       }
       // The inner band repeats the same steps between midR and inR with the second colour and
       // texture.
       g.setColor(back2C);
       if(this.tex2CB.isSelected()){
           g.setPaint(new TexturePaint(tex2BI,new Rectangle(0,0,tex2BI.getWidth(null),tex2BI.getHeight(null))));
           g.fill(new Rectangle(midR.x,midR.y,midR.width,midR.height));
           if(this.tex2RotCB.isSelected()){
               BufferedImage bIRot = new BufferedImage(tex2BI.getHeight(null),tex2BI.getWidth(null),BufferedImage.TYPE_INT_RGB);
               Graphics2D gr =(Graphics2D) bIRot.getGraphics();
               af.setToIdentity();
               af.translate(bIRot.getWidth(null)/2,bIRot.getHeight(null)/2);
               af.rotate(Math.PI/2);
               af.translate(-tex2BI.getWidth(null)/2,-tex2BI.getHeight(null)/2);
               gr.drawImage(tex2BI,af,null);

               pi[0] = midR.x; pj[0] = midR.y;
               pi[1] = inR.x; pj[1] = inR.y;
               pi[2] = inR.x; pj[2] = inR.y+inR.height;
               pi[3] = midR.x; pj[3] = midR.y+midR.height;
               g.setPaint(new TexturePaint(bIRot,new Rectangle(0,0,bIRot.getWidth(null),bIRot.getHeight(null))));
               g.fill(new Polygon(pi,pj,4));

               pi[0] = midR.x+midR.width; pj[0] = midR.y;
               pi[1] = inR.x+inR.width; pj[1] = inR.y;
               pi[2] = inR.x+inR.width; pj[2] = inR.y+inR.height;
               pi[3] = midR.x+midR.width; pj[3] = midR.y+midR.height;
               g.setPaint(new TexturePaint(bIRot,new Rectangle(0,0,bIRot.getWidth(null),bIRot.getHeight(null))));
               g.fill(new Polygon(pi,pj,4));
           }
        }else{
           g.fill(new Rectangle(midR.x,midR.y,midR.width,midR.height));
       }
       // The hole is left black; each getBordered draws its picture over it.
       g.setColor(Color.black);
       g.setPaint(null);
       g.fill(new Rectangle(inR.x,inR.y,inR.width,inR.height));
   }

   /**
    * Renders one picture, rFin's part of bI scaled by pourCentOfIm, inside both bands and then the
    * optional frame.
    */
   BufferedImage getBordered(BufferedImage bI,Rectangle2D.Double rFin, double pourCentOfIm){
       // An empty field counts as 0; any other non-numeric text throws NumberFormatException.
       int blackBorder = Integer.parseInt(("".equals(this.blackBorderTF.getText()))?"0":this.blackBorderTF.getText());
       double blackBorderP = Double.parseDouble(("".equals(this.blackBorderPTF.getText()))?"0":this.blackBorderPTF.getText())/100;
       int blackBorder2 = Integer.parseInt(("".equals(this.blackBorder2TF.getText()))?"0":this.blackBorder2TF.getText());
       double blackBorderP2 = Double.parseDouble(("".equals(this.blackBorderP2TF.getText()))?"0":this.blackBorderP2TF.getText())/100;
       // The picture area is rFin scaled by pourCentOfIm. For example, 1000 by 750 at 0.8 gives
       // 800 by 600; Bord 10 with Bord % 2.5 gives 10 + 0.025*800 = 30 pixels. Both bands use the
       // width for their percent, so each band is equally thick on all four sides.
       int imgW = (int) (rFin.width*pourCentOfIm);
       int imgH = (int) (rFin.height*pourCentOfIm);
       int border=(int) (blackBorder+(blackBorderP*imgW));
       int border2=(int) (blackBorder2+(blackBorderP2*imgW));

       Rectangle outR,midR,inR;
       BufferedImage bIBordered;
       Graphics2D g;

       // With 800 by 600, border 30 and border2 10, outR is 880 by 680 at the origin, midR is 820
       // by 620 at (30,30) and inR is 800 by 600 at (40,40).
       outR = new Rectangle(0,0,imgW+2*(border+border2),imgH+2*(border+border2));
       midR = new Rectangle(border,border,imgW+2*border2,imgH+2*border2);
       inR = new Rectangle(border+border2,border+border2,imgW,imgH);
       bIBordered = new BufferedImage(imgW+2*(border+border2),imgH+2*(border+border2),BufferedImage.TYPE_INT_RGB);
       buildBorders(bIBordered,outR,midR,inR);

       g =(Graphics2D) bIBordered.getGraphics();
       g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, this.abView.antiAliasingValue);
       g.setRenderingHint(RenderingHints.KEY_RENDERING, this.abView.renderQuality);
       // Scales the rFin part of the source into inR with the view's antialiasing and rendering
       // hints.
       g.drawImage(bI,
                   inR.x,inR.y,inR.x+inR.width,inR.y+inR.height,
                   (int) rFin.x,(int) rFin.y,(int) (rFin.x+rFin.width), (int) (rFin.y+rFin.height),this);
       // One panel, so getFramed treats the whole width as a single slot.
       return getFramed(bIBordered,1);
   }

   /**
    * Two panels of the same size side by side, each picture cut from the same rFin rectangle.
    */
   BufferedImage getBordered(BufferedImage bILeft,BufferedImage bIRight, Rectangle2D.Double rFin, double pourCentOfIm){
       int blackBorder = Integer.parseInt(("".equals(this.blackBorderTF.getText()))?"0":this.blackBorderTF.getText());
       double blackBorderP = Double.parseDouble(("".equals(this.blackBorderPTF.getText()))?"0":this.blackBorderPTF.getText())/100;
       int blackBorder2 = Integer.parseInt(("".equals(this.blackBorder2TF.getText()))?"0":this.blackBorder2TF.getText());
       double blackBorderP2 = Double.parseDouble(("".equals(this.blackBorderP2TF.getText()))?"0":this.blackBorderP2TF.getText())/100;
       int imgW = (int) (rFin.width*pourCentOfIm);
       int imgH = (int) (rFin.height*pourCentOfIm);
       int border=(int) (blackBorder+(blackBorderP*imgW));
       int border2=(int) (blackBorder2+(blackBorderP2*imgW));

       Rectangle outR,midR,inR;
       BufferedImage bIBordered;
       Graphics2D g;

       outR = new Rectangle(0,0,imgW+2*(border+border2),imgH+2*(border+border2));
       midR = new Rectangle(border,border,imgW+2*border2,imgH+2*border2);
       inR = new Rectangle(border+border2,border+border2,imgW,imgH);
       bIBordered = new BufferedImage(2*(imgW+2*(border+border2)),imgH+2*(border+border2),BufferedImage.TYPE_INT_RGB);
       buildBorders(bIBordered,outR,midR,inR);

       g =(Graphics2D) bIBordered.getGraphics();
       // Draws the image onto itself shifted one panel width, which copies the bands painted in
       // the first slot into the second; this copy comes before the hints are set and before any
       // picture is drawn.
       g.drawImage(bIBordered,
                   outR.x+outR.width,0,
                   this);
       g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, this.abView.antiAliasingValue);
       g.setRenderingHint(RenderingHints.KEY_RENDERING, this.abView.renderQuality);
       g.drawImage(bILeft,
                   inR.x,inR.y,inR.x+inR.width,inR.y+inR.height,
                   (int) rFin.x,(int) rFin.y,(int) (rFin.x+rFin.width), (int) (rFin.y+rFin.height),this);
       // The right picture goes at the same inR offset inside the second slot, one outR width to
       // the right.
       g.drawImage(bIRight,
                   outR.x+outR.width+inR.x,inR.y,outR.x+outR.width+inR.x+inR.width,inR.y+inR.height,
                   (int) rFin.x,(int) rFin.y,(int) (rFin.x+rFin.width), (int) (rFin.y+rFin.height),this);
       return getFramed(bIBordered,2);
   }

   /**
    * Three panels side by side, built the same way as the two-panel case with a third slot.
    */
   BufferedImage getBordered(BufferedImage bILeft,BufferedImage bICenter,BufferedImage bIRight, Rectangle2D.Double rFin, double pourCentOfIm){
       int blackBorder = Integer.parseInt(("".equals(this.blackBorderTF.getText()))?"0":this.blackBorderTF.getText());
       double blackBorderP = Double.parseDouble(("".equals(this.blackBorderPTF.getText()))?"0":this.blackBorderPTF.getText())/100;
       int blackBorder2 = Integer.parseInt(("".equals(this.blackBorder2TF.getText()))?"0":this.blackBorder2TF.getText());
       double blackBorderP2 = Double.parseDouble(("".equals(this.blackBorderP2TF.getText()))?"0":this.blackBorderP2TF.getText())/100;
       int imgW = (int) (rFin.width*pourCentOfIm);
       int imgH = (int) (rFin.height*pourCentOfIm);
       int border=(int) (blackBorder+(blackBorderP*imgW));
       int border2=(int) (blackBorder2+(blackBorderP2*imgW));

       Rectangle outR,midR,inR;
       BufferedImage bIBordered;
       Graphics2D g;

       outR = new Rectangle(0,0,imgW+2*(border+border2),imgH+2*(border+border2));
       midR = new Rectangle(border,border,imgW+2*border2,imgH+2*border2);
       inR = new Rectangle(border+border2,border+border2,imgW,imgH);
       bIBordered = new BufferedImage(3*(imgW+2*(border+border2)),imgH+2*(border+border2),BufferedImage.TYPE_INT_RGB);
       buildBorders(bIBordered,outR,midR,inR);

       g =(Graphics2D) bIBordered.getGraphics();
       // Two shifted self-copies in this order: the first fills slot two, so the second, shifted
       // by two widths, finds a painted slot one to copy into slot three.
       g.drawImage(bIBordered,
                   outR.x+outR.width,0,
                   this);
       g.drawImage(bIBordered,
                   2*(outR.x+outR.width),0,
                   this);
       g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, this.abView.antiAliasingValue);
       g.setRenderingHint(RenderingHints.KEY_RENDERING, this.abView.renderQuality);
       g.drawImage(bILeft,
                   inR.x,inR.y,inR.x+inR.width,inR.y+inR.height,
                   (int) rFin.x,(int) rFin.y,(int) (rFin.x+rFin.width), (int) (rFin.y+rFin.height),this);
       g.drawImage(bICenter,
                   outR.x+outR.width+inR.x,inR.y,outR.x+outR.width+inR.x+inR.width,inR.y+inR.height,
                   (int) rFin.x,(int) rFin.y,(int) (rFin.x+rFin.width), (int) (rFin.y+rFin.height),this);
       g.drawImage(bIRight,
                   2*(outR.x+outR.width)+inR.x,inR.y,2*(outR.x+outR.width)+inR.x+inR.width,inR.y+inR.height,
                   (int) rFin.x,(int) rFin.y,(int) (rFin.x+rFin.width), (int) (rFin.y+rFin.height),this);
       return getFramed(bIBordered,3);
   }

   /**
    * Returns bI itself when the frame box is unchecked. Otherwise it returns a new image holding
    * nOfRepOfBorderIm copies of the scaled frame side by side, each showing one slot of bI through
    * its transparent hole.
    */
   BufferedImage getFramed(BufferedImage bI,int nOfRepOfBorderIm){
       if(!frameCB.isSelected()) return bI;
       // Segments the frame on every call, so a new tolerance or frame applies to the next render,
       // and the hole bounds read below are refreshed.
       BufferedImage frameBIColor = getSegmented(frameBI);
       int k;
       int width=bI.getWidth(null),height=bI.getHeight(null);
       // bI is built as nOfRepOfBorderIm equal slots, so integer division gives each slot's exact
       // width.
       int componentWidth = width /nOfRepOfBorderIm;

       // Scales the frame so its hole matches one panel. For example, a 600-pixel panel and a hole
       // from column 100 to 399 give 600/300 = 2.0. A 500-pixel frame is then drawn 1000 wide,
       // with the hole starting at x=200.
       double factorXFrameSizeToImsSize = (1.0*componentWidth)/(frameXBR+1-frameXTL);
       // The vertical factor is worked out independently, so the frame stretches unevenly when the
       // hole and panel proportions differ.
       double factorYFrameSizeToImsSize = (1.0*height)/(frameYBR+1-frameYTL);
       int frameBIScaledWidth = (int) (frameBIColor.getWidth(null)*factorXFrameSizeToImsSize);
       int frameBIScaledHeight = (int) (frameBIColor.getHeight(null)*factorYFrameSizeToImsSize);

       holeR = new Rectangle((int) (frameXTL*factorXFrameSizeToImsSize), (int)(frameYTL*factorYFrameSizeToImsSize), 0, 0);
       // Its end is rounded up, so the panel reaches the hole's last pixels; the frame covers the rest.
       holeR.add((int) Math.ceil((frameXBR+1)*factorXFrameSizeToImsSize), (int) Math.ceil((frameYBR+1)*factorYFrameSizeToImsSize));
       // The output holds one scaled frame per slot and is RGB, so fully transparent frame pixels
       // outside the hole come out black.
       BufferedImage newBIFramed = new BufferedImage(frameBIScaledWidth*nOfRepOfBorderIm,frameBIScaledHeight,BufferedImage.TYPE_INT_RGB);
       for(k=0;k<nOfRepOfBorderIm;k++){
            // Slot k of bI is scaled into the hole of the k-th frame copy.
            newBIFramed.getGraphics().drawImage(bI,
                                                      k*frameBIScaledWidth+holeR.x, holeR.y,
                                                      k*frameBIScaledWidth+holeR.x+holeR.width, holeR.y+holeR.height,
                                                      k*componentWidth,0,
                                                      (k+1)*componentWidth,height,
                                                      null);
            // The frame is drawn over the panel after it, so its opaque pixels cover any panel
            // edge that runs past the hole.
            newBIFramed.getGraphics().drawImage(frameBIColor,
                                                k*frameBIScaledWidth,0,
                                                frameBIScaledWidth,frameBIScaledHeight,
                                                null);
       }
       return newBIFramed;
   }


   /**
    * Returns an ARGB copy of bIIN in which the hole is fully transparent, and sets frameXTL to
    * frameYBR to the hole's bounds. The hole is the 4-connected region of pixels close to the
    * centre colour that contains the centre pixel.
    */
   BufferedImage getSegmented(BufferedImage bIIN){
     int i,j,k;
     int width = bIIN.getWidth(null);
     int height = bIIN.getHeight(null);
     // Working on a copy leaves frameBI untouched, so each call starts from the unaltered frame.
     BufferedImage bI = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
     bI.getGraphics().drawImage(bIIN,0,0,null);
     int bI2WithObjectNumberA[];
     int bIWithRGB[];
     BufferedImage bI2 = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
     // bI2's pixel buffer is used as an int label per pixel: 0 for pixels far from the centre
     // colour, and region numbers from 1 upward for the rest.
     bI2WithObjectNumberA = ((DataBufferInt)bI2.getRaster().getDataBuffer()).getData();
     bIWithRGB = ((DataBufferInt)bI.getRaster().getDataBuffer()).getData();
     int lastObjectNumber=1;
     int vl=0,vt=0,vc;
     int dif;
     boolean flagT,flagL;
     int tolerance = Integer.parseInt(this.frameTolTF.getText());
     // The centre pixel compares with itself at a difference of 0, so for any tolerance of 0 or
     // more it always gets a nonzero label.
     int centRGB = bIWithRGB[(height/2)*width + (width/2)];
     for(i=0;i<height;i++)
       for(j=0;j<width;j++){
         vc = bIWithRGB[i*width+j];
         // The distance is the sum of absolute red, green and blue differences, ignoring alpha;
         // with centre (200,200,200) and pixel (210,195,190) it is 10+5+10 = 25, kept as a
         // candidate at tolerance 30.
         if(((dif=(centRGB & 0xFF)-(vc & 0xFF))<0 ? -dif:dif)+
            ((dif=(centRGB >> 8 & 0xFF)-(vc >> 8 & 0xFF))<0 ? -dif:dif)+
            ((dif=(centRGB >> 16 & 0xFF)-(vc >> 16 & 0xFF))<0 ? -dif:dif)>tolerance){
             bI2WithObjectNumberA[i*width+j]=0;
             continue;
         }
         // A candidate takes the label of its top neighbour, and then that of its left neighbour,
         // which wins when both are labelled.
         flagT=flagL=false;
         if(i>0){
               vt = bI2WithObjectNumberA[(i-1)*width+j];
               if(vt>0){
                   bI2WithObjectNumberA[i*width+j] = bI2WithObjectNumberA[(i-1)*width+j];
                   flagT = true;
               }
         }
         if(j>0){
              vl = bI2WithObjectNumberA[i*width+j-1];
              if(vl>0){
                  bI2WithObjectNumberA[i*width+j] = bI2WithObjectNumberA[i*width+j-1];
                  flagL = true;
              }
         }
         // Top and left hold different labels, so both regions are joined: every vt in the rows
         // scanned so far is rewritten to vl, and the current pixel already holds vl.
         if(flagT && flagL && vt!=vl){
           for(k=0;k<=i && k<=height;k++){
               for(int l=0;l<width;l++){
                 if( bI2WithObjectNumberA[k*width+l] == vt ){
                     bI2WithObjectNumberA[k*width+l]=vl;
                 }
               }
           }
         }
         // A candidate with no labelled top or left neighbour starts a new region.
         if(!flagT && !flagL){
           bI2WithObjectNumberA[i*width+j] = lastObjectNumber;
           lastObjectNumber++;
         }
       }

    // Bounding box of the central region, which is made transparent
     vc=bI2WithObjectNumberA[(height/2)*width+(width/2)];
     // The bounds are reset before the scan so they describe only this frame.
     frameXTL=frameYTL=frameXBR=frameYBR=-1;
     for(i=0;i<height;i++)
       for(j=0;j<width;j++){
           if(bI2WithObjectNumberA[i*width+j]==vc){
               if(frameXTL<0) frameXTL = j;
               else if(frameXTL>j) frameXTL=j;
               if(frameYTL<0) frameYTL = i;
               else if(frameYTL>i) frameYTL=i;
               if(frameXBR<j) frameXBR = j;
               if(frameYBR<i) frameYBR = i;
               // Clearing the top byte sets alpha to 0, making the hole pixel fully transparent
               // while keeping its colour.
               bIWithRGB[i*width+j]&=0x00FFFFFF;
           }
       }
     // The labels in bI2 are dropped; only the transparent copy and the bound fields leave the
     // method.
     return bI;
   }
}
