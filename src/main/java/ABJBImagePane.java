/*
 * Shows one image centred in a label, scaled down to fit a 480 by 360 box with its aspect ratio
 * kept, falling back to a built-in image when no path is given or loading fails.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
* Pane which contains an image, scaled down to fit 480x360, or a default image
*/

  
public class ABJBImagePane extends JLabel
{
    AnaBuilderMain abM;
    ABView abView;
  private ImageIcon imageIcon;
  private Image image, imageResized;
	private int imageWidth;
	private int imageHeight;

  public ABJBImagePane(AnaBuilderMain abMain, String imgPath) 
  {
  super();
  abM=abMain;
  abView = abMain.abView;
  setHorizontalAlignment(SwingConstants.CENTER);
  // Any failure here leaves the label without an icon.
  try 
  {
      Image img = null;
      ImageIcon iIcon=null;
      int w, h;
      if(imgPath != null)
      try 
      { img = abM.loadImage(imgPath,false);
      }
      catch(Throwable e) 
      {
          img = null;
      }
      if(img == null)
      {	img = abM.ab.clownA;
      }
      w = img.getWidth(null);
      h = img.getHeight(null);
	// These record the size before scaling.
	setImageWidth(w);
	setImageHeight(h);
      float ww = ABJBType.toFloat(w);
      float wh = ABJBType.toFloat(h);
      float rw = 480f; // width of the rectangle
      float rh = 360f;
      if(w * h != 0) 
      {	if (ww > rw) 
	{	wh = rw / ww * wh;
	    ww = rw;
	}	  
	if (wh > rh) 
	{	ww = rh / wh * ww;
	    wh = rh; 
	}
	w = ABJBType.toInt(ww);
	h = ABJBType.toInt(wh);
	BufferedImage bImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	bImage.getGraphics().drawImage(img, 0, 0, w, h, null);
	iIcon = new ImageIcon(bImage);
      }
      imageIcon=iIcon;
      setIcon(imageIcon);
  }
  catch (Throwable e) {}
}

	public int getImageWidth()
	{
		return imageWidth;
	}

	public void setImageWidth( int iw )
	{
		imageWidth = iw;
	}
	
	public int getImageHeight()
	{
		return imageHeight;
	}

	public void setImageHeight( int ih )
	{
		imageHeight = ih;
	}
	
}
