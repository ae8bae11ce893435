/*
 * Stand-in for Fiji's GenericDialogPlus, which no registry serves here. ImageJ's own
 * GenericDialog does the work; this adds only addComponent, which the plugins call.
 */
package fiji.util.gui;

import ij.gui.GenericDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;

public class GenericDialogPlus extends GenericDialog {

	public GenericDialogPlus(String title) {
		super(title);
	}

	/** Adds the component as a row of its own, below the rows added before. */
	public void addComponent(Component component) {
		addComponent(component, GridBagConstraints.NONE, 0);
	}

	/**
	 * Adds the component as a row of its own; fill and weightx are GridBagConstraints values.
	 * An empty panel takes the next row first, so the dialog's own row counter moves on.
	 */
	public void addComponent(Component component, int fill, double weightx) {
		Panel row = new Panel();
		addPanel(row);
		GridBagLayout layout = (GridBagLayout) getLayout();
		GridBagConstraints constraints = layout.getConstraints(row);
		remove(row);
		constraints.fill = fill;
		constraints.weightx = weightx;
		add(component, constraints);
	}
}
