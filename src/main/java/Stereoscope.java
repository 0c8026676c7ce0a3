/*
 * Subclass of petersik.stereo.stereoscope.Stereoscope that lets the viewer run as a standalone
 * program. While null_ is true, the document base, images and parameters are served from the
 * working directory and from a Properties table read from stereoscope.ini in the user's home. main
 * takes a file from the arguments or a file dialog, loads the settings, sets f and i, calls a(),
 * builds l from the sibling stereo files sorted by path, and starts the viewer. destroy in
 * standalone mode writes the view type and preload flag back to the ini through char_.
 */
import java.applet.AppletContext;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.Vector;

import petersik.stereo.stereoscope.a;

public class Stereoscope extends petersik.stereo.stereoscope.Stereoscope implements Comparator, FilenameFilter {

  protected static String title="Stereoscope Applet Standalone 2.2 beta";

  /**
   * "viewtype" in any case always gives null; other keys come from props, and the caught exception
   * turns a not-yet-loaded props into null.
   */
  public String new_(String key) {
  	if(key.equalsIgnoreCase("viewtype"))
    	return null;
    try {
      return props.getProperty(key);
    } catch (Exception e) {
    	return null;
    }
  }
  
  /**
   * Stores the pair only when key matches int_() ignoring case; it returns false either way.
   */
  public boolean a(String key, String value) {
  	if(key.equalsIgnoreCase(int_())){
  		props.put(key, value);
  	}
    return false;
  }
  
  public AppletContext getAppletContext() {
    if (!null_) return super.getAppletContext();
    else return null;
  }

  public java.net.URL getDocumentBase() {
    if (!null_) return super.getDocumentBase();
    else {
	  try {
		  String path = System.getProperty("user.dir");

		return new URL("file:///" + path + "/");
	  } catch (Exception e) {
		return null;
	  }
    }
  }

  public Image getImage(java.net.URL location) {
    if (!null_) return super.getImage(location);
    else {
    // The location argument is not used here: the path is user.dir plus "/" plus i.
    String path=System.getProperty("user.dir")+"/"+i;
    System.out.println(path);
      return Toolkit.getDefaultToolkit().getImage(path);
    }
  }
  public Image getImage(java.net.URL location, String name) {
    if (!null_) return super.getImage(location, name);
    else {
      // name is used directly as a file path; location is not used.
      return Toolkit.getDefaultToolkit().getImage(name);
    }
  }

  public String getParameter(String name) {
    if (!null_) return super.getParameter(name);
    else {
        try {
      return props.getProperty(name);
        }
		catch (NullPointerException e) {
			// Covers props still being null before loadSettings.
			return null;
		}
    }
  }





	/**
	 * Static, so every instance shares it, including the sibling instances made in loadSiblings;
	 * it stays null until loadSettings runs.
	 */
	private static Properties props = null;
 	/* maps a view type number to its name in the settings */
 	private String viewTypeName(int type) {
		// Numbers not listed fall back to "crossed"; for example 7 gives "grayredcyan" and 99
		// gives "pageflip".
		String viewType = "crossed";
		if (type == 0){
			viewType = "crossed";
		}
		if (type == 1){
			viewType = "parallel";
		}
		if (type == 2){
			viewType = "kmq";
		}
		if (type == 3){
			viewType = "pureredgreen";
		}
		if (type == 4){
			viewType = "pureredblue";
		}
		if (type == 5){
			viewType = "grayredgreen";
		}
		if (type == 6){
			viewType = "grayredblue";
		}
		if (type == 7){
			viewType = "grayredcyan";
		}
		if (type == 8){
			viewType = "colorredgreen";
		}
		if (type == 9){
			viewType = "colorredblue";
		}
		if (type == 10){
			viewType = "colorredcyan";
		}
		if (type == 11){
			viewType = "truecolorredcyan";
		}
		if (type == 20){
			viewType = "monol";
		}
		if (type == 21){
			viewType = "monor";
		}
		if (type == 30){
			viewType = "shutterl";
		}
		if (type == 31){
			viewType = "shutterr";
		}
		if (type == 40){
			viewType = "d4d";
		}
		if (type == 99){
			viewType = "pageflip";
		}
		return viewType;
	}

  private void loadSiblings(String whichI) {

    try {
    File locFile=new File(whichI).getCanonicalFile(),
   		currentCanonicalI=new File(whichI).getCanonicalFile();
    // listFiles(this) keeps only names passed by accept.
    File files[]=locFile.getParentFile().listFiles(this);
    l = new Vector();
    for (int n=0; n<files.length; n++) {
    	String s = files[n].getCanonicalPath();
    	// the displayed image itself may be in the same dir
    	if (!s.equalsIgnoreCase(currentCanonicalI.getCanonicalPath())) {
    		Stereoscope ss = new Stereoscope();
        	ss.i=s;
        	ss.null_=true; ss.f=s;
        	l.addElement(ss);
		}
    	else {
    		i=s; f=s;
    		l.addElement(this);
    	}
    }
    // Ordered by compare, that is by the string order of each entry's i.
    Collections.sort( l, this);
    System.out.println("Stereo images:");
      for (int i=0; i<l.size() ; i++) {
		System.out.println(((Stereoscope)l.elementAt(i)).i);
      }

    } catch(Exception e) { }
  }


