/*
 * Shows two textured height-field views side by side, built from the left and right fitted images
 * of the shared view, with a two-row strip of fields and buttons above them. View parses the
 * camera and projection fields into both canvases, reloads their projections and redraws them.
 * Auto L and Auto R open a maker dialog for one side. Stereo renders each canvas offscreen at the
 * selected texture size, stores the two shots as the shared view's left and right images and
 * rebuilds its final picture. The size choice rebuilds both textures at a power-of-two size.
 */
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The frame registers itself as listener for buttons, the size choice and canvas keys; its
 * document and mouse handlers have empty bodies.
 */
public class ABPhanto extends JFrame implements ActionListener,MouseListener,MouseMotionListener,DocumentListener,ItemListener,KeyListener {
  AnaBuilderMain abM;
  ABView abView;
  
  ABPhantoGL abPhantoLeftGl,abPhantoRightGl;
  JTextField rxTF,xLeftTF,xRightTF,yCamTF,zCamTF,fovTF,xyRatioTF;
  JPanel glLeftP,glRightP;
  JButton exportB,showB,autoLB,autoRB;
  int displayDelay=0;
  boolean needRedisplay;
  boolean needRedisplayGrid;
  Timer displayTimer;
  Choice resizeGlC;
  Choice fillModeC;

  JMenuBar mainMenu;
  JMenu fileM,editM;

