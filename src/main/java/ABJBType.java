/**
 * Number conversions used by the image browser.
 */
class ABJBType {

  static float toFloat(long l) {
    return (float) l;
  }

  static int toInt(float f) {
    return (int) f;
  }
}
