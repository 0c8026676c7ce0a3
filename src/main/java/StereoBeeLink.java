/*
 * Parses one line of six tokens, split on spaces or newlines, into the integers X, Y, Z, W, H and
 * the link string.
 */
import java.util.StringTokenizer;

class StereoBeeLink {
  int X,Y,Z,W,H;
  String link;

  StereoBeeLink(String line) {
    StringTokenizer st=new StringTokenizer(line," \n");
    // With any other count the fields stay 0 and null and the line is still printed; a non-integer
    // token throws NumberFormatException out of the constructor.
    if (st.countTokens() != 6) System.err.println("Error : not the good number of values in '"+line+"' (not a link ?)");
    else {
      X=Integer.parseInt(st.nextToken());
      Y=Integer.parseInt(st.nextToken());
      Z=Integer.parseInt(st.nextToken());
      W=Integer.parseInt(st.nextToken());
      H=Integer.parseInt(st.nextToken());
      link=st.nextToken();
    }
    System.err.println("["+X+","+Y+","+Z+","+W+","+H+","+link+"]");
  }
}
