/*
 * An applet that shows either an "SB" button or, when a tinyimage parameter is given, a thumbnail,
 * and opens a StereoBeePanel viewer when the user clicks. start reads the viewer options and the
 * three colour parameters, go hands them to a fresh panel and loads the file, and paint draws the
 * thumbnail with a highlight ring while the pointer is over it. main runs the same panel on its
 * own, with drag-and-drop file loading.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import net.iharder.dnd.FileDrop;

public class StereoBee extends Applet implements ActionListener, MouseListener, MouseMotionListener {
  Button sbB;
  String fileName, kindView, zoom, desat, fullScreen;
  int bgColor, tinyBGColor, tinySelColor;
  StereoBeePanel sbVP;
  Image tinyImage;
  boolean flagRectangle;
  NumberFormat nf;

  public StereoBee() {
    add(sbB=new Button("SB"));
    sbB.addActionListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
    setCursor(new Cursor(Cursor.HAND_CURSOR));
    sbVP=null;
    zoom=kindView=fileName=null;
    tinyImage=null;
    flagRectangle=false;
    // US locale fixes the decimal separator for parsing colour components, whatever the default
    // locale; the fraction-digit settings only affect formatting.
    nf=NumberFormat.getInstance(Locale.US);
    nf.setMaximumFractionDigits(3);
    nf.setMinimumFractionDigits(3);

    // Colours are packed ARGB ints with full alpha: opaque black backgrounds and an opaque white
    // selection ring until parameters override them.
    bgColor=0xFF000000;
    tinyBGColor=0xFF000000;
    tinySelColor=0xFFFFFFFF;
  }

  // Applet methods..
  public void init() {}

  public void start() {
    String param;
    fileName=getParameter("filename");
    kindView=getParameter("kindview");
    zoom=getParameter("zoom");
    desat=getParameter("desat");
    fullScreen=getParameter("fullscreen");

    if ((param=getParameter("tinyimage")) != null) {
      try {
        // The page address with backslashes turned into slashes, cut after its last slash, so a
        // page ".../pages/view.html" and param "t.jpg" load ".../pages/t.jpg".
        String page=getDocumentBase().toString().replace('\\', '/'), dir=page.substring(0, page.lastIndexOf('/')+1);
        System.err.println("Loading : "+dir+param);
        tinyImage=getImage(new URL(dir+param));
        MediaTracker mt=new MediaTracker(this);
        mt.addImage(tinyImage, 0);
        // Blocks until the image is loaded or has failed, so paint can draw it at once; removeAll
        // then drops the SB button, and it only runs if nothing above threw.
        mt.waitForID(0);
        mt.removeImage(tinyImage);
        removeAll();
      } catch (Throwable t) {
        System.out.println("Error : can't load : "+param);
      }
    }

    if ((param=getParameter("bgcolor")) != null) {
      System.out.println("bgcolor param = "+param);
      try {
        StringTokenizer st=new StringTokenizer(param);
        // Three whitespace-separated numbers give red, green and blue, shifted into one ARGB int;
        // "255 128 0" gives 0xFFFF8000. Each value must be 0 to 255 to stay in its own byte, and
        // fewer than three tokens throws and lands in the fallback.
        bgColor=0xFF000000 |
                  (nf.parse(st.nextToken()).intValue()<<16) |
                  (nf.parse(st.nextToken()).intValue()<<8) |
                  nf.parse(st.nextToken()).intValue();
      } catch (Throwable t) {
        bgColor=0xFF000000;
        System.out.println("Error : can't understand bgcolor param / "+t);
      }
    }

    if ((param=getParameter("tinybgcolor")) != null) {
      System.out.println("tinybgcolor param = "+param);
      try {
        StringTokenizer st=new StringTokenizer(param);
        tinyBGColor=0xFF000000 |
                  (nf.parse(st.nextToken()).intValue()<<16) |
                  (nf.parse(st.nextToken()).intValue()<<8) |
                  nf.parse(st.nextToken()).intValue();
      } catch (Throwable t) {
        tinyBGColor=0xFF000000;
        System.out.println("Error : can't understand tinybgcolor param / "+t);
      }
    }

    if ((param=getParameter("tinyselcolor")) != null) {
      System.out.println("tinyselcolor param = "+param);
      try {
        StringTokenizer st=new StringTokenizer(param);
        tinySelColor=0xFF000000 |
                  (nf.parse(st.nextToken()).intValue()<<16) |
                  (nf.parse(st.nextToken()).intValue()<<8) |
                  nf.parse(st.nextToken()).intValue();
      } catch (Throwable t) {
        // The fallback is white here, matching the constructor default, while both background
        // fallbacks are black.
        tinySelColor=0xFFFFFFFF;
        System.out.println("Error : can't understand tinyselcolor param / "+t);
      }
    }

  }

  public void stop() {}

  public void destroy() {}


  /* MouseListener methods */

  public void mouseClicked(MouseEvent e) {
    go();
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
    // Clearing the flag and repainting within 50 ms removes the highlight ring once the pointer
    // leaves.
    flagRectangle=false;
    repaint(50);
  }

  public void mousePressed(MouseEvent e) {}

  public void mouseReleased(MouseEvent e) {}

  /* MouseMotionListener methods */

  public void mouseDragged(MouseEvent e) {}

  public void mouseMoved(MouseEvent e) {
    // Any movement inside the applet turns the highlight ring on.
    flagRectangle=true;
    repaint(50);
  }

  /* ActionListener method */

  public void actionPerformed(ActionEvent e) {
    if (e.getSource().equals(sbB)) go();
  }

  void go() {
    // Each click builds a new panel and replaces the reference that paint uses.
    sbVP=new StereoBeePanel(false,this);
    System.gc();
    // Only the first letter counts, in any case: "cross" selects item 1, "Parallel" item 2,
    // anything else item 0; a null or empty value leaves the panel's own choice.
    if (kindView != null && kindView.length() > 0) switch (kindView.toUpperCase().charAt(0)) {
      case 'C': sbVP.kindViewC.select(1); break; // cross
      case 'P': sbVP.kindViewC.select(2); break; // parallel
      default: sbVP.kindViewC.select(0);
    }

    if (zoom != null) {
      // The zoom text is passed to the panel's field as it stands, without checking.
      sbVP.flagZoomed=true; sbVP.zoomTF.setText(zoom);
    }

    if (desat != null) sbVP.setDesat(desat);

    // The background colour is set before show and load so the first view uses it.
    sbVP.bgColor=bgColor;
    sbVP.show();
    sbVP.load(fileName);

  }

  public void paint(Graphics g) {
    if (tinyImage != null) {
      // Layers, for a 100x80 applet: the whole area in tinyBGColor, then when highlighted a fill
      // inset by 2 px in tinySelColor, then the image scaled to 92x72 at (4,4), leaving a 2 px
      // selection ring visible.
      g.setColor(new Color(tinyBGColor));
      g.fillRect(0,0,getSize().width,getSize().height);
      if (flagRectangle) {
        g.setColor(new Color(tinySelColor));
        g.fillRect(2,2,getSize().width-4,getSize().height-4);
      }
      g.drawImage(tinyImage,4,4,getSize().width-8,getSize().height-8,this);
    }
    // Also asks any open viewer to repaint within 500 ms.
    if (sbVP != null) sbVP.repaint(500);
  }

  public static void main(String[] args) {
    System.err.println("Starting as an application..");

    StereoBeePanel aSBVP=new StereoBeePanel(true,null);
    try {
      // Makes the panel's imgPanel a drop target; a drop of exactly one file loads that path, and
      // any other count shows an error dialog.
      new FileDrop( aSBVP.imgPanel, new FileDrop.Listener() {
        public void filesDropped( java.io.File[] files ) {
          if (files.length == 1) {
            aSBVP.load(files[0].getPath());
          } else JOptionPane.showMessageDialog(null,"Error : not 1 or 2 images.. !?","Error",JOptionPane.ERROR_MESSAGE);
        }
      } );
    } catch (Throwable t) {
      // Without drag-and-drop the viewer still opens; the failure is only logged.
      System.err.println("Can't add drag and drop capabilities : "+t);
    }
    aSBVP.show();
    // A single command-line argument is loaded as the file path; other argument counts open an
    // empty viewer.
    if (args.length == 1) aSBVP.load(args[0]);
  }
}
