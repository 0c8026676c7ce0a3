// Stand-in for the FileDrop library (net.iharder.dnd), which is not served by any registry: only
// what StereoBee.main calls. A list of files dropped on the component reaches the listener.
package net.iharder.dnd;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

public class FileDrop {
  public interface Listener {
    void filesDropped(File[] files);
  }

  public FileDrop(Component c, final Listener listener) {
    new DropTarget(c, new DropTargetAdapter() {
      public void drop(DropTargetDropEvent e) {
        if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) { e.rejectDrop(); return; }
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try {
          List<?> l=(List<?>)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          listener.filesDropped(l.toArray(new File[0]));
          e.dropComplete(true);
        } catch (Exception x) {
          e.dropComplete(false);
        }
      }
    });
  }
}
