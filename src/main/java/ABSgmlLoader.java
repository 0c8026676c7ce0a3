/*
 * Reads a text file line by line and turns it into a list of tokens in document order: words,
 * single punctuation characters, tags parsed as ABSgTag, and whole comments. A byte-level state
 * machine walks each line and gathers the current token in buf until its end is seen. Runs of
 * spaces and line breaks collapse into one space token. Any exception makes load return null
 * instead of a partial list.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

class ABSgmlLoader {

  Vector load (String url) {
    int depth = 0;
    BufferedReader aBR = null;
    final int WHAT = 0, WITHIN_TAG = 1, WITHIN_ARG = 2,
      WITHIN_SARG = 3, WITHIN_ENCODING = 4, WITHIN_COMMENT = 5,
      ERROR = -1;
    int state = WHAT;
    String aString;
    // buf holds the token being built and b the current line; one token longer than 10000 bytes
    // throws, and load then returns null.
    byte[] buf = new byte[10000], b = null;
    int pos = 0, len = 0, lenEncoding = 0;
    // True right after a space token was emitted, so further spaces and line breaks are dropped:
    // the line "a  b" yields a, space, b, space.
    boolean whiteSpace = false;
    Vector result = new Vector();
    
    try {
      // url is opened as a local file path and read with the platform's default charset.
      aBR = new BufferedReader(new FileReader(url));
      while (state>=0) {
        // Tag, quote and comment states carry over from one line to the next; readLine drops the
        // line breaks themselves, so each line is given its '\n' back.
        if (b!=null && pos!=b.length) {
          switch (state) {
            case WHAT :
              if (b[pos]==0x0a || b[pos]==0x0d) {
                if (len>0) {
                  aString = new String(buf, 0, len);
                  result.add(new ABSgObject(aString, ABSgObject.WORD));
                  len = 0;
                }
                if (!whiteSpace) {
                  aString = new String(" ");
                  result.add(new ABSgObject(aString, ABSgObject.PONCT));
                  whiteSpace = true;
                }
                pos++;
              } else if (b[pos]==0x3c) {
                if (len>0) {
                  aString = new String(buf, 0, len);
                  result.add(new ABSgObject(aString, ABSgObject.WORD));
                  len = 0;
                }
                // pos is not advanced, so WITHIN_TAG stores this '<' and raises depth to 1.
                state = WITHIN_TAG;
                depth = 0;
              } else if (b[pos]==0x26) {
                // The '&' is reprocessed and stored too; the entity up to ';' joins the pending
                // word, so "a&amp;b" becomes one WORD.
                state = WITHIN_ENCODING;
                lenEncoding = 0;
              } else if (" ,;:.!?()[]{}\"'*+-=|\\°".indexOf(b[pos])>=0) {
                if (len>0) {
                  aString = new String(buf, 0, len);
                  result.add(new ABSgObject(aString, ABSgObject.WORD));
                  len = 0;
                }
                if (b[pos]==0x20) {
                  if (whiteSpace) {
                    pos++;
                    break;
                  } else whiteSpace = true;
                } else whiteSpace = false;
                aString = new String(b, pos, 1);
                result.add(new ABSgObject(aString, ABSgObject.PONCT));
                pos++;
              } else {
                buf[len++] = b[pos++];
                whiteSpace = false;
              }
              break;
            case WITHIN_TAG :
              buf[len++] = b[pos++];
              // A comment is recognised only when the tag's first four bytes are exactly <!--.
              if (len==4 && (new String(buf,0,4)).equals("<!--")) {
                state = WITHIN_COMMENT;
              } else if (buf[len-1]=='<') depth++;
              else if (buf[len-1]=='>') {
                depth--;
                if (depth<=0) {
                  aString = new String(buf, 0, len);
                  result.add(new ABSgTag(aString));
                  len = 0;
                  state = WHAT;
                }
              } else if (buf[len-1]=='"') {
                state = WITHIN_ARG;
              } else if (buf[len-1]=='\'') {
                state = WITHIN_SARG;
              }
              break;
            case WITHIN_ARG :
              buf[len++] = b[pos++];
              if (buf[len-1]=='"') state = WITHIN_TAG;
              break;
            case WITHIN_SARG :
              buf[len++] = b[pos++];
              if (buf[len-1]=='\'') state = WITHIN_TAG;
              break;
            case WITHIN_ENCODING :
              // A bare '&' ends at the first byte that can't be in an entity name.
              if (lenEncoding>0 && b[pos]!=';' && b[pos]!='#' && !Character.isLetterOrDigit(b[pos])) {
                state = WHAT;
                break;
              }
              buf[len++] = b[pos++];
              lenEncoding++;
              if (buf[len-1]==';') {
                state = WHAT;
              }
              break;
            case WITHIN_COMMENT :
              buf[len++] = b[pos++];
              if ((new String(buf,len-3,3)).equals("-->")) {
                aString = new String(buf, 0, len);
                result.add(new ABSgObject(aString, ABSgObject.COMMENT));
                len = 0;
                state = WHAT;
              }
              break;
          }
        } else {
          if ((aString=aBR.readLine())==null) {
            // End of file stops the loop; text still inside an unfinished tag or comment is
            // dropped, while a pending word was already flushed by the appended line break.
            state = ERROR;
          }
          else {
            pos = 0;
            // Bytes are compared one at a time, so the bytes of a multi-byte character fall
            // through to the word branch and become part of a word.
            b = (aString+"\n").getBytes();
          }
        }
      }
    } catch (Throwable t) {
      System.err.println("Warning : "+t);
      t.printStackTrace();
      return null;
    } finally {
      // aBR is still null when the file could not be opened; the exception this raises is ignored.
      try { aBR.close(); } catch (Throwable t) {}
    }
    return result;
  }

}
