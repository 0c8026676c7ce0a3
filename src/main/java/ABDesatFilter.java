/*
 * Judges each pixel by red's share of its brightness: wR times red is compared with tRH or tRL
 * times wR·red+green+blue, so the test does not depend on overall brightness. zoneMode picks the
 * action: 1 and 2 whiten matching pixels, 5 and 6 blacken them, 3 and 4 shift their colour and
 * blacken all other pixels, and any other value shifts both high and low cases while leaving the
 * rest unchanged. Parameters and working values live in fields and must be set before use.
 */
import java.awt.image.RGBImageFilter;

/**
 * A simple Image Filter using AWT ImageFilter :
 * Correct only saturated parts
 */

class ABDesatFilter extends RGBImageFilter {
double wR,tRH,rToGB,gFromR,bFromR; //paramètre du filtre D
double tRL,rFromGB,gToR,bToR; //paramètre du filtre C
double aAlpha,aRed,aGreen,aBlue,aNewRed,aNewGreen,aNewBlue,aLum=0,aDelta=0;
int aNewRGB, zoneMode=0;

  public ABDesatFilter () {
      canFilterIndexColorModel = true;
  }

  /**
   * Position is ignored, so both overloads give the same result for the same colour.
   */
  public int filterRGB(int x, int y, int rgb) {
  return (filterRGB(rgb));
  }
  public int filterRGB(int rgb) {
    aAlpha = (rgb & 0xff000000) >> 24;
    aNewRed = aRed = (rgb & 0xff0000) >> 16;
    aNewGreen = aGreen = (rgb & 0xff00) >> 8;
    aNewBlue = aBlue = (rgb & 0xff);
    aLum = wR*aRed + aGreen + aBlue;
    // Modes 1, 2, 5 and 6 leave non-matching pixels at their original colour.
    switch (zoneMode) {
      case 1: //clair vers blanc
        if ((wR*aRed) > (tRH*aLum)) {
          aNewRed = aNewGreen = aNewBlue = 255.0;
        }
      break;
      case 2: //sombre vers blanc
        if ((wR*aRed) < (tRL*aLum)) {
          aNewRed = aNewGreen = aNewBlue = 255.0;
        }
      break;
      case 3: // clair brut
        if ((wR*aRed) > (tRH*aLum)) {
     // Example: wR=1, tRH=0.5, pixel (200,50,50) has brightness 300; the red term 200 exceeds 150,
     // so aDelta is 50, red drops by 50·rToGB, and green and blue rise.
     aDelta = (wR*aRed) - (tRH*aLum);
     aNewRed   = aRed   - rToGB*aDelta;
     aNewGreen = aGreen + gFromR*aDelta;
     aNewBlue  = aBlue  + bFromR*aDelta;
     aNewRed   = (aNewRed < 0.0)? 0.0:(  (aNewRed > 255.0)? 255.0:aNewRed);
     aNewGreen = (aNewGreen < 0.0)? 0.0:( (aNewGreen > 255.0)? 255.0:aNewGreen);
     aNewBlue  = (aNewBlue < 0.0)?  0.0 :(  (aNewBlue > 255.0)? 255.0:aNewBlue);
          }
          else aNewRed = aNewGreen = aNewBlue = 0.0;
      break;
      case 4: // sombre brut
        if ((wR*aRed) < (tRL*aLum)) {
    aDelta    = (tRL*aLum) - (wR*aRed);
     aNewRed   = aRed   + rFromGB*aDelta;
     aNewGreen = aGreen - gToR*aDelta;
     aNewBlue  = aBlue  - bToR*aDelta;
     aNewRed   = (aNewRed < 0.0)? 0.0:(  (aNewRed > 255.0)? 255.0:aNewRed);
     aNewGreen = (aNewGreen < 0.0)?  0.0 :( (aNewGreen > 255.0)? 255.0:aNewGreen);
     aNewBlue = (aNewBlue < 0.0)?    0.0 :( (aNewBlue > 255.0)? 255.0:aNewBlue);
         }
         else aNewRed = aNewGreen = aNewBlue = 0.0;
      break;
     case 5: //clair vers noir
        if ((wR*aRed) > (tRH*aLum)) {
          aNewRed = aNewGreen = aNewBlue = 0.0;
        }
    break;
     case 6: //sombre vers noir
        if ((wR*aRed) < (tRL*aLum)) {
          aNewRed = aNewGreen = aNewBlue = 0.0;
        }
    break;
    default: // clair et sombre corrigés
    if ((wR*aRed) > (tRH*aLum)) {
     aDelta = (wR*aRed) - (tRH*aLum);
     aNewRed   = aRed   - rToGB*aDelta;
     aNewGreen = aGreen + gFromR*aDelta;
     aNewBlue  = aBlue  + bFromR*aDelta;
     aNewRed   = (aNewRed < 0.0)? 0.0:(  (aNewRed > 255.0)? 255.0:aNewRed);
     aNewGreen = (aNewGreen < 0.0)? 0.0:( (aNewGreen > 255.0)? 255.0:aNewGreen);
     aNewBlue  = (aNewBlue < 0.0)?  0.0 :(  (aNewBlue > 255.0)? 255.0:aNewBlue);
    }
    else if ((wR*aRed) < (tRL*aLum)) {
    aDelta    = (tRL*aLum) - (wR*aRed);
     aNewRed   = aRed   + rFromGB*aDelta;
     aNewGreen = aGreen - gToR*aDelta;
     aNewBlue  = aBlue  - bToR*aDelta;
     aNewRed   = (aNewRed < 0.0)? 0.0:(  (aNewRed > 255.0)? 255.0:aNewRed);
     aNewGreen = (aNewGreen < 0.0)?  0.0 :( (aNewGreen > 255.0)? 255.0:aNewGreen);
     aNewBlue = (aNewBlue < 0.0)?    0.0 :( (aNewBlue > 255.0)? 255.0:aNewBlue);
    }
    break;
    }
    aNewRGB =  ((int)aAlpha << 24) |  ((int)aNewRed << 16) |
                 ((int)aNewGreen << 8)  |   (int)aNewBlue;
    return aNewRGB;

  }
}
