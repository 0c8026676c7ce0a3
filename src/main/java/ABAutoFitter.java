/*
 * Estimates small corrections to the left image by comparing brightness profiles of the left and
 * right fit images inside the view's crop rectangle. buildProfiles fills column, row and half-row
 * profiles from the pixel data. evalSmooth replaces each profile with a shorter moving average.
 * evalMoves tests one-step shifts to choose a one-pixel move in x and y, a rotation step and a
 * trapezoid step, stored in the moveLeft fields. The calls must run in that order, each time, and
 * paint plots the current profiles in red for left and blue for right.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.DataBufferInt;

import javax.swing.JFrame;
import javax.swing.JPanel;

//-------------------------------------------------------------------------------------------------
public class ABAutoFitter extends JFrame {
//-------------------------------------------------------------------------------------------------

AnaBuilderMain abM;
/**
 * Supplies cropRect, leftFitBI, rightFitBI and leftImage, which every calculation here reads.
 */
ABView abView;

JPanel curvePanel;

/**
 * The H arrays hold one value per crop column, and the V arrays one value per crop row. The VSumL
 * and VSumR arrays hold row values taken over only the left or right half of each row.
 */
double[] leftHSum, rightHSum;
double[] leftVSum, rightVSum;
double[] leftVSumL, leftVSumR;
double[] rightVSumL, rightVSumR;

/**
 * A value of -1 means no profiles have been built yet, which makes paint return early.
 */
int hSumSize, vSumSize;
/**
 * The smoothing window as a fraction of the crop size. 0.1 averages about a tenth of the crop
 * width or height.
 */
double smoothWidth;

/**
 * The output steps: Dx and Dy are fractions of the left image width or height, R is an angle in
 * radians, and H is a fraction of the width. Each is 0 or one step in either direction.
 */
double moveLeftDx, moveLeftDy, moveLeftR, moveLeftH;

//=================================================================================================
public ABAutoFitter(AnaBuilderMain abMI) {
//=================================================================================================

	abM = abMI;
	abView = abM.abView;

	smoothWidth = 0.1;
	leftHSum = rightHSum = leftVSum = rightVSum = leftVSumL = leftVSumR = rightVSumL = rightVSumR = null;	
	hSumSize = vSumSize = -1;
	
	getContentPane().removeAll();
	getContentPane().setLayout(new BorderLayout());
	
	getContentPane().add(curvePanel = new JPanel(), BorderLayout.CENTER);

	pack();
	setSize(255, 255);
	
	setLanguage(abM.language);

}

//=================================================================================================
void setLanguage(String language) {
//=================================================================================================
	
}

