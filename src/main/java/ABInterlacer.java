/*
 * Merges the shared view's left and right fitted images into one stereo image chosen by
 * kindInterlaced. Kind 0 alternates columns between red+blue from one side and green from the
 * other. Kind 2 interleaves whole columns, kinds 3 and 4 place the images side by side with 4
 * swapping them, and any other kind interleaves rows. offset flips which parity takes the left
 * image. When its preconditions fail, getImage returns the view's current image unchanged.
 */
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import javax.swing.JOptionPane;

public class ABInterlacer extends Panel{
	AnaBuilderMain abM;
	ABView abView;

	int offset;
	int kindInterlaced;
	ABInterlacer(AnaBuilderMain abAM,int aKindInterlaced){
		super();
		this.abM=abAM;
		this.abView=abM.abView;

		offset=0;
		kindInterlaced=aKindInterlaced;

	}

	Image getImage(double imgScale){
		Image temp=null;
		BufferedImage bi1;
		BufferedImage bi2;
		// Requires both images, no diff or transparency mode and alternSide 0. Edge detection is
		// allowed only with the side-by-side kinds 3 and 4.
		if(this.abView.leftFitBI!=null && this.abView.rightFitBI!=null && this.abView.flagDiff<=0 && this.abView.flagTransp<=0 && this.abView.alternSide==0 && !(this.abView.flagEdgeDetect>0 && !(this.kindInterlaced==3 || this.kindInterlaced==4))){
			try {




				// Each half is the displayed image scaled by imgScale, so the canvas is 2w wide.
				int w=(int)(this.abView.paintPanel.img.getWidth(null)*imgScale);
				int h=(int)(this.abView.paintPanel.img.getHeight(null)*imgScale);

				BufferedImage img = new BufferedImage(w*2, h,BufferedImage.TYPE_INT_RGB);
				Graphics2D gi2d=(Graphics2D)img.getGraphics();

				// Kind 4 puts the right image on the left.
				if(this.kindInterlaced!=4 ){
					bi1=this.abView.leftFitBI;
					bi2=this.abView.rightFitBI;
				}
				else{
					bi1=this.abView.rightFitBI;
					bi2=this.abView.leftFitBI;
				}



				// When cropped, only the crop rectangle of each source is scaled into its half.
				if(this.abView.flagCropped>0){
					if(this.abView.leftFitBI!=null)gi2d.drawImage(bi1,0, 0, w,h,(int)this.abView.cropRect.x,(int)this.abView.cropRect.y,(int)(this.abView.cropRect.x+this.abView.cropRect.width),(int)(this.abView.cropRect.y+this.abView.cropRect.height),null);
					if(this.abView.rightFitBI!=null)gi2d.drawImage(bi2,w, 0, w*2,h,(int)this.abView.cropRect.x,(int)this.abView.cropRect.y,(int)(this.abView.cropRect.x+this.abView.cropRect.width),(int)(this.abView.cropRect.y+this.abView.cropRect.height),null);
				}
				else{
					if(this.abView.leftFitBI!=null)gi2d.drawImage(bi1,0, 0, w,h,null);
					if(this.abView.rightFitBI!=null)gi2d.drawImage(bi2,w, 0, w,h,null);

				}
				gi2d.dispose();


				// Side-by-side kinds need no per-pixel mixing.
				if(this.kindInterlaced==3 || this.kindInterlaced==4){
					return img;
				}

				int[] pixImg = new int[2*w*h];
				int[] pix2Img = new int[w*h];

				// Rows have stride 2w, so the left pixel is at j+2*row*w and the right one is w
				// further on. For w=100, row 3 and j=5, these are 605 and 705.
				PixelGrabber pixG = new PixelGrabber(img, 0, 0, w*2, h, pixImg, 0, w*2);
				try { pixG.grabPixels(); }
				catch (InterruptedException e) {System.err.println("interrupted waiting for pixels!");return null;}
				if ((pixG.getStatus() & ImageObserver.ABORT) != 0) {
					System.err.println("image fetch aborted or errored");return null;
				}

				for(int row=0; row<h;row++){
					for(int j=0; j<w;j++){
						switch(this.kindInterlaced){
							case 0:
							if((j+this.offset)%2==0){
								// Masked channels cannot carry into each other, so adding them
								// with opaque alpha composes the pixel.
								pix2Img[j+row*w]=0xFF000000 + (pixImg[j+2*row*w] & 0xFF0000) + (pixImg[j+2*row*w+w] & 0x00FF00)+ (pixImg[j+2*row*w] & 0x0000FF);
							}
							else{
								pix2Img[j+row*w]=0xFF000000 + (pixImg[j+2*row*w+w] & 0xFF0000) + (pixImg[j+2*row*w] & 0x00FF00)+ (pixImg[j+2*row*w+w] & 0x0000FF);
							}
							break;
							default:
							// Row parity, shifted by offset, picks the source image.
							if((row+this.offset)%2==0){
								pix2Img[j+row*w]=pixImg[j+2*row*w];
							}
							else{
								pix2Img[j+row*w]=pixImg[j+2*row*w+w];
							}
							break;
							case 2:
							if((j+this.offset)%2==0){
								pix2Img[j+row*w]=pixImg[j+2*row*w];
							}
							else{
								pix2Img[j+row*w]=pixImg[j+2*row*w+w];
							}
							break;
						}
					}
				}

				// MediaTracker waits until the memory image is fully produced, so callers get a
				// ready image.
				temp =this.createImage(new MemoryImageSource(w, h, pix2Img, 0,w));
				MediaTracker aMT= new MediaTracker(this);
				aMT.addImage(temp,0);
				aMT.waitForID(0);
			}
			catch (Throwable e){
				JOptionPane.showMessageDialog(this.abView,"Une erreur s'est produite : " + e, "Erreur", JOptionPane.ERROR_MESSAGE);
				System.out.println("Error when loading : "+e);
				e.printStackTrace();
			}

		}
		else{
			return(this.abView.paintPanel.img);
		}


		return temp;
	}
}
