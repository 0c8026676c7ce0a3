/*
 * Draws an image as a texture stretched over a square grid of points, each point with its own
 * height, through a perspective camera on a jgl canvas. init creates the window, builds the
 * texture, flattens the grid, sets the projection, then registers myReshape and display and enters
 * the main loop. Callers set the camera and rotation fields and then call redisplay; validateFov
 * must follow any change to fov or xyRatio. setGS and getGS convert between grid heights and a
 * grayscale picture, and getShot renders into a BufferedImage of a requested size.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import jgl.GLCanvas;

public class ABPhantoGL extends GLCanvas {
	
  /**
   * The grid holds nbPoints by nbPoints points, each storing x, y and height. With the default of
   * 2 it forms a single quad.
   */
  int nbPoints=2;
  float[][][] points=new float[nbPoints][nbPoints][3];
  int wiggle_count=0;
	
	private int texName[]=new int[2];
	
  float xrot,yrot,zrot; // x,y and z angles.
  float fov; // increase this value to have a wider fov.
	float xyRatio;
	
  Image originalImage;
	Image myImage;

  /**
   * Heights from setGS lie in [-1,1], so their spread is at most 2, and with dzMax at 100 display
   * never skips a cell for those heights.
   */
  float dzMax;

  float camX,camY,camZ;

  public ABPhantoGL(Image im) {
		myImage=im;
		originalImage = im;
    dzMax=100;
    xrot=45; yrot=0; zrot=0; camY=0; camX=0; camZ=1.5f; fov=70; xyRatio=2.f;
  }
	
  void setRot(double xr,double yr,double zr) {
    xrot=(float)(xr);
    yrot=(float)(yr);
    zrot=(float)(zr);

    myUT.glutPostRedisplay();
  }

  void redisplay() {
    myUT.glutPostRedisplay();
  }
	
	public void display() {
    int i,j;
    float s0,s1,t0,t1,tmpS,tmpD;

		myGL.glClear(myGL.GL_COLOR_BUFFER_BIT | myGL.GL_DEPTH_BUFFER_BIT);

		// Reset transformations
		myGL.glLoadIdentity();

    // Under fixed-function GL, the later rotations act on vertices first, so the camera offset is
    // applied after the grid is rotated.
    myGL.glTranslatef(-camX,-camY,-camZ);

    myGL.glRotatef(xrot,1,0,0);
    myGL.glRotatef(yrot,0,1,0);
    myGL.glRotatef(zrot,0,0,1);

		myGL.glBindTexture(myGL.GL_TEXTURE_2D, texName[0]);
		myGL.glBegin(myGL.GL_QUADS);
      for (i=0;i<nbPoints-1;i++) {
        for (j=0;j<nbPoints-1;j++) {
          // Skip cells whose depth spread is larger than dzMax
          tmpS=Math.max(points[i][j][2],points[i+1][j][2]);
          tmpD=Math.max(points[i][j+1][2],points[i+1][j+1][2]);
          tmpS=Math.max(tmpS,tmpD);
          // Example: corner heights 0.2, 0.5, -0.1 and 0.4 give a spread of 0.5 - (-0.1) = 0.6.
          tmpD=Math.min(Math.min(points[i][j][2],points[i+1][j][2]),Math.min(points[i][j+1][2],points[i+1][j+1][2]));
          tmpS-=tmpD;
          if (Math.abs(tmpS)>dzMax) continue;
          // Texture coordinates map grid x and y from [-1,1] to [0,1], so x=-1 gives s=0 and x=1
          // gives s=1.
          s0=(1+points[i][j][0])/2;
          t0=(1+points[i][j][1])/2;
          s1=(1+points[i+1][j][0])/2;
          t1=(1+points[i][j+1][1])/2;

          myGL.glTexCoord2f(s0,t0);
          myGL.glVertex3f(points[i][j][0],points[i][j][1],points[i][j][2]);
          myGL.glTexCoord2f(s0,t1);
          myGL.glVertex3f(points[i][j+1][0],points[i][j+1][1],points[i][j+1][2]);
          myGL.glTexCoord2f(s1,t1);
          myGL.glVertex3f(points[i+1][j+1][0],points[i+1][j+1][1],points[i+1][j+1][2]);
          myGL.glTexCoord2f(s1,t0);
          myGL.glVertex3f(points[i+1][j][0],points[i+1][j][1],points[i+1][j][2]);
        }
      }
		myGL.glEnd();

		myGL.glFlush();
	}

  int imageWidth=512;
  int imageHeight=512;

  private byte[][][] image=new byte[imageHeight][imageWidth][3];
	
  void setGS(java.awt.Image img1) {
    BufferedImage bi1=new BufferedImage(nbPoints,nbPoints,BufferedImage.TYPE_INT_RGB);
    Graphics big1=bi1.getGraphics();
    big1.setColor(Color.black);
    big1.fillRect(0,0,nbPoints,nbPoints);

    // Example: for a 200x100 image and nbPoints 2, tSize = min(0.01, 0.02) = 0.01, so the image is
    // drawn 2x1, centred vertically.
    double tSize=Math.min(nbPoints/(double)(img1.getWidth(null)),nbPoints/(double)(img1.getHeight(null)));
    
    big1.drawImage(img1,(int)((nbPoints-img1.getWidth(null)*tSize)/2.),(int)((nbPoints-img1.getHeight(null)*tSize)/2.),(int)(img1.getWidth(null)*tSize),(int)(img1.getHeight(null)*tSize),null);

    int[] pixels1=((DataBufferInt)bi1.getRaster().getDataBuffer()).getData();
    int i,j;
    // Brightness of each pixel (0..765) mapped to a height in [-1,1]
    for (i=0;i<nbPoints;i++) {
      for (j=0;j<nbPoints;j++) {
        // Rows are flipped so that the top image row becomes the largest y. Example: white (765)
        // maps to 1 and black to -1.
        points[i][nbPoints-j-1][2]=2.f*(((pixels1[i+nbPoints*j]>>16)&0xFF)+((pixels1[i+nbPoints*j]>>8)&0xFF)+(pixels1[i+nbPoints*j]&0xFF))/765.f-1.f;
      }
    }
  }

  BufferedImage getGS() {
    BufferedImage bi1=new BufferedImage(nbPoints,nbPoints,BufferedImage.TYPE_INT_RGB);
    Graphics big1=bi1.getGraphics();
    big1.setColor(Color.black);
    big1.fillRect(0,0,nbPoints,nbPoints);
    int[] pixels1=((DataBufferInt)bi1.getRaster().getDataBuffer()).getData();
    int i,j;
    for (i=0;i<nbPoints;i++) {
      for (j=0;j<nbPoints;j++) {
        // This reverses setGS: height 1 gives gray 255 and -1 gives 0, written to all three
        // channels with the 0x010101 multiplier.
        pixels1[i+nbPoints*j]=(0xFF<<24)+0x010101*( (int)((points[i][nbPoints-j-1][2]+1)*255/2.f) );
      }
    }
    return bi1;
  }

  private void makeImage() {
    int i,j;

    // Draw the original image centered on a dark gray background and build the texture bytes from it.
    BufferedImage bi=new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_INT_RGB);
    Graphics big=bi.getGraphics();

    big.setColor(Color.darkGray);
    big.fillRect(0,0,imageWidth,imageHeight);
    try {
      // Waiting on the MediaTracker lets getWidth(null) and getHeight(null) return real sizes
      // below. A failure is only printed.
      MediaTracker mt =new MediaTracker(this);
      mt.addImage(originalImage, 0);
      mt.waitForID(0);
    } catch (Throwable ex) {
      System.out.println("Error : "+ex);
    }
    
    double tSize=Math.min(imageWidth/(double)(originalImage.getWidth(null)),imageHeight/(double)(originalImage.getHeight(null)));

    big.drawImage(originalImage,(int)((imageWidth-originalImage.getWidth(null)*tSize)/2.),(int)((imageHeight-originalImage.getHeight(null)*tSize)/2.),(int)(originalImage.getWidth(null)*tSize),(int)(originalImage.getHeight(null)*tSize),null);

    int[] pixels=((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
    myImage=bi;

    image=new byte[imageHeight][imageWidth][3];
    for (i=0;i<imageWidth;i++) {
      for (j=0;j<imageHeight;j++) {
        // The vertical flip puts the bottom image row first, to match GL's bottom-left texture
        // origin.
        image[i][imageHeight-j-1][0]=(byte)((pixels[i+imageWidth*j]>>16)&0xFF);
        image[i][imageHeight-j-1][1]=(byte)((pixels[i+imageWidth*j]>>8)&0xFF);
        image[i][imageHeight-j-1][2]=(byte)(pixels[i+imageWidth*j]&0xFF);
      }
    }

  }

	void myinit () {
    makeImage();
		myGL.glGenTextures(2, texName);
		myGL.glBindTexture(myGL.GL_TEXTURE_2D, texName[0]);

   // Create Linear Filtered Texture
    myGL.glTexParameterf(myGL.GL_TEXTURE_2D, myGL.GL_TEXTURE_MAG_FILTER, myGL.GL_LINEAR);
    myGL.glTexParameterf(myGL.GL_TEXTURE_2D, myGL.GL_TEXTURE_MIN_FILTER, myGL.GL_LINEAR);

    // Uploads the byte array as an RGB texture of imageWidth by imageHeight.
    myGL.glTexImage2D(myGL.GL_TEXTURE_2D, 0, myGL.GL_RGB, imageWidth, imageHeight, 0, myGL.GL_RGB, myGL.GL_UNSIGNED_BYTE, image );

		myGL.glEnable( myGL.GL_TEXTURE_2D );
		myGL.glShadeModel(myGL.GL_SMOOTH);   // Enable Smooth Shading
		myGL.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);    // Black Background
		myGL.glClearDepth(1.0);    // Depth Buffer Setup
		myGL.glEnable(myGL.GL_DEPTH_TEST);    // Enables Depth Testing
		myGL.glDepthFunc(myGL.GL_LEQUAL);     // The type of depth testing to do

    setFill(true,true);
	}

  void setFill(boolean back,boolean front) {
    if (back) {
      myGL.glPolygonMode(myGL.GL_BACK,myGL.GL_FILL);
    } else {
      myGL.glPolygonMode(myGL.GL_BACK,myGL.GL_LINE);
    }
    if (front) {
      myGL.glPolygonMode(myGL.GL_FRONT,myGL.GL_FILL);
    } else {
      myGL.glPolygonMode(myGL.GL_FRONT,myGL.GL_LINE);
    }
  }

  void initPoints(int nbPoints) {
    int i,j;
    this.nbPoints=nbPoints;
    points=new float[this.nbPoints][this.nbPoints][3];
    for (i=0;i<this.nbPoints;i++) {
      for (j=0;j<this.nbPoints;j++) {
        // Example: nbPoints 3 gives coordinates -1, 0 and 1 on each axis, all at height 0.
        points[i][j][0]=(float)(2.*i/(this.nbPoints-1)-1.);
        points[i][j][1]=(float)(2.*j/(this.nbPoints-1)-1.);
        points[i][j][2]=0;
      }
    }
  }

  void validateFov() {
		myGL.glMatrixMode(myGL.GL_PROJECTION);
		myGL.glLoadIdentity();
		// The near plane is at 0.1 and the far plane at 200. The modelview matrix is left selected
		// and reset for display.
		myGLU.gluPerspective( fov, xyRatio, 0.1f, 200 );
		myGL.glMatrixMode(myGL.GL_MODELVIEW);
    myGL.glLoadIdentity();
  }




	public void myReshape(int w, int h) {
        // set a square viewport
   	myGL.glViewport(0, 0, Math.min(w,h), Math.min(w,h));
		validateFov();
	}


  BufferedImage getShot(int w,int h) {
    // The current size is saved so that the viewport and projection can be restored after drawing
    // into the offscreen image.
    int ow=getWidth();
    int oh=getHeight();
    myReshape(w,h);
    redisplay();
    BufferedImage bi=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    paint(bi.getGraphics());
    myReshape(ow,oh);
    redisplay();
    return bi;
  }

	public void keyboard(char key, int x, int y ) {
		switch(key) {
			case KeyEvent.VK_ESCAPE :
         // Escape ends the whole Java process, not only this canvas.
         System.exit(0);
         break;
		}
	}

	private boolean down = false;
	private int x,y;
	public void mouse(int button, int state, int _x, int _y) {
		if(button == myUT.GLUT_LEFT_BUTTON) {
			if( state == myUT.GLUT_DOWN ) {
				x=_x; y=_y; down=true;
			} else {
				down=false;
			}
		}
	}
	public void motion(int _x, int _y) {
		if(down) {
			// Each pixel of drag turns the view by one degree. Example: dragging 10 pixels right
			// raises yrot by 10.
			yrot-=x-_x;x=_x;
			xrot-=y-_y;y=_y;
      redisplay();
		}
	}

	public  void init() {
		myUT.glutInitWindowSize(300,300);
		myUT.glutInitWindowPosition(0,0);
		// The window must exist before myinit issues GL calls. initPoints then resets the grid to
		// flat, and glutMainLoop comes last.
		myUT.glutCreateWindow( this );
    myinit();

    initPoints(nbPoints);
		validateFov();
		
    myUT.glutReshapeFunc("myReshape");
		myUT.glutDisplayFunc("display");
		myUT.glutMainLoop();
	}
}
