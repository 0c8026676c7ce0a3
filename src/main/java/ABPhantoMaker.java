/*
 * Lets the user click the four corners of a square on a scaled copy of the left or right fitted
 * image, then fits an ABPhantoGL view to it. On Go, go() draws a white corner marker for each
 * click into an image at most 512 pixels on a side and hands it to the renderer. It then
 * repeatedly takes shots and nudges xrot, camX, xyRatio, fov and camY until every step size has
 * shrunk. The results are written into abPh's text fields. The click list, renderer and result
 * frame are kept between presses.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ABPhantoMaker extends JFrame
	implements ActionListener, MouseListener, MouseMotionListener
{
	ABPhanto abPh;
	/**
	 * Clicks in mainP coordinates; the first four set the square that go() fits.
	 */
	Vector points = new Vector();
	Vector pointsFrame = new Vector();
	JScrollPane scroller;
	JPanel mainP;
	JButton goB;
	BufferedImage myImg;
	/**
	 * Built on the first successful Go; go() reads shots from it and changes its parameters
	 * directly.
	 */
	ABPhantoGL abPhantoGl;

	boolean left;

	ABPhantoMaker(ABPhanto abPh, boolean left)
	{
		this.abPh = abPh;
		addWindowListener(new MakerWindowListener(this));
		this.getContentPane().removeAll();
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(mainP=new JPanel(), BorderLayout.CENTER);
		this.mainP.addMouseListener(this);
		this.getContentPane().add(goB = new JButton("Go"), BorderLayout.SOUTH);
		this.goB.addActionListener(this);

		this.left = left;
		if(this.left)
			this.myImg = this.abPh.abView.leftFitBI;
		else
			this.myImg = this.abPh.abView.rightFitBI;

		// The frame is packed, sized to 80% of the screen and shown before mainP's size is read
		// below, because an unshown panel reports zero width and height.
		this.pack();
		this.setSize((int)(this.abPh.abM.ab.screenSize.width*0.8),
			(int)(this.abPh.abM.ab.screenSize.height*0.8));
		this.setLocationRelativeTo(null);
		this.setLocation(this.getX()+20,
			this.getY()+20);
		this.show();

		// The image is fitted to the panel at 90% with a margin of 5% of the width on each side;
		// e.g. a 1600x1200 source in an 800x600 panel gives scale 0.5, w=720, h=540, margin 36, a
		// 792x612 image.
		double sourceW = this.myImg.getWidth(),
			sourceH = this.myImg.getHeight();
		double scaleW = mainP.getWidth()/sourceW,
			scaleH = mainP.getHeight()/sourceH;
		double scale = Math.min(scaleW, scaleH);
		int w = (int)(scale*sourceW*0.9), h = (int)(scale*sourceH*0.9);
		int margin = (int)(w*0.05);
		BufferedImage newImg = new BufferedImage(w+margin*2, h+margin*2,
			BufferedImage.TYPE_INT_RGB);
		newImg.getGraphics().drawImage(this.myImg,
			margin, margin, w, h, null);
		this.myImg = newImg;
	}

	public void mousePressed(MouseEvent e)
	{
		if(this.points.size()<4)
			this.points.add(new Point(e.getX(), e.getY()));
		else
			this.pointsFrame.add(new Point(e.getX(), e.getY()));
		this.repaint();
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
	}

	public void mouseMoved(MouseEvent e)
	{
	}

	/**
	 * Created once, so later Go presses skip the marker setup and refit from the renderer's
	 * current values.
	 */
	JFrame aFrame;
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource().equals(goB))
			go();
	}

	void go()
	{
		// Shot size keeps the image's aspect with the long side at 512; e.g. 792x612 gives
		// 512x395.
		double w0 = this.myImg.getWidth(),
			h0 = this.myImg.getHeight(),
			wh0 = Math.max(w0, h0);
		int newW = (int)(512*w0/wh0);
		int newH = (int)(512*h0/wh0);
		if(this.aFrame==null)
		{
			if(this.points.size()!=4)
			{
				JOptionPane.showMessageDialog(null,
					"Error : you must draw a square (4 points).. !?",
					"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			this.aFrame = new MakerFrame(this);
			JPanel aPanel = new JPanel();
			BufferedImage abFitBI = new BufferedImage(newW, newH,
				BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = abFitBI.getGraphics();
			// center of the clicked points, scaled to the shot size
			double cx = 0, cy = 0;
			for(int i=0; i<this.points.size(); i++)
			{
				Point p = (Point)this.points.elementAt(i);
				// Clicks map directly to myImg pixels because paint() draws it at the panel
				// origin.
				double pX = 512*p.x/wh0;
				double pY = 512*p.y/wh0;
				cx += pX; cy += pY;
			}
			// Dividing by 4 matches the check above that exactly four points exist.
			cx /= 4;
			cy /= 4;
			g.setColor(Color.white);
			for(int i=0; i<this.points.size(); i++)
			{
				Point p = (Point)this.points.elementAt(i);
				double pX = 512*p.x/wh0;
				double pY = 512*p.y/wh0;
				// Each 5x5 marker is drawn inward from its corner. A point lying exactly on the
				// centre's row or column gets no marker.
				if(pX<cx && pY<cy)
					g.fillRect((int)pX, (int)pY, 5, 5);
				else if(pX>cx && pY<cy)
					g.fillRect((int)pX-5, (int)pY, 5, 5);
				else if(pX<cx && pY>cy)
					g.fillRect((int)pX, (int)pY-5, 5, 5);
				else if(pX>cx && pY>cy)
					g.fillRect((int)pX-5, (int)pY-5, 5, 5);
			}
			this.aFrame.getContentPane().removeAll();
			this.aFrame.getContentPane().setLayout(new BorderLayout());
			this.aFrame.getContentPane().add(aPanel, BorderLayout.CENTER);
			this.abPhantoGl = new ABPhantoGL(abFitBI);
			this.abPh.getValuesFromTF(this.abPhantoGl, this.left);
			aPanel.add(this.abPhantoGl);
			this.abPhantoGl.init();
			this.aFrame.pack();
			this.aFrame.setSize(640, 480);
			this.aFrame.setLocationRelativeTo(null);
			this.aFrame.setLocation(this.getX()+20,
				this.getY()+20);
			this.aFrame.setVisible(true);
		}
		// Each parameter has a last direction and a divisor. When the direction flips, the divisor
		// grows by 1.5, so the step shrinks around the target.
		int dirXRot = 0;
		int dirCamXPos = 0;
		int dirXYRatio = 0;
		int dirFOVRatio = 0;
		int dirCamYPos = 0;
		final double fastAcceleration = 1.5;
		double mulXRot = 1, mulCamXPos = 1, mulXYRatio = 1, 
			mulFOVRatio = 1, mulCamYPos = 1;
		float stepXRot = 1, stepCamXPos = 0.01f,
			stepXYRatio = 0.05f, stepFOVRatio = 1, stepCamYPos = 0.01f;
		// two passes (draft, then fine): nudge each parameter toward the
		// clicked square; a parameter's step shrinks each time its direction flips
		for(int typ=0; typ<2; typ++)
		{
			mulXRot = mulCamXPos = mulXYRatio = mulFOVRatio = mulCamYPos = 
				1;
			boolean noChanges = false;
			int step = 0;
			while(!noChanges)
			{
				// Bright pixels are those whose low byte (blue) exceeds 0xc0; their
				// integer-averaged position is the marker centre.
				BufferedImage bi = abPhantoGl.getShot(newW, newH);
				int[] b = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
				int cX = 0, cY = 0, cXY=0;
				for(int x=0; x<newW; x++)
				for(int y=0; y<newH; y++)
				if((b[x+y*newW]&0xff)>0xc0)
				{
					cX += x;
					cY += y;
					cXY++;
				}
				// A shot with no bright pixels ends go() with no message and no values written.
				if(cXY<=0) return;
				cX /= cXY; cY /= cXY;
				// Extremes per quadrant: left and top edges for top-left, right and top for
				// top-right, left and bottom for bottom-left, right and bottom for bottom-right.
				int 	tlX0=newW, tlY0=newH, 
					trX1=0, trY0=newH, 
					blX0=newW, blY1=0,
					brX1=0, brY1=0;
				int 	tlXY=0, trXY=0, blXY=0, brXY=0;
				for(int x=0; x<newW; x++)
				for(int y=0; y<newH; y++)
				if((b[x+y*newW]&0xff)>0xc0)
				{
					// Strict comparisons leave pixels on the centre's row or column out of every
					// quadrant.
					if(x<cX && y<cY)
					{
						tlXY++;
						if(x<tlX0)
							tlX0 = x;
						if(y<tlY0)
							tlY0 = y;
					}
					if(x>cX && y<cY)
					{
						trXY++;
						if(x>trX1)
							trX1 = x;
						if(y<trY0)
							trY0 = y;
					}
					if(x<cX && y>cY)
					{
						blXY++;
						if(x<blX0)
							blX0 = x;
						if(y>blY1)
							blY1 = y;
					}
					if(x>cX && y>cY)
					{
						brXY++;
						if(x>brX1)
							brX1 = x;
						if(y>brY1)
							brY1 = y;
					}
	
				}
				if(tlXY<=0 || trXY<=0 || blXY<=0 || brXY<=0)
				{
					JOptionPane.showMessageDialog(null,
						"Error : can't find the square.. !?",
						"Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Top width greater than bottom width lowers xrot; otherwise it is raised.
				if(Math.abs(trX1-tlX0)>Math.abs(brX1-blX0))
				{
					if(dirXRot>0)
					{
						if(mulXRot<1024)
							mulXRot *= fastAcceleration;
					}
					dirXRot = -1;
					abPhantoGl.xrot = (float)(
					abPhantoGl.xrot -
						stepXRot/mulXRot);
				}
				else 
				{
					if(dirXRot<0)
					{
						if(mulXRot<1024)
							mulXRot *= fastAcceleration;
					}
					dirXRot = 1;
					abPhantoGl.xrot = (float)(
					abPhantoGl.xrot +
					 stepXRot/mulXRot);
				}
				// Both top edges right of the bottom ones raise camX; both left lower it.
				if(tlX0>blX0 && trX1>brX1)
				{
					if(dirCamXPos<0)
					{
						if(mulCamXPos<1024)
							mulCamXPos *= 
							fastAcceleration;
					}
					dirCamXPos = 1;
					abPhantoGl.camX = (float)(
					abPhantoGl.camX +
					 stepCamXPos/mulCamXPos);
				}
				else if(tlX0<blX0 && trX1<brX1)
				{
					if(dirCamXPos>0)
					{
						if(mulCamXPos<1024)
							mulCamXPos *= 
							fastAcceleration;
					}
					dirCamXPos = -1;
					abPhantoGl.camX = (float)(
					abPhantoGl.camX -
					 stepCamXPos/mulCamXPos);
				}
				else
				{
					// With mixed or equal edges camX stays put, and the divisor grows without the
					// 1024 cap.
					mulCamXPos *= fastAcceleration;
				}
				
				// Width against height drives xyRatio toward a square shape.
				if(Math.abs(trX1-tlX0)>Math.abs(blY1-tlY0))
				{
					if(dirXYRatio<0)
					{
						if(mulXYRatio<1024)
							mulXYRatio *= 
							fastAcceleration;
					}
					dirXYRatio = 1;
					abPhantoGl.xyRatio = (float)(
					abPhantoGl.xyRatio +
					 stepXYRatio/mulXYRatio);
				}
				else
				{
					if(dirXYRatio>0)
					{
						if(mulXYRatio<1024)
							mulXYRatio *= 
							fastAcceleration;
					}
					dirXYRatio = -1;
					abPhantoGl.xyRatio = (float)(
					abPhantoGl.xyRatio -
					 stepXYRatio/mulXYRatio);
				}
				// fov is moved until the top edge spans about half the shot width.
				if(Math.abs(trX1-tlX0)>0.5*newW)
				{
					if(dirFOVRatio<0)
					{
						if(mulFOVRatio<1024)
							mulFOVRatio *= 
							fastAcceleration;
					}
					dirFOVRatio = 1;
					abPhantoGl.fov = (float)(
					abPhantoGl.fov +
					 stepFOVRatio/mulFOVRatio);
				}
				else
				{
					if(dirFOVRatio>0)
					{
						if(mulFOVRatio<1024)
							mulFOVRatio *= 
							fastAcceleration;
					}
					dirFOVRatio = -1;
					abPhantoGl.fov = (float)(
					abPhantoGl.fov -
					 stepFOVRatio/mulFOVRatio);
				}
				// A top margin larger than the bottom margin lowers camY; otherwise it is raised.
				if(tlY0>newH-blY1)
				{
					if(dirCamYPos>0)
					{
						if(mulCamYPos<1024)
							mulCamYPos *= 
							fastAcceleration;
					}
					dirCamYPos = -1;
					abPhantoGl.camY = (float)(
					abPhantoGl.camY -
					 stepCamYPos/mulCamYPos);
				}
				else
				{
					if(dirCamYPos<0)
					{
						if(mulCamYPos<1024)
							mulCamYPos *= 
							fastAcceleration;
					}
					dirCamYPos = 1;
					abPhantoGl.camY = (float)(
					abPhantoGl.camY +
					 stepCamYPos/mulCamYPos);
				}
	                        // The parameters are checked, the view is redrawn and the result frame
	                        // is repainted at once, so each step is visible while the loop still
	                        // runs.
	                        abPhantoGl.validateFov();
				abPhantoGl.redisplay();	
				aFrame.update(aFrame.getGraphics());
				int noC = 0, yesC = 0;
				// yesC counts the parameters already settled, for the title.
				if(mulXRot>10) yesC++; noC++;
				if(mulCamXPos>10) yesC++; noC++;
				if(mulXYRatio>10) yesC++; noC++;
				if(mulFOVRatio>10) yesC++; noC++;
				if(mulCamYPos>10) yesC++; noC++;
				// The loop stops once every divisor passes 10. Starting from 1, that needs six
				// growths (1.5^6 ≈ 11.4).
				if(mulXRot>10 && mulCamXPos>10 && mulXYRatio>10
					&& mulFOVRatio>10 && mulCamYPos>10)
				{
					noChanges = true;
					goB.setText("Done !!");
				}
				setTitle("Step "+step+" found "+yesC+"/"+noC
				+(typ==0?" (Draft)":" (Fine)"));
				step++;
			}
		}
		// camX is shown negated and times 100 in the left or right field. getValuesFromTF() then
		// reloads from the fields.
		this.abPh.rxTF.setText(""+this.abPhantoGl.xrot);
		if(this.left)
			this.abPh.xLeftTF.setText(""+(-this.abPhantoGl.camX*100));
		else
			this.abPh.xRightTF.setText(""+(-this.abPhantoGl.camX*100));
		this.abPh.xyRatioTF.setText(""+this.abPhantoGl.xyRatio);
		this.abPh.fovTF.setText(""+this.abPhantoGl.fov);
		this.abPh.yCamTF.setText(""+this.abPhantoGl.camY);
		this.abPh.getValuesFromTF();
		this.hide();
	}

	/**
	 * The image and marks are drawn on mainP's own graphics after the normal frame paint.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		double sourceW = this.myImg.getWidth(),
			sourceH = this.myImg.getHeight();
		Graphics2D gMain = (Graphics2D)this.mainP.getGraphics();
		gMain.drawImage(this.myImg, 0, 0, null);
		gMain.setColor(Color.white);
		for(int i=0; i<this.points.size(); i++)
		{
			Point p = (Point)this.points.elementAt(i);
			gMain.drawLine(p.x-10, p.y, p.x+10, p.y);
			gMain.drawLine(p.x, p.y-10, p.x, p.y+10);
			// Each point links to the previous one, and the first links to the last, which closes
			// the outline.
			if(i>0)
			{
				Point lastP = (Point)this.points.elementAt(i-1);
				gMain.drawLine(p.x, p.y, lastP.x, lastP.y); 
			}
			else if(this.points.size()>0)
			{
				Point lastP = (Point)this.points.elementAt(this.points.size()-1);
				gMain.drawLine(p.x, p.y, lastP.x, lastP.y); 
			}
		}
	}
	public void paintComponents(Graphics g)
	{
		super.paintComponents(g);
	}
}
