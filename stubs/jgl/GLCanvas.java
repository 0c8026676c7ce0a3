package jgl;

import java.awt.Canvas;
import java.awt.Graphics;

/** Stand-in for jgl's GLCanvas (see GL): a Canvas that shows the last frame published by glFlush. */
public class GLCanvas extends Canvas {
  protected GL myGL=new GL();
  protected GLU myGLU=new GLU(myGL);
  protected GLUT myUT=new GLUT(myGL);

  public void paint(Graphics g) {
    if (myGL.frame!=null) g.drawImage(myGL.frame,0,0,null);
  }
}
