/*
 * Shows a directory as a Swing tree that reads the disk lazily. createTree builds the root, scans
 * it guided by the initial path so only directories along that path are read deeply, installs the
 * model and expansion listener, then expands and selects the rows leading to that path. Until a
 * node is expanded it may hold only its first subdirectory plus its files, enough to show an
 * expand handle; the expansion handler replaces that partial list with the full one.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ABJBFileTree extends JTree 
{

  private String path;

  int currentSelectedIndex;

  public ABJBFileTree()
  {
		// No model exists until createTree installs one, so createTree must run before the tree is
		// used.
		super((TreeModel)null);
		this.putClientProperty ("JTree.lineStyle", "Angled");
	}
  
	public void createTree(String path, String initialPath, String rootPrefix) throws FileNotFoundException, SecurityException 
	{
		String scanningPath = initialPath;
		// The prefix test ignores case, so an initial path under rootPrefix, a URL-style one too,
		// loses that prefix and only the relative remainder guides the first scan; the rows are then
		// matched against that remainder under path.
		if( scanningPath != null  &&  scanningPath.toLowerCase().startsWith(rootPrefix.toLowerCase()) )
		{	scanningPath = scanningPath.substring(rootPrefix.length());
			initialPath = new File(path, scanningPath).getAbsolutePath();
		}
		ABJBFileTreeNode root = new ABJBFileTreeNode(null, path);
		root.populateDirectories(true, scanningPath);
		this.setModel(new DefaultTreeModel(root));
		this.addTreeExpansionListener(new TreeExpansionHandler());
		// One click on a directory toggles it open or shut.
		setToggleClickCount(1);
		setScrollsOnExpand(true);
		// Runs last because it walks the rows, which exist only once the model is set; each
		// expandRow it calls fires the listener added above.
		setCurrentPath(initialPath);
	}

    void setCurrentPath(String currentPath)
    {
		int row = 0;
		while(row < this.getRowCount() )
		{
			// Appending the separator to both sides makes /a/b match /a/b/c but not /a/bc. Rows
			// expanded here insert their children below, so the loop walks on into them and the
			// deepest match ends up selected.
			if(currentPath != null  &&  (currentPath + File.separator).toLowerCase().startsWith(this.getPathName(this.getPathForRow(row)).toLowerCase() + File.separator) )
			{
				this.expandRow(row);
			    this.setSelectionPath(this.getPathForRow(row)); 
			    currentSelectedIndex = row;
		    }
		    row++;
		}
    }

  public String getPathName(TreePath treePath)
  { Object branch = treePath.getLastPathComponent();    
    if(branch instanceof ABJBFileTreeNode)
      return ((ABJBFileTreeNode)branch).file.getAbsolutePath(); 
    return null;
  }

  public File getFile(TreePath treePath)
  { Object branch = treePath.getLastPathComponent();    
    if(branch instanceof ABJBFileTreeNode)
      return ((ABJBFileTreeNode)branch).file;
    return null;
  }

  protected static class ABJBFileTreeNode extends DefaultMutableTreeNode
  {
    protected File   file;
    protected String name;
    protected boolean populated; // this will be true if the path of this node was expanded at some time and we have refreshed its subdirs
    protected boolean interim;    // this is set to true if we have read only the pathway expanded subdirectories
    protected boolean isDir;

    public ABJBFileTreeNode(File parent, String child) throws SecurityException, FileNotFoundException 
    {
      name = child;
      file = new File(parent, child);
      // Entries that vanish between listing and construction throw here; populateDirectories
      // swallows this and skips them.
      if( !file.exists() )
        throw new FileNotFoundException("File " + child + " does not exist");
      isDir = file.isDirectory();
      setUserObject(file);
    }

    public boolean isLeaf() 
    {
      // Taken from the file type, not the child count, so an empty or unread directory still shows
      // as expandable.
      return !isDir;
    }

    public boolean getAllowsChildren() 
    {
      return isDir;
    }

    public String toString() 
    {
      return name;
    }

    /**
     * Returns true only if at least one subdirectory node was added (files do not count), and
     * false when the node was already fully populated.
     */
    boolean populateDirectories(boolean recurse, String expandedPath ) 
    {
      boolean childAdded = false;
      ABJBFileTreeNode abjbFTN = null;
      String pathPrefix = null;
      
      // Only the first component guides this level: for docs/img with separator / it is docs, and
      // the child named docs receives img.
      if(expandedPath!=null)
      {	StringTokenizer tok = new StringTokenizer(expandedPath, File.separator);
	    if(tok.hasMoreTokens())
	      pathPrefix = tok.nextToken();
      }

      if( !populated )
      {
        // A partial node holds one subdirectory and its files; they are dropped so the full read
        // does not add them twice.
        if( interim )
        { removeAllChildren();
          interim = false;
        }
        
        String[] list = file.list();
        // file.list() returns null for a directory that cannot be read or is gone; it then has no
        // children.
        if( list == null ) list = new String[0];
        Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
      
        for( int i = 0; i < list.length; i++ )
        { String childN = list[i];
          File childF = new File(file, childN);
          if(childF.isHidden()) continue;
          
          try
          { if( childF.isDirectory() )
            { ABJBFileTreeNode child = new ABJBFileTreeNode(file, childN);
              add(child);
              // The matching child recurses with the remainder; every other subdirectory gets one
              // non-recursive pass reading just its first subdirectory.
              if( recurse )
	          { if(pathPrefix!=null
	            	&& pathPrefix.toLowerCase().equals(childN.toLowerCase()) ) 
	              if( expandedPath.length() > pathPrefix.length() )
            	    child.populateDirectories(true, expandedPath.substring(pathPrefix.length()+1) );
            	  else
            	    child.populateDirectories(true, null );
                else
            	  child.populateDirectories(false, null);  
              }
              childAdded = true;
              if( !recurse ) break;
          	}
          }
          catch(Throwable e) {}
        }
        for(int i=0; i < list.length; i++)
        {
          String childN = list[i];
          File childF = new File(file, childN);
          if(childF.isHidden()) continue;
          
          try
          { if(childF.isFile())
            { abjbFTN = new ABJBFileTreeNode(file, childN);
              add(abjbFTN);
            }      
          }
          catch(Throwable e) {}
        }
        // A partial read stays unpopulated so the next expansion reads everything; with no
        // subdirectory found the node counts as fully read.
        if(!recurse && childAdded)
        { interim = true;
          return childAdded;
        }
        populated = true;
      }
      return childAdded;
    }
  }

  protected class TreeExpansionHandler implements TreeExpansionListener 
  {
    public void treeExpanded(TreeExpansionEvent event) 
    {
      TreePath path = event.getPath();
      JTree tree = (JTree)event.getSource();
      ABJBFileTreeNode path_el = (ABJBFileTreeNode)path.getLastPathComponent();
      // Structure events are sent only when subdirectories were added.
      if(path_el.populateDirectories(true, null))
        ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(path_el);
    }
    
    public void treeCollapsed(TreeExpansionEvent event) {}
  }
}
