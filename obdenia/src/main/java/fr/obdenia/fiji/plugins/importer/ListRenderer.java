/*
 * Draws each explorer list entry with an icon chosen from its text and, for entries ending in
 * IRODS_Explorer.CENTER_ON_IRODS_TAG, with the tag cut from the shown text. '..' gets the
 * up-folder icon and a name with no dot counts as a folder. The .gz, .vtk, .txt and .xml
 * extensions get their own icons, the first two with a separate tagged variant, and anything else
 * gets a blank icon.
 */
package fr.obdenia.fiji.plugins.importer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ListRenderer implements ListCellRenderer {

	/**
	 * Icons load from the classpath, relative to this class's package, once per renderer instance.
	 */
	private final ImageIcon FOLDER = new ImageIcon(getClass().getResource("IRODSExplorer/icons/folder.gif")); //$NON-NLS-1$
	private final ImageIcon FOLDER_IRODS = new ImageIcon(getClass().getResource("IRODSExplorer/icons/folder_irods.gif")); //$NON-NLS-1$
	private final ImageIcon FOLDER_UP = new ImageIcon(getClass().getResource("IRODSExplorer/icons/folder_up.gif")); //$NON-NLS-1$
	
	private final ImageIcon GZ = new ImageIcon(getClass().getResource("IRODSExplorer/icons/gz.gif")); //$NON-NLS-1$
	private final ImageIcon GZ_IRODS = new ImageIcon(getClass().getResource("IRODSExplorer/icons/gz_irods.gif")); //$NON-NLS-1$
	private final ImageIcon VTK = new ImageIcon(getClass().getResource("IRODSExplorer/icons/vtk.gif")); //$NON-NLS-1$
	private final ImageIcon VTK_IRODS = new ImageIcon(getClass().getResource("IRODSExplorer/icons/vtk_irods.gif")); //$NON-NLS-1$
	private final ImageIcon TXT = new ImageIcon(getClass().getResource("IRODSExplorer/icons/txt.gif")); //$NON-NLS-1$
	private final ImageIcon XML = new ImageIcon(getClass().getResource("IRODSExplorer/icons/xml.gif")); //$NON-NLS-1$
	
	private final ImageIcon BLANK = new ImageIcon(getClass().getResource("IRODSExplorer/icons/blank.gif")); //$NON-NLS-1$
	/**
	 * Supplies the default label with selection colours and focus border; this renderer only swaps
	 * its icon and text.
	 */
	private DefaultListCellRenderer dlcr = new DefaultListCellRenderer();

	/*
	 * This method finds the image and text corresponding to the selected value and returns the label, set up to display the text and image.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The cast holds since DefaultListCellRenderer is itself a JLabel and returns itself.
		JLabel item = (JLabel) dlcr.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		String t = value.toString();
		// Order matters: the tagged-folder test comes before the plain folder test, since both
		// match names without a dot.
		if (t.equals("..")) { //$NON-NLS-1$
			item.setIcon(FOLDER_UP);
		} else if (t.indexOf('.') < 0 && t.endsWith(IRODS_Explorer.CENTER_ON_IRODS_TAG)) {
			item.setIcon(FOLDER_IRODS);
		} else if (t.indexOf('.') < 0) {
			item.setIcon(FOLDER);
		} else if (t.endsWith(".gz")) { //$NON-NLS-1$
			item.setIcon(GZ);
		} else if (t.endsWith(".gz" + IRODS_Explorer.CENTER_ON_IRODS_TAG)) { //$NON-NLS-1$
			item.setIcon(GZ_IRODS);
		} else if (t.endsWith(".vtk")) { //$NON-NLS-1$
			item.setIcon(VTK);
		} else if (t.endsWith(".vtk" + IRODS_Explorer.CENTER_ON_IRODS_TAG)) { //$NON-NLS-1$
			item.setIcon(VTK_IRODS);
		} else if (t.endsWith(".txt")) { //$NON-NLS-1$
			item.setIcon(TXT);
		} else if (t.endsWith(".xml")) { //$NON-NLS-1$
			item.setIcon(XML);
		} else {
			item.setIcon(BLANK);
		}
		// Keeps the text before the tag's first occurrence, so a .gz name plus the tag displays as
		// the bare .gz name.
		if (t.endsWith(IRODS_Explorer.CENTER_ON_IRODS_TAG)) {
			item.setText(t.substring(0, t.indexOf(IRODS_Explorer.CENTER_ON_IRODS_TAG)));
		}
		return item;
	}
}
