/*
 * Recolours pixels through HSB: hue turns by col degrees, brightness is scaled by lum, and only
 * saturation above satTh is stretched away from satTh by sat plus an offset blended from the six
 * per-sector values sat1 to sat6, each result clamped to 0..1. The static aHSB array is scratch
 * space shared by every instance.
 */
import java.awt.Color;
import java.awt.image.RGBImageFilter;

class ABSat6Filter extends RGBImageFilter {

  static float aHSB[] = new float[3];

  double sat;
  double lum;
  double col;
  double sat1, sat2, sat3, sat4, sat5, sat6;
  double satTh;
  int aNewRGB;

  public ABSat6Filter () {
    canFilterIndexColorModel = true;
    sat = 1.0;
    satTh = 0.8;
    sat1 = sat2 = sat3 = sat4 = sat5 = sat6 = 0;
    lum = 1.0;
    col = 0.0;
  }

  public int filterRGB (int x, int y, int rgb) {
    return filterRGB(rgb);
  }

  public int filterRGB (int rgb) {
    Color.RGBtoHSB((rgb&0xff0000)>>16, (rgb&0xff00)>>8, rgb&0xff, aHSB);

    double sat = this.sat;
    double alpha;
    double hue;

    // blend the saturation offsets of the two neighbouring 60-degree hue sectors
    hue = 360*aHSB[0];
    // alpha is the position inside the 60-degree sector: hue 90 gives sector 1 and alpha 0.5, so
    // sat gains half of sat2 plus half of sat3.
    alpha = (hue%60)/60.0;
    switch ((int)(hue/60)) {
    case 0 : sat += sat1*(1.0-alpha)+sat2*alpha; break;
    case 1 : sat += sat2*(1.0-alpha)+sat3*alpha; break;
    case 2 : sat += sat3*(1.0-alpha)+sat4*alpha; break;
    case 3 : sat += sat4*(1.0-alpha)+sat5*alpha; break;
    case 4 : sat += sat5*(1.0-alpha)+sat6*alpha; break;
    case 5 : sat += sat6*(1.0-alpha)+sat1*alpha; break;
    }
    if (aHSB[1]>satTh) {
      aHSB[1] = (float)(satTh+(aHSB[1]-satTh)*sat);
      aHSB[1] = aHSB[1]>=1.0f ? 1.0f : (aHSB[1]<=0.0f ? 0.0f : aHSB[1]);
    }
    aHSB[2] = (float)(aHSB[2]*lum);
    aHSB[2] = aHSB[2]>=1.0f ? 1.0f : (aHSB[2]<=0.0f ? 0.0f : aHSB[2]);
    aHSB[0] += ((float)(col)/360.0f);
    return aNewRGB = Color.HSBtoRGB(aHSB[0],aHSB[1],aHSB[2]);
  }
}