  /* opens the url in a browser */
  public void if_(String url, String target) {
  	String[] execArray = new String[2];
    try {
    	String osName = System.getProperty("os.name");
    	// Windows hands the URL to rundll32; elsewhere netscape is tried, then mozilla if that
    	// exec throws, and a final failure goes to a(e).
    	if (osName.startsWith("Windows")) {
      		String cmd = "rundll32 url.dll,FileProtocolHandler " + url;
      	    Runtime.getRuntime().exec(cmd);
    	} else {
		    execArray[1] = url;
		    try {
		        execArray[0] = "netscape";
		        Runtime.getRuntime().exec(execArray);
		    }
		    catch (Exception e) {
		        execArray[0] = "mozilla";
		        Runtime.getRuntime().exec(execArray);
		    }
		}
	} catch(Exception e) { a(e);  }
  }


	public Stereoscope() {
	    super();
		try {
      System.setProperty("j3d.g2ddrawpixel","true");
    } catch (Throwable e) {
      // A refusal to set the property, such as a SecurityException, is passed to super.a rather
      // than stopping construction.
      super.a(e);
    }
	}

	/**
	 * Static and cleared by main on Java 1.2, so .pns files are then skipped.
	 */
	private static boolean allowPns = true;
	/* accepts .jps files, and .pns files when allowed */
	public boolean accept(java.io.File dir, String name) {
		// Suffix test ignores case, so "PIC.JPS" is accepted.
		String s = name.toLowerCase();
		if (s.endsWith(".jps")) return true;
        if (allowPns && s.endsWith(".pns")) return true;
		return false;
	}
	public int compare(Object o1, Object o2) {
		try {
			return ((Stereoscope)o1).i.compareTo(((Stereoscope)o2).i);
		} catch(Exception e) {}
	// A null i or a non-Stereoscope argument ends here and counts as greater.
	return 1;
	}

   	public void destroy() {
   		if(!null_){
   			super.destroy();
   		} else {
   			// Standalone mode saves the settings before the inherited teardown.
   			char_();
    		super.destroy();
   		}
  	}

	  public static void main(String[] args) {
		Stereoscope stereoscope = new Stereoscope();
		// Set first so the overrides above answer from local files and settings.
		stereoscope.null_ = true;
		String jpsFile;
		if (args.length==1) jpsFile=args[0];
		else {
			a frame = new a();
			FileDialog fd = new FileDialog(frame, "Select stereo file", FileDialog.LOAD);
			fd.setVisible(true);
			// Cancelling the dialog ends the program.
			if (fd.getFile() == null) System.exit(0);
			jpsFile = fd.getDirectory() + fd.getFile();
		}
		System.out.println("jpsFile: " + jpsFile);
		String javaVersion = System.getProperty("java.version");
		System.out.println(javaVersion);
		// Java 1.1 exits here; 1.2 runs but without .pns support.
		if (javaVersion.startsWith("1.1")) {
			System.out.println("The standalone edition of Stereoscope Applet needs Java2!");
		  System.exit(0);
		}
        if (javaVersion.startsWith("1.2")) allowPns = false;

		// props must exist before char_, whose puts run outside its try block.
		stereoscope.loadSettings();

		stereoscope.f = jpsFile;
		stereoscope.i = jpsFile;

		goto_ = stereoscope.a();

		stereoscope.loadSiblings(jpsFile);

		stereoscope.startViewer();
	  }

	private void loadSettings() {
		props = new Properties();
		try {
			String basePath = System.getProperty("user.home");
			// With home "/home/u" and separator "/" this is "/home/u/stereoscope.ini".
			File file = new File(basePath + "" + System.getProperty("file.separator") + "stereoscope.ini");
			System.out.println(file.getPath());
			FileInputStream in = new FileInputStream(file);
			// A missing or unreadable file leaves props empty, so every lookup gives null.
			props.load(in);
			in.close();
		}
		catch (Exception e) {
			// ... both I and O exceptions are handled here
		}
	}

public void char_() {
	// viewType is stored by name from viewTypeName(int_.d), and preload as "on" or "off" from
	// int_.w.
	props.put("viewType", viewTypeName(int_.d));
	if (int_.w) {
		props.put("preload", "on");
	}
	else {
		props.put("preload", "off");
	}

	try {
		String basePath = System.getProperty("user.home");
		File file = new File(basePath + "" + System.getProperty("file.separator") + "stereoscope.ini");
		System.out.println(file.getPath());
		FileOutputStream out = new FileOutputStream(file);
		// The whole table is written, so keys read at startup or added through a(key, value) are
		// kept alongside these two.
		props.store(out, "Stereoscope Standalone startup settings");
		out.close();
	}
	catch (Throwable e) {
	  System.err.println(e.toString());
	  e.printStackTrace();
	}
}

}