  ABPhanto(AnaBuilderMain abM) {
    this.abM=abM;
    // The shared view is reached both through abView and through abM.abView, and both refer to the
    // same object set here.
    abView=this.abM.abView;

    addWindowListener(new WindowAdapter() {
        public void windowIconified(WindowEvent e) {
        }
        public void windowDeiconified(WindowEvent e) {
        }
        public void windowClosing(WindowEvent e) {
       }
      } );


    JPanel rootP=null,buttonsP=null;
    
    getContentPane().setLayout(new BorderLayout());

    ////////////////
    rootP=new JPanel();
    // One row and two columns give each canvas panel half of the width.
    rootP.setLayout(new GridLayout(1,2));
    getContentPane().add(rootP,BorderLayout.CENTER);
    rootP.add(glLeftP=new JPanel());
    glLeftP.setLayout(new BorderLayout());
    rootP.add(glRightP=new JPanel());
    glRightP.setLayout(new BorderLayout());

    ////////////////
    buttonsP=new JPanel();
    // With two rows and zero columns, the 20 components added below wrap into two rows of 10.
    buttonsP.setLayout(new GridLayout(2,0));
    getContentPane().add(buttonsP,BorderLayout.NORTH);

    
    double scaleFactor=1.0;
    double tmpW,tmpH;
    int tW,tH,margin;

    // Each view gets a copy of the fitted image shrunk to 90% with a small margin around it
    tmpW=abView.leftFitBI.getWidth(); tmpH=abView.leftFitBI.getHeight();
    // Example: a 1000x600 fitted image gives tW=900, tH=540 and margin=45, so the canvas receives
    // a 990x630 copy with the image drawn at (45,45).
    tW=(int)(scaleFactor*tmpW*.9); tH=(int)(scaleFactor*tmpH*.9); margin=(int)(tW*.05);
    BufferedImage biTmp=new BufferedImage(tW+2*margin,tH+2*margin,BufferedImage.TYPE_INT_RGB);
    biTmp.getGraphics().drawImage(abView.leftFitBI,margin,margin,tW,tH,null);
    glLeftP.add(abPhantoLeftGl=new ABPhantoGL(biTmp),BorderLayout.CENTER);
    // init sets up the GL window and builds the texture at the canvas's default 512x512 size.
    abPhantoLeftGl.init();
    abPhantoLeftGl.addKeyListener(this);

    tmpW=abView.rightFitBI.getWidth(); tmpH=abView.rightFitBI.getHeight();
    tW=(int)(scaleFactor*tmpW*.9); tH=(int)(scaleFactor*tmpH*.9); margin=(int)(tW*.05);
    biTmp=new BufferedImage(tW+2*margin,tH+2*margin,BufferedImage.TYPE_INT_RGB);
    biTmp.getGraphics().drawImage(abView.rightFitBI,margin,margin,tW,tH,null);
    glRightP.add(abPhantoRightGl=new ABPhantoGL(biTmp),BorderLayout.CENTER);
    abPhantoRightGl.init();
    abPhantoRightGl.addKeyListener(this);

///////////////////////////////////////////////////////////////

    buttonsP.add(autoLB=new JButton("Auto L"));
    autoLB.addActionListener(this);
    buttonsP.add(autoRB=new JButton("Auto R"));
    autoRB.addActionListener(this);

    buttonsP.add(new JLabel("r",JLabel.RIGHT));
    // These defaults match the values that ABPhantoGL's constructor sets (xrot 45, camZ 1.5, fov
    // 70, xyRatio 2).
    buttonsP.add(rxTF=new JTextField("45.0"));
    buttonsP.add(new JLabel("xLeft%",JLabel.RIGHT));
    // xLeft% and xRight% are percentages: getValuesFromTF divides them by 100 and negates them.
    buttonsP.add(xLeftTF=new JTextField("0"));
    buttonsP.add(new JLabel("xRight%",JLabel.RIGHT));
    buttonsP.add(xRightTF=new JTextField("0"));
    buttonsP.add(new JLabel("fov",JLabel.RIGHT));
    buttonsP.add(fovTF=new JTextField("70"));
    buttonsP.add(new JLabel("y",JLabel.RIGHT));
    buttonsP.add(yCamTF=new JTextField("0.0"));
    buttonsP.add(new JLabel("z",JLabel.RIGHT));
    buttonsP.add(zCamTF=new JTextField("1.5"));
    buttonsP.add(new JLabel("y/x",JLabel.RIGHT));
    buttonsP.add(xyRatioTF=new JTextField("2.0"));

    buttonsP.add(new JLabel("",JLabel.RIGHT));
    buttonsP.add(resizeGlC=new Choice());
    resizeGlC.add("128x128 image");
    resizeGlC.add("256x256 image");
    resizeGlC.add("512x512 image");
    resizeGlC.add("1024x1024 image");
    resizeGlC.add("2048x2048 image");
    resizeGlC.add("4096x4096 image");
    resizeGlC.add("8192x8192 image");
    // Index 2 is 512x512, which matches the canvases' initial imageWidth and imageHeight, so no
    // rebuild is needed at start.
    resizeGlC.select(2);
    resizeGlC.addItemListener(this);

    buttonsP.add(showB=new JButton("View"));
    showB.addActionListener(this);
    buttonsP.add(exportB=new JButton("Stereo"));
    exportB.addActionListener(this);

    pack();
    // The frame is sized to 80% of the screen after pack, centred, then moved 20 pixels right and
    // down.
    setSize((int)(abM.ab.screenSize.width*.8),(int)(abM.ab.screenSize.height*.8));
    setLocationRelativeTo(null);
    setLocation(getX()+20,getY()+20);
  }
  

  public void keyTyped(KeyEvent e) {
  }

