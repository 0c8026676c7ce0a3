/**
 * One token of a loaded markup text: its characters and a kind, one of the four constants.
 */
public class ABSgObject {

  public static final int WORD = 0;
  public static final int PONCT = 1;
  public static final int TAG = 2;
  public static final int COMMENT = 3;

  String text;
  int kind;

  ABSgObject () { }
  ABSgObject (
    String text,
    int kind) {
    this.text = text;
    this.kind = kind;
  }

}
