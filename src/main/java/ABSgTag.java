/*
 * Splits the text of one markup tag into its name and its attributes. parse runs once from the
 * constructor and fills names and values in parallel, so an attribute's value sits at the same
 * index as its name. getValue then searches that pair of lists.
 */
import java.util.StringTokenizer;
import java.util.Vector;

public class ABSgTag extends ABSgObject {

  String tagName;
  Vector names, values;
  
  ABSgTag (String text) {
    this.text = text;
    kind = ABSgObject.TAG;
    names = new Vector();
    values = new Vector();
    parse();
  }

  /**
   * Delimiters come back as tokens, which keeps spaces inside quoted values: <img src="a b.png"
   * alt=x> gives tagName img, names src and alt, and values "a b.png" and x.
   */
  void parse () {
    StringTokenizer aST =
      new StringTokenizer(text," \t\r\n<>=\"'", true);
    String aToken, lastWord = "";
    final int WHAT = 0, WITHIN_ARG = 1, WITHIN_SARG = 2;
    int state = WHAT;
    String argName = "", argVal = "";
    while (state>=0 && aST.hasMoreTokens()) {
      switch (state) {
        case WITHIN_ARG :
          aToken = aST.nextToken();
          if ("\"".equals(aToken)) {
            names.add(argName);
            values.add(argVal);
            argName = null;
            state = WHAT;
          } else {
            argVal = argVal+aToken;
          }
          break;
        case WITHIN_SARG :
          aToken = aST.nextToken();
          if ("'".equals(aToken)) {
            names.add(argName);
            values.add(argVal);
            argName = null;
            state = WHAT;
          } else {
            argVal = argVal+aToken;
          }
          break;
        default :
          aToken = aST.nextToken();
          if (">".equals(aToken)) {
            state = -1;
          } else if ("<".equals(aToken) || " ".equals(aToken)
            || "\t".equals(aToken) || "\r".equals(aToken) || "\n".equals(aToken)) {
            // separators are skipped
          } else if ("=".equals(aToken)) {
            // A word waits in lastWord until an '=' shows it was an attribute name; a bare word
            // with no '=' is never stored.
            argName = lastWord;
            argVal = "";
          } else if ("\"".equals(aToken)) {
            if (argName==null)
              System.err.println("Error, bad tag attribute : "+text);
            state = WITHIN_ARG;
          } else if ("'".equals(aToken)) {
            if (argName==null)
              System.err.println("Error, bad tag attribute : "+text);
            state = WITHIN_SARG;
          } else if (argName!=null && argName.length()>0) {
            names.add(argName);
            values.add(aToken);
            argName = null;
          } else if (tagName==null) {
            tagName = aToken;
          } else lastWord = aToken;
          break;
      }
    }
  }
  
  String getValue (String name) {
    int i;
    for (i=0; i<names.size(); i++) {
      // Matching ignores case and the first match wins; null when no name matches.
      if (name.equalsIgnoreCase((String)names.elementAt(i))) {
        if (i>values.size()) return null;
        else return (String)values.elementAt(i);
      }
    }
    return null;
  }
  
}