  public void keyPressed(KeyEvent e) {
    // Both switches contain only a default branch, so no key has any effect.
    switch (e.getKeyCode()) {
    default:
    }

    switch (e.getKeyChar()) {
    default:
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  public void itemStateChanged(ItemEvent e) {
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    displayDelay=0;
    if (e.getSource().equals(resizeGlC)) {
      // Texture size is 2^(index+7): 128 .. 8192
      int newSize=(int)(Math.pow(2,resizeGlC.getSelectedIndex()+7));
      if (newSize>0) {
        // myinit redraws the source image into a buffer of the new size and reloads it as the
        // texture.
        abPhantoLeftGl.imageWidth=newSize; abPhantoLeftGl.imageHeight=newSize; abPhantoLeftGl.myinit();
        abPhantoRightGl.imageWidth=newSize; abPhantoRightGl.imageHeight=newSize; abPhantoRightGl.myinit();
        needRedisplay=true; displayDelay=0;
      }
    } else if (e.getSource().equals(fillModeC)) {
      // Index 1 outlines front faces, index 2 outlines both sides, and every other index fills
      // both sides.
      switch (fillModeC.getSelectedIndex()) {
      default:
       abPhantoLeftGl.setFill(true,true);
       abPhantoRightGl.setFill(true,true);
       break;
      case 1:
       abPhantoLeftGl.setFill(true,false);
       abPhantoRightGl.setFill(true,false);
       break;
      case 2:
       abPhantoLeftGl.setFill(false,false);
       abPhantoRightGl.setFill(false,false);
       break;
      }
      abPhantoLeftGl.redisplay();
      abPhantoRightGl.redisplay();
    }
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  public void insertUpdate(DocumentEvent de) {
    gotUpdate(de);
  }
  public void removeUpdate(DocumentEvent de) {
    gotUpdate(de);
  }
  public void changedUpdate(DocumentEvent de) {
    gotUpdate(de);
  }

  void gotUpdate(DocumentEvent de) {
  }


  void getValuesFromTF(ABPhantoGL agl,boolean isLeft) {
    if (isLeft) {
      // Example: "10" gives camX = -0.1. Float.parseFloat throws NumberFormatException on text
      // that is not a number, and the exception leaves this method with the remaining fields
      // unset.
      agl.camX=-Float.parseFloat(xLeftTF.getText())/100;
    } else {
      agl.camX=-Float.parseFloat(xRightTF.getText())/100;
    }
    agl.camY=Float.parseFloat(yCamTF.getText());
    agl.camZ=Float.parseFloat(zCamTF.getText());

    agl.xrot=Float.parseFloat(rxTF.getText());

    agl.fov=Float.parseFloat(fovTF.getText());
    agl.xyRatio=Float.parseFloat(xyRatioTF.getText());
  }

  void getValuesFromTF() {
    // Both canvases share every field except the horizontal offset. validateFov must run after the
    // fields are copied, because fov and xyRatio are only read when the projection is rebuilt.
    getValuesFromTF(abPhantoLeftGl,true);
    getValuesFromTF(abPhantoRightGl,false);
    abPhantoLeftGl.validateFov();
    abPhantoRightGl.validateFov();
    abPhantoLeftGl.redisplay();
    abPhantoRightGl.redisplay();
  }

  public void actionPerformed(ActionEvent ae) {
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    displayDelay=0;
    if (ae.getSource().equals(showB)) {
      getValuesFromTF();
    } else if (ae.getSource().equals(autoLB)) {
      // true selects the left canvas and false the right one.
      ABPhantoMaker abPhantoMaker=new ABPhantoMaker(this,true);
      abPhantoMaker.show();
    } else if (ae.getSource().equals(autoRB)) {
      ABPhantoMaker abPhantoMaker=new ABPhantoMaker(this,false);
      abPhantoMaker.show();
    } else if (ae.getSource().equals(exportB)) {
      try {
        // Both shots are taken at the current texture size, then buildFinalBI combines them and
        // the view is repainted at once.
        abM.abView.zeroImageTmp();
        abM.abView.leftImage=abPhantoLeftGl.getShot(abPhantoLeftGl.imageWidth,abPhantoLeftGl.imageHeight);
        abM.abView.rightImage=abPhantoRightGl.getShot(abPhantoRightGl.imageWidth,abPhantoRightGl.imageHeight);
        abM.abView.buildFinalBI();
        abM.abView.update(abView.getGraphics());
        abM.requestFocus();
      } catch (Throwable e) { // Catch any exception
        JOptionPane.showMessageDialog(this,  "Une erreur s'est produite : "+e,  "Erreur",JOptionPane.ERROR_MESSAGE );
        System.err.println("Error : "+e);
        abM.abView.zeroImageTmp();
        abM.abView.leftImage=null;
        abM.abView.buildFinalBI();
        abM.abView.update(abView.getGraphics());
      }
    }

    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
}

  public void paint(Graphics g) {
    super.paint(g);
  }


	public void mousePressed(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mouseClicked(MouseEvent e) {
	}
	public void mouseDragged(MouseEvent e) {
	}
	public void mouseMoved(MouseEvent e) {
	}
}
