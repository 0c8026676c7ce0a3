/*
 * Recolours pixels through HSB with one saturation factor sat, brightness factor lum and hue shift
 * col in degrees, clamping saturation and brightness to 0..1, and can then swap the red and green
 * channels.
 */
import java.awt.Color;
import java.awt.image.RGBImageFilter;

class ABSatFilter extends RGBImageFilter {

  static float aHSB[] = new float[3];

  double sat;
  double lum;
  double col;
  int flagInvertRG;
  double aNewRed, aNewGreen, aNewBlue;
  int aNewRGB;

  public ABSatFilter () {
    canFilterIndexColorModel = true;
    sat = 1.0;
    lum = 1.0;
    col = 0.0;
    flagInvertRG = -1;
  }

  public int filterRGB (int x, int y, int rgb) {
    return filterRGB(rgb);
  }

  public int filterRGB (int rgb) {
    Color.RGBtoHSB((rgb&0xff0000)>>16, (rgb&0xff00)>>8, rgb&0xff, aHSB);
    aHSB[1] = (float)(aHSB[1]*sat);
    aHSB[1] = aHSB[1]>=1.0f ? 1.0f : (aHSB[1]<=0.0f ? 0.0f : aHSB[1]);
    aHSB[2] = (float)(aHSB[2]*lum);
    aHSB[2] = aHSB[2]>=1.0f ? 1.0f : (aHSB[2]<=0.0f ? 0.0f : aHSB[2]);
    aHSB[0] += ((float)(col)/360.0f);
    aNewRGB = Color.HSBtoRGB(aHSB[0],aHSB[1],aHSB[2]);

    // Off by default (-1); when positive, red and green trade places and alpha is forced to 0xff.
    if (flagInvertRG>0) {
      aNewRed   = (aNewRGB&0xff0000)>>16;
      aNewGreen = (aNewRGB&0x00ff00)>>8;
      aNewBlue  = (aNewRGB&0x0000ff)>>0;
      aNewRGB = (0xff<<24)|((int)aNewGreen<<16)|((int)aNewRed<<8)|(int)aNewBlue;
    }

    return aNewRGB;
  }

}