//=================================================================================================
int buildProfiles() {
//=================================================================================================

	hSumSize = (int)abView.cropRect.width;
	vSumSize = (int)abView.cropRect.height;

	// The row stride wi comes from leftFitBI and is used for both images. This requires both fit
	// images to have the same width and the crop rectangle to lie inside them.
	int wi = abView.leftFitBI.getWidth(), hi = abView.leftFitBI.getHeight();
	int ox = (int)abView.cropRect.x, oy = (int)abView.cropRect.y;
	
	leftHSum = new double[hSumSize];
	leftVSum = new double[vSumSize];
	rightHSum = new double[hSumSize];
	rightVSum = new double[vSumSize];
	leftVSumL = new double[vSumSize];
	leftVSumR = new double[vSumSize];
	rightVSumL = new double[vSumSize];
	rightVSumR = new double[vSumSize];

	// Reading the raw int array requires both images to be backed by a DataBufferInt, and it
	// avoids a getRGB call per pixel.
	int[] leftData = ((DataBufferInt)abView.leftFitBI.getRaster().getDataBuffer()).getData();
	int[] rightData = ((DataBufferInt)abView.rightFitBI.getRaster().getDataBuffer()).getData();

	for(int j=0; j<vSumSize; j++) {
		leftVSum[j] = rightVSum[j] = 0;
		leftVSumL[j] = rightVSumL[j] = 0;
		leftVSumR[j] = rightVSumR[j] = 0;
	}
	for(int i=0; i<hSumSize; i++) {
		leftHSum[i] = rightHSum[i] = 0;
	}
	
	for(int j=0; j<vSumSize; j++) {
		for(int i=0; i<hSumSize; i++) {
			int leftI = leftData[i+ox+wi*(j+oy)];
			// The weighted brightness is 2*red + green + blue, which ranges from 0 to 1020. That
			// maximum is why paint scales by 1020.
			double leftV = 2*((leftI>>16) & 0xFF) + ((leftI>>8) & 0xFF) + (leftI & 0xFF);
			// A column value is the sum over all rows divided by the crop height, and a row value
			// is the sum over all columns divided by the crop width.
			leftHSum[i] += leftV/(vSumSize);
			leftVSum[j] += leftV/(hSumSize);
			// The half widths use integer division. For a crop 101 wide, columns 0 to 49 go to the
			// left half and columns 50 to 100 to the right half, and both are divided by 50.
			if(i<hSumSize/2) {
				leftVSumL[j] += leftV/(hSumSize/2);
			}
			else {
				leftVSumR[j] += leftV/(hSumSize/2);
			}
			int rightI = rightData[i+ox+wi*(j+oy)];
			double rightV = 2*((rightI>>16) & 0xFF) + ((rightI>>8) & 0xFF) + (rightI & 0xFF);
			rightHSum[i] += rightV/(vSumSize);
			rightVSum[j] += rightV/(hSumSize);
			if(i<hSumSize/2) {
				rightVSumL[j] += rightV/(hSumSize/2);
			}
			else {
				rightVSumR[j] += rightV/(hSumSize/2);
			}
		}
	}
	
	return(0);
}

//=================================================================================================
int evalSmooth() {
//=================================================================================================

	int hSmooth = (int) (1+smoothWidth*abView.cropRect.width);
	// The sizes are taken from cropRect, not from the current arrays. This only fits arrays fresh
	// from buildProfiles; a second call would read past the shortened arrays.
	hSumSize = (int)abView.cropRect.width - hSmooth;
	double[] hSSum = new double[hSumSize];
	double[] hRSum = new double[hSumSize];
	for(int i=0; i<hSumSize; i++) {
		double vSR = 0, vSL = 0;
		for(int s=0; s<hSmooth; s++) {
			vSL += leftHSum[i+s];
			vSR += rightHSum[i+s];
		}
		hSSum[i] = vSL/hSmooth;
		hRSum[i] = vSR/hSmooth;
	}
	leftHSum = hSSum;
	rightHSum = hRSum;

	int vSmooth = (int) (1+smoothWidth*abView.cropRect.height);
	vSumSize = (int)abView.cropRect.height - vSmooth;
	double[] vSSum = new double[vSumSize];
	double[] vRSum = new double[vSumSize];
	for(int i=0; i<vSumSize; i++) {
		double vSR = 0, vSL = 0;
		for(int s=0; s<vSmooth; s++) {
			vSL += leftVSum[i+s];
			vSR += rightVSum[i+s];
		}
		vSSum[i] = vSL/vSmooth;
		vRSum[i] = vSR/vSmooth;
	}
	leftVSum = vSSum;
	rightVSum = vRSum;
	
	// The left-half and right-half row profiles are smoothed with the same window as the full row
	// profiles, so all V arrays share vSumSize for evalMoves.
	double[] vSmL = new double[vSumSize];
	double[] vSmRL = new double[vSumSize];
	for(int i=0; i<vSumSize; i++) {
		double vSsL = 0, vSsRL = 0;
		for(int s=0; s<vSmooth; s++) {
			vSsL += leftVSumL[i+s];
			vSsRL += rightVSumL[i+s];
		}
		vSmL[i] = vSsL/vSmooth;
		vSmRL[i] = vSsRL/vSmooth;
	}
	leftVSumL = vSmL;
	rightVSumL = vSmRL;
	
	double[] vSmR = new double[vSumSize];
	double[] vSmRR = new double[vSumSize];
	for(int i=0; i<vSumSize; i++) {
		double vSsR = 0, vSsRR = 0;
		for(int s=0; s<vSmooth; s++) {
			vSsR += leftVSumR[i+s];
			vSsRR += rightVSumR[i+s];
		}
		vSmR[i] = vSsR/vSmooth;
		vSmRR[i] = vSsRR/vSmooth;
	}
	leftVSumR = vSmR;
	rightVSumR = vSmRR;

	return(0);
}

