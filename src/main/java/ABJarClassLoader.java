import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//////////////////////////////////////////////////////////////////////
// Classe permettant de charger une classe depuis un fichier jar
//////////////////////////////////////////////////////////////////////
class ABJarClassLoader
extends ClassLoader
{
    ZipFile zf;
    Hashtable cache;

    public ABJarClassLoader(ZipFile zf){
	super();
	cache = new Hashtable();
	this.zf = zf;
    }

    /**
     * Each class name is defined once through this loader; the cache returns the same Class on
     * later requests.
     */
    public synchronized Class loadClass(String name, boolean resolve)
	throws ClassNotFoundException
    {
	Class cl;
	// On regarde si la classe n'est pas dans le cache
	cl =(Class)cache.get(name);
	if (cl==null) {
	    try{
		// On regarde si la classe n'est pas une classe système
		return findSystemClass(name);
	    }catch(ClassNotFoundException e){
		// on recherche la classe dans le fichier jar
		ZipEntry ze = zf.getEntry(name.replace('.', '/')+".class");
		if (ze == null) throw new ClassNotFoundException(name);
 		// A missing or negative entry size makes the array allocation fail; a stream ending early
 		// fills the rest with -1 bytes cast to 0xFF.
 		int length = (int)ze.getSize();
		byte[] classData = new byte[length];
		try {
		    InputStream in =
			new BufferedInputStream(zf.getInputStream(ze));
		    for (int i=0;i<length;i++)
			classData[i] = (byte)in.read();	
		    in.close();
		}catch(IOException ee){
		    throw new ClassNotFoundException(name);
		}
		cl = defineClass(name, classData, 0, classData.length);
		cache.put(name, cl);
	    }
	}
	if(resolve) resolveClass(cl);
	return cl;
    }
}
