package jgl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for jgl's GLUT (see GL): the window is the canvas itself, and the reshape and display
 * callbacks are its public methods, called by name.
 */
public class GLUT {
  public static final int GLUT_LEFT_BUTTON=0, GLUT_DOWN=0;

  GL gl;
  Component window;
  int width=300,height=300;
  Method reshape,display;

  public GLUT(GL gl) { this.gl=gl; }

  public void glutInitWindowSize(int w,int h) { width=w; height=h; }
  public void glutInitWindowPosition(int x,int y) {}

  public void glutCreateWindow(Component c) {
    window=c;
    c.setSize(width,height);
    c.setPreferredSize(new Dimension(width,height));
  }

  /** Calls the reshape method at once with the window size, and again on each resize followed by a redisplay. */
  public void glutReshapeFunc(String name) {
    reshape=find(name,int.class,int.class);
    call(reshape,window.getWidth(),window.getHeight());
    window.addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          call(reshape,window.getWidth(),window.getHeight());
          glutPostRedisplay();
        }
      });
  }

  public void glutDisplayFunc(String name) { display=find(name); }

  public void glutPostRedisplay() {
    if (display!=null) call(display);
    window.repaint();
  }

  public void glutMainLoop() { glutPostRedisplay(); }

  Method find(String name,Class<?>... types) {
    try {
      return window.getClass().getMethod(name,types);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(e);
    }
  }

  void call(Method m,Object... args) {
    try {
      m.invoke(window,args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
      throw new RuntimeException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