//=================================================================================================
int evalMoves() {
//=================================================================================================

	double vDist, vNextDist, vPrevDist, hDist, hNextDist, hPrevDist;
	double rDist, rNextDist, rPrevDist, hvDist, hvNextDist, hvPrevDist;

	vDist = vPrevDist = vNextDist = 0;
	// The loop skips the first and last index so that i-1 and i+1 stay inside the arrays. The
	// three sums compare the right profile with the left profile unshifted and shifted by one step
	// each way.
	for(int i=1; i<vSumSize-1;i++) {
		vDist += Math.abs(rightVSum[i]-leftVSum[i]);
		vNextDist += Math.abs(rightVSum[i] - leftVSum[i+1]);
		vPrevDist += Math.abs(rightVSum[i] - leftVSum[i-1]);
	}

	hDist = hPrevDist = hNextDist = 0;
	for(int i=1; i<hSumSize-1;i++) {
		hDist += Math.abs(rightHSum[i] - leftHSum[i]);
		hNextDist += Math.abs(rightHSum[i] - leftHSum[i+1]);
		hPrevDist += Math.abs(rightHSum[i] - leftHSum[i-1]);
	}

	moveLeftDy = 0;
	// No move is made when the unshifted distance is the largest or smallest of the three.
	// Otherwise the left image steps toward the smaller neighbour. For example, with vDist 5,
	// vPrevDist 3 and vNextDist 8, 5 lies between the others, 3 < 8, so moveLeftDy becomes
	// +1/height. Equal neighbours give no move.
	if((vDist > vNextDist && vDist > vPrevDist)
				||
		(vDist < vNextDist && vDist < vPrevDist)) {
		// no vertical move
	}
	else {
		if(vPrevDist < vNextDist) {
			moveLeftDy = 1/(double)abView.leftImage.getHeight(null);
		}
		else if(vPrevDist > vNextDist) {
			moveLeftDy = -1/(double)abView.leftImage.getHeight(null);
		}
	}

	moveLeftDx = 0;
	if((hDist > hNextDist && hDist > hPrevDist)
				||
		(hDist < hNextDist && hDist < hPrevDist)) {
		// no horizontal move
	}
	else {
		if(hPrevDist < hNextDist) {
			moveLeftDx = 1/(double)abView.leftImage.getWidth(null);
		}
		else if(hPrevDist > hNextDist) {
			moveLeftDx = -1/(double)abView.leftImage.getWidth(null);
		}
	}

	rDist = rPrevDist = rNextDist = 0;
	for(int i=1; i<vSumSize-1;i++) {
		// Each term is the right-half mismatch minus the left-half mismatch. A shift that helps
		// one half more than the other therefore points to a rotation rather than a plain vertical
		// move.
		rDist += Math.abs(rightVSumR[i] - leftVSumR[i]) - Math.abs(rightVSumL[i] - leftVSumL[i]);
		rNextDist += Math.abs(rightVSumR[i] - leftVSumR[i+1]) - Math.abs(rightVSumL[i] - leftVSumL[i+1]);
		rPrevDist += Math.abs(rightVSumR[i] - leftVSumR[i-1]) - Math.abs(rightVSumL[i] - leftVSumL[i-1]);
	}

	moveLeftR = 0;
	if((rDist > rNextDist && rDist > rPrevDist)
				||
		(rDist < rNextDist && rDist < rPrevDist)) {
		// no rotation
	}
	else {
		if(rPrevDist < rNextDist) {
			// One rotation step is PI divided by the left image width, in radians.
			moveLeftR = Math.PI/abView.leftImage.getWidth(null);
		}
		else if(rPrevDist > rNextDist) {
			moveLeftR = -Math.PI/abView.leftImage.getWidth(null);
		}
	}

	hvDist = hvPrevDist = hvNextDist = 0;
	// The top half and the bottom half of the row profile are shifted in opposite directions. This
	// measures a vertical stretch of the left image rather than a move. The loop bounds keep
	// i+1+vSumSize/2 inside the array.
	for(int i=1; i<vSumSize/2-1;i++) {
		hvDist += Math.abs(rightVSum[i] - leftVSum[i]) + Math.abs(rightVSum[i+vSumSize/2] - leftVSum[i+vSumSize/2]);
		hvPrevDist += Math.abs(rightVSum[i] - leftVSum[i-1]) + Math.abs(rightVSum[i+vSumSize/2] - leftVSum[i+1+vSumSize/2]);
		hvNextDist += Math.abs(rightVSum[i] - leftVSum[i+1]) + Math.abs(rightVSum[i+vSumSize/2] - leftVSum[i-1+vSumSize/2]);
	}

	moveLeftH = 0;
	if((hvDist > hvPrevDist && hvDist > hvNextDist)
				||
		(hvDist < hvPrevDist && hvDist < hvNextDist)) {
		// no trapezoid correction
	}
	else {
		// Unlike the other three tests, this one compares next against prev. A smaller hvNextDist
		// gives +1/width.
		if(hvNextDist < hvPrevDist) {
			moveLeftH = 1/(double)abView.leftImage.getWidth(null);
		}
		else if(hvNextDist > hvPrevDist) {
			moveLeftH = -1/(double)abView.leftImage.getWidth(null);
		}
	}

	return(0);
}

