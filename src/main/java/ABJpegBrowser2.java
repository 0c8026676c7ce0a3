/*
 * Builds a split pane whose left side holds a drive selector, a preview checkbox, a file tree and
 * a metadata text area, and whose right side shows the selected image. Choosing a drive rebuilds
 * the tree from that root. Selecting a tree node puts a new image pane, wrapped in a scroll pane,
 * on the right. It then writes a line giving the pixel size and file size into the text area,
 * followed by every non-blank metadata tag when the name ends in .jpg or .jpeg. The text area is
 * rewritten in place using the length of the previous text, which is kept in lastLength.
 */
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class ABJpegBrowser2 extends JSplitPane {

	AnaBuilderMain abM;
	ABView abView;

	ABJBFileTree fileTree;
	ABJBDrivesComboBox drivesComboBox;
	JCheckBox previewCB;
	JPanel leftPanel;
	String metaDataString;
	StringBuffer metaDataStringBuffer;
	JTextArea metaTextArea;
	/**
	 * Length of the text currently in metaTextArea; the next selection replaces characters 0 to
	 * this value, so it must always match what was last written.
	 */
	int lastLength;

	File selectedFile;
	JScrollPane fileTreeSP;

	public ABJpegBrowser2(AnaBuilderMain abM, String ini_path) {
		super();

		this.abM = abM;
		this.abView = abM.abView;

		// create a combobox containing the start directory and the
		// available drives
		drivesComboBox = new ABJBDrivesComboBox(ini_path);

		drivesComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				// The selected combo index is used directly as an index into File.listRoots(), so
				// the combo entries are expected to follow the roots' order; any exception from
				// the lookup or the tree rebuild leaves the current tree as it is.
				int index = ((JComboBox) ae.getSource()).getSelectedIndex();
				File files[] = File.listRoots();

				if (new File(".") != null) {
					try {
						String directory = (files[index].toString());
						fileTree.createTree(directory, null, null);
					} catch (Exception e) {
					}
				}
			}
		});

		// create the filetree
		selectedFile = null;
		try {
			fileTree = new ABJBFileTree();
			fileTree.createTree(drivesComboBox.getRoot(), ini_path,
					drivesComboBox.curDir);
			fileTree.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent te) {
					TreePath tp = te.getPath();
					String path = fileTree.getPathName(tp);
					File file = fileTree.getFile(tp);
					selectedFile = file;

					ABJBImagePane pic = null;
					// The checkbox is read at selection time, so toggling it affects only later
					// selections; with it off, the pane gets null instead of the file's path.
					if (previewCB.isSelected())
						pic = new ABJBImagePane(abM, path);
					else
						pic = new ABJBImagePane(abM, null);
					JScrollPane scrollPane = new JScrollPane(pic);

					setRightComponent(scrollPane);

					float f;
					String units = "";
					long l = file.length(); // in bytes
					// Integer division truncates to whole kilobytes before the unit is chosen:
					// 999,999 bytes gives 999 and is shown in KB, while 2,500,000 bytes gives
					// 2500, which reaches the 1000 threshold and is divided by 1000 and shown in
					// MB.
					f = ABJBType.toFloat(l / 1000L); // convert in Kbytes

					if (f >= 1000) {
						f = f / 1000F;
						units = " MB\n";
					} else {
						units = " KB\n";
					}

					metaDataString = pic.getImageWidth() + " x "
							+ pic.getImageHeight() + " pixels @ " + f + units;

					// The extension test ignores case, so "PHOTO.JPG" also gets its tags appended;
					// other files show only the size line.
					if (path.toLowerCase().endsWith(".jpg")
							|| path.toLowerCase().endsWith(".jpeg"))
						metaDataString += readMetaData(file);

					// Replacing the range 0 to lastLength overwrites the previous text in place;
					// the constructor sets lastLength to the placeholder's length, so the first
					// selection replaces the placeholder rather than appending after it.
					if (lastLength > 0)
						metaTextArea.replaceRange(metaDataString, 0, lastLength);
					else
						metaTextArea.append(metaDataString);
					lastLength = metaDataString.length();
					// Moves the caret to the start so the scroll pane shows the top of the new
					// text.
					metaTextArea.setCaretPosition(0);
				}
			});
		} catch (FileNotFoundException f) {
			System.out.println("File not found");
		}

		// 220 pixels matches the minimum and preferred width given to the left panel below.
		setDividerLocation(220);

		// setup the left panel
		leftPanel = new JPanel();
		leftPanel.setMinimumSize(new Dimension(220, 220));
		leftPanel.setPreferredSize(new Dimension(220, 220));

		leftPanel.setLayout(new BorderLayout());

		JPanel extCombo = new JPanel();
		leftPanel.add(extCombo, BorderLayout.NORTH);

		extCombo.setLayout(new GridLayout(0, 1));
		extCombo.add(drivesComboBox);
		extCombo.add(previewCB = new JCheckBox("Preview", true));
		// build a scroll pane with the filetree and add it in the left panel
		fileTreeSP = new JScrollPane(fileTree);
		leftPanel.add(fileTreeSP, BorderLayout.CENTER);

		// build also a text area and a scrollpane to add it to the panel
		// initialize metaData in the bottom left of the browser
		metaTextArea = new JTextArea(14, 0);
		metaDataString = "EXIF Digital Camera Metadata";
		lastLength = metaDataString.length();
		metaTextArea.append(metaDataString);

		JScrollPane scrollPaneForTA = new JScrollPane(metaTextArea);
		leftPanel.add(scrollPaneForTA, BorderLayout.SOUTH);

		// setup components of the splitpane
		setLeftComponent(leftPanel);
		JLabel gif = new JLabel();
		setRightComponent(gif);

	}

	void setCurrentPath(String ini_path) {
		fileTree.setCurrentPath(ini_path);
	}

	/**
	 * Reads all metadata directories of a JPEG and returns one "TagName: value" line per tag,
	 * skipping tags whose trimmed description is empty. A null description throws on trim and is
	 * skipped the same way. Any failure while reading the file returns an empty string, so the
	 * caller shows the size line alone. The buffer is a field that is recreated on each call.
	 */
	public String readMetaData(File file) {
		metaDataStringBuffer = new StringBuffer();
		Metadata metadata = null;
		try {
			metadata = JpegMetadataReader.readMetadata(file);
		} catch (Throwable t) {
			return "";
		}

		Iterator directories = metadata.getDirectoryIterator();
		while (directories.hasNext()) {
			Directory directory = (Directory) directories.next();
			Iterator tags = directory.getTagIterator();
			while (tags.hasNext()) {
				Tag tag = (Tag) tags.next();
				try {
					String value = tag.getDescription().trim();
					if (value.length() > 0)
						metaDataStringBuffer.append(tag.getTagName() + ": "
								+ value + "\n");
				} catch (Exception ignore) {
				}
			}

		}
		return metaDataStringBuffer.toString();
	}

	// shows the popup menu on popup triggers
	class PopupListener extends MouseAdapter {
		JPopupMenu popup;

		PopupListener(JPopupMenu popupMenu) {
			popup = popupMenu;
		}

		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		/**
		 * Checked on both press and release because which of the two counts as the popup trigger
		 * depends on the platform.
		 */
		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

}
