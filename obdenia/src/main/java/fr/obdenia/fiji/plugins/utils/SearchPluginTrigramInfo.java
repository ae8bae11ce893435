/*
 * Pairs a menu item with its similarity score, so results can be sorted by score and mapped back
 * to their item.
 */
package fr.obdenia.fiji.plugins.utils;

import java.awt.MenuItem;

class SearchPluginTrigramInfo {
	
	private double classement=0;
	private MenuItem menu;
	
	public SearchPluginTrigramInfo(double classement,MenuItem menuItem) {
		this.classement=classement;
		this.menu=menuItem;
	}

	public double getClassement() {
		return classement;
	}
	
	public MenuItem getMenuInfo() {
		return menu;
	}

}
