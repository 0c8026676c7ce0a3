/*
 * Combo box that lists every file system root with its system type description. It preselects the
 * root that prefixes the starting path. It also keeps a current directory and the selected root
 * string for callers, through the getters and setter.
 */
import java.io.File;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.filechooser.FileSystemView;

public class ABJBDrivesComboBox extends JComboBox
{
	// Root of the current drive
	protected String curDir = ".";
	
	protected String topNode = ".";
	protected File currentDir;
	private Vector listSelListeners = new Vector();
	protected int selectionMode = 0;
	protected File[] drives;
	protected int driveNumber;
	protected JComboBox drivesComboBox;
	protected String[] drivesName=new String[100];
	
	public ABJBDrivesComboBox(String currentPathS){
		try
		{
			currentDir= new File(currentPathS);

			drives = File.listRoots();
			driveNumber=0;
			// Case-insensitive prefix match; when several roots match, the last one wins.
			for (int i=0; i<drives.length;i++){
				if(currentDir.getAbsolutePath().toLowerCase().startsWith(drives[i].getAbsolutePath().toLowerCase()))driveNumber=i;
			}
			curDir=drives[driveNumber].getAbsolutePath();

			FileSystemView fS=FileSystemView.getFileSystemView();

			for (int i=0; i<drives.length; i++)
			{
				// Only 100 names fit; past that an exception ends the loop, and it is swallowed
				// below, keeping the items already added.
				drivesName[i]=drives[i].toString();
				String driveType=fS.getSystemTypeDescription(drives[i]);
				if(driveType==null)driveType="Root Directory";
				drivesName[i]+=" ("+driveType+")";
				this.addItem(drivesName[i]);
			}
			
			// A root of A:\ is replaced by the second root.
			if(curDir.equals("A:\\")){
				driveNumber=1;
				curDir=drives[driveNumber].getAbsolutePath();
			}

		}
		catch ( Exception e )
		{
			// Ignore errors; keep whatever drives were added
		}

		// Runs even after a caught exception, selecting whatever driveNumber holds.
		setSelectedIndex(driveNumber);


		revalidate();
	}
	
	public void setPath(File aF){
		currentDir=aF;
	}
	public File getPath(){
		return currentDir;
	}
	public String getRoot(){
		return curDir;
	}

}
