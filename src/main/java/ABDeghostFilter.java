/*
 * Recolours pixels whose weighted brightness (red times wR, plus green, plus blue) lies outside a
 * band set by tRH and tRL, each scaled by 1020. Too-bright pixels get more red and less green and
 * blue, and too-dark pixels the reverse, with each shift proportional to the distance past the
 * threshold. Parameters and per-pixel working values are all fields, so the parameters must be
 * assigned before filtering.
 */
import java.awt.image.RGBImageFilter;

/**
 * Deghosting filter: shifts the colour of points that are too bright
 * or too dark.
 */

class ABDeghostFilter extends RGBImageFilter {
double wR,tRH,rToGB,gFromR,bFromR; //paramètre du filtre D
double tRL,rFromGB,gToR,bToR; //paramètre du filtre C
double aAlpha,aRed,aGreen,aBlue,aNewRed,aNewGreen,aNewBlue,aLum=0,aDelta=0;
  int aNewRGB;

  /**
   * Lets RGBImageFilter filter an indexed image's colour table instead of each pixel, which holds
   * because the result depends only on the colour, not on x or y.
   */
  public ABDeghostFilter () {
      canFilterIndexColorModel = true;
  }

  public int filterRGB(int x, int y, int rgb) {
    // The arithmetic shift sign-extends, so opaque alpha yields -1, yet shifting it left by 24
    // again restores the same top byte.
    aAlpha = (rgb & 0xff000000) >> 24;
    aNewRed = aRed = (rgb & 0xff0000) >> 16;
    aNewGreen = aGreen = (rgb & 0xff00) >> 8;
    aNewBlue = aBlue = (rgb & 0xff);
    aLum = wR*aRed + aGreen + aBlue;
    // Example: tRH=0.9 gives a threshold of 918; with wR=2, pixel (255,250,240) has brightness
    // 1000, so aDelta is 82.
    if (aLum > (tRH*1020.0)) { //points trop clairs
     aDelta = aLum - (tRH*1020.0);
     aNewRed   = aRed   + rToGB*aDelta;
     aNewGreen = aGreen - gFromR*aDelta;
     aNewBlue  = aBlue  - bFromR*aDelta;
     aNewRed   = (aNewRed > 255.0)? 255.0: aNewRed;
     aNewGreen = (aNewGreen < 0.0)? 0.0 : aNewGreen;
     aNewBlue  = (aNewBlue < 0.0)?  0.0:  aNewBlue;
   }
   else if (aLum < (tRL*1020.0)) { //points trop sombres
     aDelta    = (tRL*1020.0) - aLum;
     aNewRed   = aRed   - rFromGB*aDelta;
     aNewGreen = aGreen + gToR*aDelta;
     aNewBlue  = aBlue  + bToR*aDelta;
     aNewRed   = (aNewRed < 0.0)? 0.0 : aNewRed;
     aNewGreen = (aNewGreen > 255.0)? 255.0: aNewGreen;
     aNewBlue  = (aNewBlue > 255.0)?  255.0 :aNewBlue;
    }
    // The int casts drop the fractional part of each channel.
    aNewRGB =  ((int)aAlpha << 24) |  ((int)aNewRed << 16) |
                 ((int)aNewGreen << 8)  |   (int)aNewBlue;
    return aNewRGB;

  }
    public int filterRGB(int rgb) {
    aAlpha = (rgb & 0xff000000) >> 24;
    aNewRed = aRed = (rgb & 0xff0000) >> 16;
    aNewGreen = aGreen = (rgb & 0xff00) >> 8;
    aNewBlue = aBlue = (rgb & 0xff);
    aLum = wR*aRed + aGreen + aBlue;
    if (aLum > (tRH*1020.0)) { //points trop clairs
     aDelta = aLum - (tRH*1020.0);
     aNewRed   = aRed   + rToGB*aDelta;
     aNewGreen = aGreen - gFromR*aDelta;
     aNewBlue  = aBlue  - bFromR*aDelta;
     aNewRed   = (aNewRed > 255.0)? 255.0: aNewRed;
     aNewGreen = (aNewGreen < 0.0)? 0.0 : aNewGreen;
     aNewBlue  = (aNewBlue < 0.0)?  0.0:  aNewBlue;
   }
   else if (aLum < (tRL*1020.0)) { //points trop sombres
     aDelta    = (tRL*1020.0) - aLum;
     aNewRed   = aRed   - rFromGB*aDelta;
     aNewGreen = aGreen + gToR*aDelta;
     aNewBlue  = aBlue  + bToR*aDelta;
     aNewRed   = (aNewRed < 0.0)? 0.0 : aNewRed;
     aNewGreen = (aNewGreen > 255.0)? 255.0: aNewGreen;
     aNewBlue  = (aNewBlue > 255.0)?  255.0 :aNewBlue;
    }
    aNewRGB =  ((int)aAlpha << 24) |  ((int)aNewRed << 16) |
                 ((int)aNewGreen << 8)  |   (int)aNewBlue;
    return aNewRGB;

  }
}
