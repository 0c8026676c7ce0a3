package jgl;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Stand-in for the jgl library (OpenGL in pure Java), which is not served by any registry: a small
 * software renderer with only the calls ABPhantoGL makes. Textured quads are projected, clipped at
 * the near plane, split into triangles and filled with a depth test and nearest texel sampling.
 * Other state calls are accepted and ignored.
 */
public class GL {
  public static final int GL_COLOR_BUFFER_BIT=0x4000, GL_DEPTH_BUFFER_BIT=0x100, GL_QUADS=7,
    GL_TEXTURE_2D=0xDE1, GL_TEXTURE_MAG_FILTER=0x2800, GL_TEXTURE_MIN_FILTER=0x2801,
    GL_LINEAR=0x2601, GL_RGB=0x1907, GL_UNSIGNED_BYTE=0x1401, GL_SMOOTH=0x1D01,
    GL_DEPTH_TEST=0xB71, GL_LEQUAL=0x203, GL_FRONT=0x404, GL_BACK=0x405, GL_LINE=0x1B01,
    GL_FILL=0x1B02, GL_MODELVIEW=0x1700, GL_PROJECTION=0x1701;

  int width=1,height=1;
  int[] pixels=new int[1];
  float[] depth=new float[1];
  volatile BufferedImage frame;
  int clearColor;
  float clearDepth=1;
  double[] projection=identity(),modelview=identity(),current=modelview;
  byte[][][] texture;
  double s,t;
  ArrayList<double[]> vertices=new ArrayList<double[]>();
  int nextName=1;