//=================================================================================================
public void paint(Graphics g) {
//=================================================================================================

	super.paint(g);
	
	// Nothing is drawn before buildProfiles has set positive sizes.
	if(hSumSize <= 0 || vSumSize <= 0)
		return;
	
	int wi = curvePanel.getSize().width, he = curvePanel.getSize().height;
	Graphics gi = curvePanel.getGraphics();
	
	gi.setColor(Color.red);

	for(int i=0; i<hSumSize-1; i++) {
		// Column profiles are drawn across the panel, with height proportional to value/1020. Row
		// profiles are drawn down the panel, with horizontal position proportional to value/1020.
		gi.drawLine((int)(wi*(double)i/(double)hSumSize), (int)(he*(1.0*leftHSum[i]/1020.0))
							, (int)(wi*(double)(i+1)/(double)hSumSize), (int)(he*(1.0*leftHSum[i+1]/1020.0)));
	}
	for(int i=0; i<vSumSize-1; i++) {
		gi.drawLine((int)(wi*leftVSum[i]/1020.0), (int)(he*(1.0*i/(double)vSumSize))
							, (int)(wi*leftVSum[i+1]/1020.0), (int)(he*(1.0*(i+1)/(double)vSumSize)));
	}

	gi.setColor(Color.blue);

	for(int i=0; i<hSumSize-1; i++) {
		gi.drawLine((int)(wi*(double)i/(double)hSumSize), (int)(he*rightHSum[i]/1020.0)
							, (int)(wi*(double)(i+1)/(double)hSumSize), (int)(he*rightHSum[i+1]/1020.0));
	}
	for(int i=0; i<vSumSize-1; i++) {
		gi.drawLine((int)(wi*rightVSum[i]/1020.0), (int)(he*(double)i/(double)vSumSize)
							, (int)(wi*rightVSum[i+1]/1020.0), (int)(he*(double)(i+1)/(double)vSumSize));
	}

	gi.setColor(Color.black);
	
	// The black bar shows the smoothing width. Its length is 10 * smoothWidth of the panel width,
	// so 0.1 fills the whole width.
	gi.fill3DRect(0, 0, (int)(10*smoothWidth*wi), 10, true);
	gi.dispose();

}
	
}
