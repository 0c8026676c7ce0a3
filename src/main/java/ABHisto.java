/*
 * Counts how often each red, green, blue, brightness, saturation and hue value occurs in the
 * cropped image of the shared view, and draws the six distributions as stacked bands in a small
 * window. buildProfiles fills the count arrays and their maxima in one pass over the pixels, and
 * paint then scales every bar against those maxima. buildProfiles must therefore run before the
 * window is painted. The HSB scratch buffer is static, so every instance shares it.
 */
import com.sun.jimi.core.Jimi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.DataBufferInt;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ABHisto extends JFrame
{
	AnaBuilderMain abM;
	ABView abView;
	JPanel curvePanel;

	/**
	 * Scratch output for Color.RGBtoHSB, overwritten for each pixel and shared across all
	 * instances.
	 */
	static float aHSB[]=new float[3];
	/**
	 * Count per 8-bit channel value, indexed 0..255.
	 */
	double reds[];
	double greens[];
	double blues[];

	/**
	 * Largest count in each array, used so the tallest bin fills its whole band.
	 */
	double redMax;
	double greenMax;
	double blueMax;

	/**
	 * Hue has one bin per degree (360); saturation and brightness use 256 bins each.
	 */
	double hues[];
	double sats[];
	double lums[];
	double satMax;
	double hueMax;
	double lumMax;

	/**
	 * One fully saturated, half-brightness colour per hue degree, filled in buildProfiles and used
	 * to colour the hue bars.
	 */
	int[] colorsHue;


	public ABHisto(AnaBuilderMain abM){
		super();


		this.abM=abM;
		abView=abM.abView;

		setIconImage(Jimi.getImage("ABImages/histoIco.jpg",16));

		reds=new double[256];
		greens=new double[256];
		blues=new double[256];

		lums=new double[256];
		hues=new double[360];
		sats=new double[256];

		colorsHue= new int[360];

		getContentPane().removeAll();
		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(curvePanel= new JPanel(),BorderLayout.CENTER);

		pack();
		// The width gives about one pixel per bin, and the height is 80% of the screen height.
		setSize(255, (int)(abM.ab.screenSize.height*0.8));

	}


	/**
	 * Reads the cropped image as a packed int array, which assumes a DataBufferInt raster whose
	 * row stride equals the crop width. It always returns 0.
	 */
	int buildProfiles(){
		int cropW=(int)(abView.cropRect.width);
		int cropH=(int)(abView.cropRect.height);

		int pix;
		int data[];

		int xr;
		int xg;
		int xb;

		data=((DataBufferInt)abView.getCropped().getRaster().getDataBuffer()).getData();





		blueMax=0;
		greenMax=0;
		redMax=0;

		lumMax=0;
		hueMax=0;
		satMax=0;

		for(int i=0; i<256;i++){
			this.reds[i]=0;
			this.greens[i]=0;
			this.blues[i]=0;
		}

		for(int i=0; i<360;i++){
			this.hues[i]=0;
			this.colorsHue[i]=Color.HSBtoRGB((float)(i)/360,1f,0.5f);
		}





		for(int i=0; i<256;i++){
			this.sats[i]=0;
			this.lums[i]=0;
		}




		for(int y=0;y<cropH;y++){
			for(int x=0;x<cropW;x++){
				// Row-major index into the packed pixel array.
				int xy=x+cropW*y;

				pix=(data[xy]);
				// Unpacks the channels; for example, 0xFF336699 gives xr=51, xg=102, xb=153.
				xr=(pix >> 16 ) & 0xFF;
				xg=(pix >> 8 ) & 0xFF;
				xb=pix  & 0xFF;

				this.reds[xr]++;
				this.greens[xg]++;
				this.blues[xb]++;

				// Maxima are tracked during counting, so no second scan is needed.
				if(this.reds[xr]>this.redMax)this.redMax=this.reds[xr];
				if(this.greens[xg]>this.greenMax)this.greenMax=this.greens[xg];
				if(this.blues[xb]>this.blueMax)this.blueMax=this.blues[xb];

				Color.RGBtoHSB(xr,xg,xb,aHSB);
				// HSB components lie in [0,1] and are scaled to bin indices. Pure red (255,0,0)
				// gives hue 0, saturation 1 and brightness 1, so it lands in hues[0], sats[255]
				// and lums[255].
				this.sats[(int)(aHSB[1]*255)]++;
				this.hues[(int)(aHSB[0]*360)]++;
				this.lums[(int)(aHSB[2]*255)]++;

				if(this.sats[(int)(aHSB[1]*255)]>this.satMax)this.satMax=this.sats[(int)(aHSB[1]*255)];
				if(this.hues[(int)(aHSB[0]*360)]>this.hueMax)this.hueMax=this.hues[(int)(aHSB[0]*360)];
				if(this.lums[(int)(aHSB[2]*255)]>this.lumMax)this.lumMax=this.lums[(int)(aHSB[2]*255)];
			}
		}

		return 0;
	}

	/**
	 * Splits curvePanel into six bands of height/6, where band k has its baseline at k*height/6. A
	 * bin's bar height is height/6*count/max. For example, with height 600, reds[i]=50 and
	 * redMax=200, the bar is 25 px tall and starts at y=75.
	 */
	public void paint(Graphics imgGraphics) {
		super.paint(imgGraphics);
		int width;
		int height;

		int count=0;
		width=curvePanel.getSize().width;
		height=curvePanel.getSize().height;
		Graphics g = curvePanel.getGraphics();

		g.setColor(Color.black);
		g.fillRect(0,0,width,height);
		g.setColor(Color.red);
		g.drawLine(0,(int)(height/6.*1),width,(int)(height/6.*1));
		g.drawString("Red",10,10+(int)(height/6.*0));

		for(int i=0; i<255;i++){
			g.setColor(new Color(i<<16));
			g.fillRect((int)(width*(i/255.)),(int)(height/6.*(1-this.reds[i]/this.redMax)),(int)(1+width/255.),(int)(height/6.*(this.reds[i]/this.redMax)));
			g.setColor(Color.red);
			// Joins the tops of neighbouring bins; it reads bin i+1, which is why the loop stops
			// one short of the array length.
			g.drawLine((int)(width*(i/255.)),(int)(height/6.*(1-this.reds[i]/this.redMax)),(int)(width*((i+1)/255.)),(int)(height/6.*(1-this.reds[i+1]/this.redMax)));
		}

		g.setColor(Color.green);
		g.drawLine(0,(int)(height/6.*2),width,(int)(height/6.*2));
		g.drawString("Green",10,10+(int)(height/6.*1));

		for(int i=0; i<255;i++){
			g.setColor(new Color(i<<8));
			g.fillRect((int)(width*(i/255.)),(int)(height/6.*(2-this.greens[i]/this.greenMax)),(int)(1+width/255.),(int)(height/6.*(this.greens[i]/this.greenMax)));
			g.setColor(Color.green);
			g.drawLine((int)(width*(i/255.)),(int)(height/6.*(2-this.greens[i]/this.greenMax)),(int)(width*((i+1)/255.)),(int)(height/6.*(2-this.greens[i+1]/this.greenMax)));
		}


		g.setColor(Color.blue);
		g.drawLine(0,(int)(height/6.*3),width,(int)(height/6.*3));
		g.drawString("Blue",10,10+(int)(height/6.*2));

		for(int i=0; i<255;i++){
			g.setColor(new Color(i));
			g.fillRect((int)(width*(i/255.)),(int)(height/6.*(3-this.blues[i]/this.blueMax)),(int)(1+width/255.),(int)(height/6.*(this.blues[i]/this.blueMax)));
			g.setColor(Color.blue);
			g.drawLine((int)(width*(i/255.)),(int)(height/6.*(3-this.blues[i]/this.blueMax)),(int)(width*((i+1)/255.)),(int)(height/6.*(3-this.blues[i+1]/this.blueMax)));
		}

		/*----lum------*/
		g.setColor(Color.white);
		g.drawLine(0,(int)(height/6.*4),width,(int)(height/6.*4));
		g.drawString("Brigthness",10,10+(int)(height/6.*3));

		for(int i=0; i<255;i++){
			g.setColor(new Color((i<<16)| (i<<8) |(i)));
			g.fillRect((int)(width*(i/255.)),(int)(height/6.*(4-this.lums[i]/this.lumMax)),(int)(1+width/255.),(int)(height/6.*(this.lums[i]/this.lumMax)));
			g.setColor(Color.white);
			g.drawLine((int)(width*(i/255.)),(int)(height/6.*(4-this.lums[i]/this.lumMax)),(int)(width*((i+1)/255.)),(int)(height/6.*(4-this.lums[i+1]/this.lumMax)));
		}

		/*----sat------*/
		g.setColor(Color.white);
		g.drawLine(0,(int)(height/6.*5),width,(int)(height/6.*5));
		g.drawString("Saturation",10,10+(int)(height/6.*4));

		for(int i=0; i<255;i++){
			// A grey that fades from white to black, with one channel forced to 255 in rotation:
			// i%3 of 0, 1 and 2 picks blue, green and red. For i=0 the result is white.
			g.setColor(new Color( ((255-i)<<16)| ((255-i)<<8) |(255-i) | (255<<((i%3)*8))));
			g.fillRect((int)(width*(i/255.)),(int)(height/6.*(5-this.sats[i]/this.satMax)),(int)(1+width/255.),(int)(height/6.*(this.sats[i]/this.satMax)));
			g.setColor(Color.white);
			g.drawLine((int)(width*(i/255.)),(int)(height/6.*(5-this.sats[i]/this.satMax)),(int)(width*((i+1)/255.)),(int)(height/6.*(5-this.sats[i+1]/this.satMax)));
		}

		/*----hue------*/
		g.setColor(Color.white);
		g.drawLine(0,(int)(height/6.*6),width,(int)(height/6.*6));
		g.drawString("Hue",10,10+(int)(height/6.*5));

		for(int i=0; i<359;i++){
			g.setColor(new Color(this.colorsHue[i]));
			g.fillRect((int)(width*(i/360.)),(int)(height/6.*(6-this.hues[i]/this.hueMax)),(int)(1+width/360.),(int)(height/6.*(this.hues[i]/this.hueMax)));
			g.setColor(Color.white);
			g.drawLine((int)(width*(i/360.)),(int)(height/6.*(6-this.hues[i]/this.hueMax)),(int)(width*((i+1)/360.)),(int)(height/6.*(6-this.hues[i+1]/this.hueMax)));
		}
		// Released because it came from getGraphics rather than from the paint argument.
		g.dispose();
	}
}
