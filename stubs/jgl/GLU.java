package jgl;

/** Stand-in for jgl's GLU (see GL): only gluPerspective, multiplied into the current matrix. */
public class GLU {
  GL gl;

  public GLU(GL gl) { this.gl=gl; }

  public void gluPerspective(double fovy,double aspect,double near,double far) {
    double f=1/Math.tan(Math.toRadians(fovy)/2);
    gl.mult(new double[] {f/aspect,0,0,0, 0,f,0,0, 0,0,(far+near)/(near-far),2*far*near/(near-far), 0,0,-1,0});
  }
}
