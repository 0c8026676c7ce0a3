/*
 * Converts each pixel from RGB through XYZ to CIE Lab and adjusts it there. Lightness gets a gamma
 * and then a contrast around 50, and a and b are shifted by fixed offsets. The result is converted
 * back to opaque RGB. Cube roots come from a 2000-entry lookup table built in the constructor,
 * indexed by truncating the value times 1000. Intermediate values live in instance fields that are
 * reused on every call.
 */
import java.awt.image.RGBImageFilter;

class ABLabFilter extends RGBImageFilter {

  double lContCor, lGammaCor, aCor, bCor;
  double POW1_3[]; // cube roots of i/1000 for i in [0, 2000)

  public ABLabFilter() {
    // Output depends only on the colour, not on x or y, so palette images can be filtered by
    // transforming their colour table entries.
    canFilterIndexColorModel = true;
    lContCor = 1.0;
    lGammaCor = 1.0;
    aCor = 0.0;
    bCor = 0.0;

    POW1_3 = new double[2000];
    for (int i = 0; i < 2000; i++)
      POW1_3[i] = java.lang.Math.pow((i / 1000.0), 1.0 / 3.0);
  }

  public int filterRGB(int x, int y, int rGB) {
    return filterRGB(rGB);
  }

  double R;
  double G;
  double B;
  double X;
  double Y;
  double Z;
  double fX;
  double fY;
  double fZ;
  double L;
  double a;
  double b;
  double RR;
  double GG;
  double BB;
  double aVal;
  double aRGB[] = new double[3];
  int aRed, aGreen, aBlue, aNewRGB;
  double aLAB[] = new double[3];

  public int filterRGB(int rGB) {

    R = ((rGB >> 16) & 0xff);
    G = ((rGB >> 8) & 0xff);
    B = ((rGB >> 0) & 0xff);

    // From RGB to XYZ

    X = 0.412453 * R + 0.357580 * G + 0.180423 * B;
    Y = 0.212671 * R + 0.715160 * G + 0.072169 * B;
    Z = 0.019334 * R + 0.119193 * G + 0.950227 * B;

    // Luminance calibration (white point * 255)
    X /= 242.36628;
    Y /= 255.0;
    Z /= 277.63227;

    // From XYZ to Lab

    if (Y > 0.008856) {
      // Truncating Y*1000 picks the table entry at or below Y; Y = 0.5 reads entry 500, the cube
      // root of 0.5, about 0.794.
      fY = POW1_3[(int) (Y * 1000.0)];
      aLAB[0] = 116 * fY - 16+0.5;
    } else {
      fY = 7.787 * Y + 16 / 116.0;
      aLAB[0] = 903.3 * Y+0.5;
    }

    if (X > 0.008856) {
      fX = POW1_3[(int) (X * 1000.0)];
    } else {
      fX = 7.787 * X + 16 / 116.0;
    }

    if (Z > 0.008856) {
      fZ = POW1_3[(int) (Z * 1000.0)];
    } else {
      fZ = 7.787 * Z + 16 / 116.0;
    }

    aLAB[1] = 500 * (fX - fY)+0.5;
    aLAB[2] = 200 * (fY - fZ)+0.5;

    // application des formules
    aLAB[0] = ((aLAB[0] <= 0) ? 0 : (aLAB[0] >= 100) ? 1 : java.lang.Math
        .pow((aLAB[0] / 100.0), 1.0 / lGammaCor)) * 100;

    // The gamma step above works on L/100: L = 25 with gamma 2 gives sqrt(0.25) = 0.5, so 50.
    // Contrast then stretches about 50: L = 80 with contrast 1.5 gives 95, and L = 90 gives 110,
    // which is clamped to 100.
    aLAB[0] = 50 + (aLAB[0] - 50) * lContCor;
    aLAB[0] = (aLAB[0] > 100.0) ? 100.0 : (aLAB[0] < 0) ? 0.0 : aLAB[0];

    aLAB[1] += aCor;
    // After the shift, a and b are each clamped to the range -120 to 120.
    aLAB[1] = (aLAB[1] > 120.0) ? 120.0 : (aLAB[1] < -120) ? -120.0 : aLAB[1];

    aLAB[2] += bCor;
    aLAB[2] = (aLAB[2] > 120.0) ? 120.0 : (aLAB[2] < -120) ? -120.0 : aLAB[2];

    // From Lab to XYZ
    L = aLAB[0];
    a = aLAB[1];
    b = aLAB[2];

    // Reverses the forward step: Y is the cube of (L+16)/116, or the linear L/903.3 when that cube
    // falls below 0.008856.
    aVal = ((L + 16) / 116.0);
    fY = aVal * aVal * aVal;

    if (fY < 0.008856)
      fY = L / 903.3;

    Y = fY;
    if (fY > 0.008856) {
      fY = POW1_3[(int) (fY * 1000.0)];
    } else {
      fY = 7.787 * fY + 16 / 116.0;
    }

    fX = a / 500.0 + fY;

    // 0.206893 is the cube root of 0.008856, the same split used by the forward conversion, so
    // values below it take the inverse of the linear branch.
    if (fX > 0.206893)
      X = fX * fX * fX;
    else
      X = (fX - 16.0 / 116.0) / 7.787;

    fZ = fY - b / 200.0;
    if (fZ > 0.206893)
      Z = fZ * fZ * fZ;
    else
      Z = (fZ - 16.0 / 116.0) / 7.787;

    // Luminance calibration (white point * 255)
    X *= 242.36628;
    Y *= 255.0;
    Z *= 277.63227;

    //pour les couleurs, on part entre 0 et 255
    RR = (3.240479 * X - 1.537150 * Y - 0.498535 * Z)+0.5;
    GG = (-0.969256 * X + 1.875992 * Y + 0.041556 * Z)+0.5;
    BB = (0.055648 * X - 0.204043 * Y + 1.057311 * Z)+0.5;

    aRGB[0] = ((RR <= 0) ? 0 : (RR >= 255) ? 255 : RR);
    aRGB[1] = ((GG <= 0) ? 0 : (GG >= 255) ? 255 : GG);
    aRGB[2] = ((BB <= 0) ? 0 : (BB >= 255) ? 255 : BB);

    aRed = (int) aRGB[0];
    aGreen = (int) aRGB[1];
    aBlue = (int) aRGB[2];
    // Alpha is forced to 0xFF, so the source alpha is discarded; the 0.5 added before the casts
    // rounds each channel to the nearest integer.
    aNewRGB = 0xFF000000 + (aRed << 16) + (aGreen << 8) + aBlue;
    return aNewRGB;

  }

}
