import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;

public class ABObject {
  BufferedImage leftBI;
  BufferedImage rightBI;
  double        X;
  double        Y;
  double        Z;
  String        link;
  
  ABObject() {
  }  
  
  /**
   * Copies each image by drawing it into a new TYPE_INT_ARGB image, so the clone's pixels are
   * separate. leftBI and rightBI must be non-null.
   */
  ABObject getClone() {
    ABObject r=new ABObject();
             r.X=X;
             r.Y=Y;
             r.Z=Z;
             r.link=link;
    
    r.leftBI=new BufferedImage(leftBI.getWidth(), leftBI.getHeight(), BufferedImage.TYPE_INT_ARGB);
    ((Graphics2D)r.leftBI.getGraphics()).drawImage(leftBI, 0, 0, null);
    r.rightBI=new BufferedImage(rightBI.getWidth(), rightBI.getHeight(), BufferedImage.TYPE_INT_ARGB);
    ((Graphics2D)r.rightBI.getGraphics()).drawImage(rightBI, 0, 0, null);
    return(r);
  }  
    
  /**
   * Writes the object as it stands in a saved picture: positions times scale plus dx, dy, sizes
   * times scale. Coordinates are truncated to int and only leftBI's size is written. A null link is
   * written as "null". Errors are printed, not thrown.
   */
  void save(DataOutputStream dOS, double dx, double dy, double scale) {
    try {
      // Saving : x, y, z, w, h, link
      dOS.writeBytes(
        ""+(int)(X*scale+dx)+" "+(int)(Y*scale+dy)+" "+(int)(Z*scale)+" "+
        (int)(leftBI.getWidth()*scale)+" "+(int)(leftBI.getHeight()*scale)+" "+
        link+"\n");
    } catch(Throwable e) {
      System.err.println("Error : "+e);
    }
  }  
}
