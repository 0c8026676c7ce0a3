import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;

/**
 * Start class of the anaglyph builder: opens the main window. The program's home (jarPath) is the
 * folder it is started from; resources, Preferences.par and temporary pictures live there.
 */
public class AnaBuilder {
  static AnaBuilderMain anaBuilderMain;
  static String _VERSION = "1.0";
  Dimension screenSize;
  String jarPath;
  JFrame frameMain;
  // Picture shown while no image is loaded: a blank placeholder
  Image clownA;

  AnaBuilder() {
    screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    jarPath = new File(System.getProperty("user.dir")).getAbsolutePath();
    clownA = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    frameMain = new JFrame("AnaBuilder " + _VERSION);
    frameMain.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    new AnaBuilderMain(this);
    frameMain.setJMenuBar(anaBuilderMain.menuBar);
    frameMain.getContentPane().add(anaBuilderMain, BorderLayout.CENTER);
    frameMain.setSize((int) (screenSize.width * 0.8), (int) (screenSize.height * 0.8));
    frameMain.setLocationRelativeTo(null);
    frameMain.setVisible(true);
    anaBuilderMain.requestFocus();
  }

  public static void main(String[] args) {
    new AnaBuilder();
  }
}
