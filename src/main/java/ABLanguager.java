/*
 * Loads a markup file of translated interface strings and answers lookups by panel, entry and
 * language code. parse fills lgV as flat alternating pairs on three levels: panel name then entry
 * list, entry key then language list, language code then text. The getEntry overloads walk those
 * levels in turn, matching case-insensitively and taking the first match.
 */
import java.util.Vector;

class ABLanguager {
  Vector   lgV=new Vector();
  
  ABLanguager(String fileName) {
    Vector v=null;
    // When the loader returns null, lgV stays empty and every lookup answers "(?)".
    if((v=new ABSgmlLoader().load(fileName))!=null) parse(v);
    else System.out.println("Error, can't load languages file : "+fileName);
  }
  
  String uniDecode(String s) {
    String r="";
    int i=0;
    int l=0;
    while((i=s.indexOf("\\u", i))>=0) {
      r+=s.substring(l, i);
      l=i+6;
      r+=(char)(Integer.parseInt(s.substring(i+2, i+6), 16));
      i+=6;
    }
    r+=s.substring(l);
    return(r);
  }
  
  void parse(Vector v) {
    // status 0 waits for Panel, 1 is inside a panel waiting for Entry or /Panel, and 2 collects
    // TXT tags until /Entry; a /Panel seen in state 2 is ignored.
    int status=0;
    Vector pano=null;
    Vector lang=null;
    ABSgObject o=null;
    for(int i=0;i<v.size();i++) {
      o=(ABSgObject)v.elementAt(i);
      if(o!=null && o.kind==ABSgObject.TAG) {
        ABSgTag t=(ABSgTag)o;
        switch(status) {
        case 1:
          if(t.tagName.equalsIgnoreCase("/Panel"))        status=0;
          else {
            if(t.tagName.equalsIgnoreCase("Entry")) {
              pano.add(t.getValue("Loc"));
              pano.add(lang=new Vector());
              status=2;
            }
          }  
          break;    
        case 2:
          if(t.tagName.equalsIgnoreCase("/Entry"))        status=1;
          else {
            if(t.tagName.equalsIgnoreCase("TXT")) {
              lang.add(t.getValue("Lng"));
              lang.add(uniDecode(t.getValue("Val")));
            }
          }  
          break;    
        default:
          if(t.tagName.equalsIgnoreCase("Panel")) {
            lgV.add(t.getValue("Name"));
            lgV.add(pano=new Vector());
            status=1;
          }
        }
      }
    }
  }
  
  String getEntry(String panel, String entry, String language) {
    for(int i=0;i<lgV.size();i+=2) {
      if(((String)lgV.elementAt(i)).equalsIgnoreCase(panel))
        return(getEntry((Vector)lgV.elementAt(i+1), entry, language));
    }
    return("(?)");
  }  
  String getEntry(Vector v, String entry, String language) {
    for(int i=0;i<v.size();i+=2) {
      if(((String)v.elementAt(i)).equalsIgnoreCase(entry))
        return(getEntry((Vector)v.elementAt(i+1), language));
    }
    return("(?)");
  }
  /**
   * Empty or absent text falls back to English with a {EN} prefix: FR missing and EN "Open" gives
   * "{EN}Open". With English absent too, the result is "{EN}(?)".
   */
  String getEntry(Vector v, String language) {
    for(int i=0;i<v.size();i+=2) {
      if(((String)v.elementAt(i)).equalsIgnoreCase(language)) {
        String s=(String)v.elementAt(i+1);
        if(s.length()>0) return(s);
        else if(language.equalsIgnoreCase("EN")) return("(?)");
        else             return("{EN}"+getEntry(v, "EN"));
      }
    }  
    if(language.equalsIgnoreCase("EN")) return("(?)");
    else                                return("{EN}"+getEntry(v, "EN"));
  }
}