  static double[] identity() {
    return new double[] {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
  }

  /** current = current * m, both row-major 4x4. */
  void mult(double[] m) {
    double[] r=new double[16];
    for (int i=0;i<4;i++)
      for (int j=0;j<4;j++)
        for (int k=0;k<4;k++) r[i*4+j]+=current[i*4+k]*m[k*4+j];
    System.arraycopy(r,0,current,0,16);
  }

  /**
   * x and y are ignored, and the colour buffer is reset to black and the depth buffer cleared,
   * which OpenGL's glViewport leaves alone.
   */
  public void glViewport(int x,int y,int w,int h) {
    width=Math.max(1,w); height=Math.max(1,h);
    pixels=new int[width*height];
    depth=new float[width*height];
    java.util.Arrays.fill(depth,clearDepth);
  }

  public void glMatrixMode(int mode) { current=mode==GL_PROJECTION?projection:modelview; }
  public void glLoadIdentity() { System.arraycopy(identity(),0,current,0,16); }
  public void glTranslatef(float x,float y,float z) { mult(new double[] {1,0,0,x, 0,1,0,y, 0,0,1,z, 0,0,0,1}); }

  public void glRotatef(float angle,float x,float y,float z) {
    double l=Math.sqrt(x*x+y*y+z*z),c=Math.cos(Math.toRadians(angle)),s=Math.sin(Math.toRadians(angle)),d=1-c;
    double a=x/l,b=y/l,e=z/l;
    mult(new double[] {a*a*d+c,a*b*d-e*s,a*e*d+b*s,0, b*a*d+e*s,b*b*d+c,b*e*d-a*s,0,
      e*a*d-b*s,e*b*d+a*s,e*e*d+c,0, 0,0,0,1});
  }

  public void glClearColor(float r,float g,float b,float a) {
    clearColor=((int)(r*255)<<16)|((int)(g*255)<<8)|(int)(b*255);
  }
  public void glClearDepth(double d) { clearDepth=(float)d; }

  public void glClear(int mask) {
    if ((mask&GL_COLOR_BUFFER_BIT)!=0) java.util.Arrays.fill(pixels,clearColor);
    if ((mask&GL_DEPTH_BUFFER_BIT)!=0) java.util.Arrays.fill(depth,clearDepth);
  }

  public void glGenTextures(int n,int[] names) { for (int i=0;i<n;i++) names[i]=nextName++; }
  /**
   * The name is ignored, so every quad uses the last image given to glTexImage2D, unlike OpenGL,
   * which keeps one texture per bound name.
   */
  public void glBindTexture(int target,int name) {}
  public void glTexParameterf(int target,int name,float value) {}
  /**
   * Ignored, so depth testing and texturing are always on here; OpenGL starts with both off until
   * enabled.
   */
  public void glEnable(int cap) {}
  public void glShadeModel(int mode) {}
  /**
   * Ignored: a fragment always passes when its depth is equal or nearer (as GL_LEQUAL), whereas
   * OpenGL defaults to GL_LESS.
   */
  public void glDepthFunc(int func) {}
  /**
   * Ignored: polygons are always filled, never drawn as GL_LINE outlines.
   */
  public void glPolygonMode(int face,int mode) {}

  /** Keeps the texture as pixels[s][t][rgb]. */
  public void glTexImage2D(int target,int level,int internal,int w,int h,int border,int format,int type,byte[][][] pixels) {
    texture=pixels;
  }

  /**
   * The mode is ignored: every four vertices are drawn as a quad.
   */
  public void glBegin(int mode) { vertices.clear(); }
  public void glTexCoord2f(float s,float t) { this.s=s; this.t=t; }

  public void glVertex3f(float x,float y,float z) {
    double[] v=new double[6];
    for (int i=0;i<4;i++) {
      double e=modelview[i*4]*x+modelview[i*4+1]*y+modelview[i*4+2]*z+modelview[i*4+3];
      for (int j=0;j<4;j++) v[j]+=projection[j*4+i]*e;
    }
    v[4]=s; v[5]=t;
    vertices.add(v);
    if (vertices.size()==4) {
      quad(vertices);
      vertices.clear();
    }
  }

  public void glEnd() { vertices.clear(); }

  public void glFlush() {
    BufferedImage bi=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
    bi.setRGB(0,0,width,height,pixels,0,width);
    frame=bi;
  }

  /** Clips the clip-space polygon at the near plane (z >= -w), maps it to the window and fills it as a fan. */
  void quad(ArrayList<double[]> in) {
    ArrayList<double[]> p=new ArrayList<double[]>();
    for (int i=0;i<in.size();i++) {
      double[] a=in.get(i),b=in.get((i+1)%in.size());
      double da=a[2]+a[3],db=b[2]+b[3];
      if (da>=0) p.add(a);
      if ((da>=0)!=(db>=0)) {
        double[] c=new double[6];
        for (int j=0;j<6;j++) c[j]=a[j]+da/(da-db)*(b[j]-a[j]);
        p.add(c);
      }
    }
    // window x, row (y down), depth in [0,1], then 1/w, s/w and t/w for perspective-correct texturing
    double[][] w=new double[p.size()][];
    for (int i=0;i<w.length;i++) {
      double[] v=p.get(i);
      w[i]=new double[] {(v[0]/v[3]+1)/2*width,(1-v[1]/v[3])/2*height,(v[2]/v[3]+1)/2,1/v[3],v[4]/v[3],v[5]/v[3]};
    }
    for (int i=1;i+1<w.length;i++) triangle(w[0],w[i],w[i+1]);
  }

  void triangle(double[] a,double[] b,double[] c) {
    double area=(b[0]-a[0])*(c[1]-a[1])-(b[1]-a[1])*(c[0]-a[0]);
    if (area==0) return;
    int x0=Math.max(0,(int)Math.floor(Math.min(a[0],Math.min(b[0],c[0]))));
    int x1=Math.min(width-1,(int)Math.ceil(Math.max(a[0],Math.max(b[0],c[0]))));
    int y0=Math.max(0,(int)Math.floor(Math.min(a[1],Math.min(b[1],c[1]))));
    int y1=Math.min(height-1,(int)Math.ceil(Math.max(a[1],Math.max(b[1],c[1]))));
    for (int y=y0;y<=y1;y++) {
      double py=y+.5;
      for (int x=x0;x<=x1;x++) {
        double px=x+.5;
        double la=((b[0]-px)*(c[1]-py)-(b[1]-py)*(c[0]-px))/area;
        double lb=((c[0]-px)*(a[1]-py)-(c[1]-py)*(a[0]-px))/area;
        double lc=1-la-lb;
        if (la<-1e-9 || lb<-1e-9 || lc<-1e-9) continue;
        double z=la*a[2]+lb*b[2]+lc*c[2];
        int k=x+y*width;
        if (z>depth[k]) continue;
        depth[k]=(float)z;
        double iw=la*a[3]+lb*b[3]+lc*c[3];
        pixels[k]=texel((la*a[4]+lb*b[4]+lc*c[4])/iw,(la*a[5]+lb*b[5]+lc*c[5])/iw);
      }
    }
  }

  int texel(double s,double t) {
    if (texture==null) return 0xFFFFFF;
    int i=Math.max(0,Math.min(texture.length-1,(int)Math.floor(s*texture.length)));
    int j=Math.max(0,Math.min(texture[i].length-1,(int)Math.floor(t*texture[i].length)));
    byte[] c=texture[i][j];
    return ((c[0]&0xFF)<<16)|((c[1]&0xFF)<<8)|(c[2]&0xFF);
  }
}
