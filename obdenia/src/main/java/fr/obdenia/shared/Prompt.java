package fr.obdenia.shared;

import fiji.util.gui.GenericDialogPlus;

import java.awt.TextField;

/**
 * Static dialog helpers; labels, echo character and default username are shared by all callers.
 */
public class Prompt {
	
	private static String passwordLabel="Password: ";
	private static String usernameLabel="Username: ";
	private static char passwordCharacter='*';
	private static String usernameValue="";
	
	/**
	 * Updated by every prompt, so lastPromptWasOk reflects only the most recent call.
	 */
	private static boolean wasOk=false;

	/**
	 * Show a {@link ij.gui.GenericDialog} prompting the user to enter a password.
	 * 
	 * @param title The {@link ij.gui.GenericDialog} window title.
	 * 
	 * @return The password that was entered by the user.
	 */
	public static String getPassword(String title) {
		GenericDialogPlus gdp=new GenericDialogPlus(title);
		gdp.addStringField(passwordLabel, "");
		 ((TextField)gdp.getStringFields().get(0)).setEchoChar(passwordCharacter);
		gdp.showDialog();
		wasOk=gdp.wasOKed();
		return gdp.getNextString();
	}
	
	/**
	 * Show a {@link ij.gui.GenericDialog} prompting the user to enter a username.
	 * 
	 * @param title The {@link ij.gui.GenericDialog} window title.
	 * 
	 * @return The username that was entered by the user.
	 */
	public static String getLogin(String title) {
		GenericDialogPlus gdp=new GenericDialogPlus(title);
		gdp.addStringField(usernameLabel, usernameValue);
		gdp.showDialog();
		wasOk=gdp.wasOKed();
		return gdp.getNextString();
	}
	
	/**
	 * Show a {@link ij.gui.GenericDialog} prompting the user to enter both a username and a password.
	 * 
	 * @param title The {@link ij.gui.GenericDialog} window title.
	 * 
	 * @return The username and password that was entered by the user, as an array where index 0 is
	 * the username, and index 1 is the password.
	 */
	public static String[] getLoginAndPassword(String title) {
		GenericDialogPlus gdp=new GenericDialogPlus(title);
		gdp.addStringField(usernameLabel, usernameValue,16);
		gdp.addStringField(passwordLabel, "",16);
		 ((TextField)gdp.getStringFields().get(1)).setEchoChar(passwordCharacter);
		gdp.showDialog();
		wasOk=gdp.wasOKed();
		String[] ret=new String[2];
		// Fields are read in the order they were added: username, then password.
		ret[0]=gdp.getNextString();
		ret[1]=gdp.getNextString();
		return ret;
	}
	
	/**
	 * Set the "Username:" label to an other value.
	 * 
	 * @param label The new username label.
	 */
	public static void setLoginLabel(String label) {
		usernameLabel=label;
	}
	
	/**
	 * Set the "Password:" label to an other value.
	 * 
	 * @param label The new password label.
	 */
	public static void setPasswordLabel(String label) {
		passwordLabel=label;
	}
	
	/**
	 * Sets the {@code char} to hide the password. The default value is "*".
	 * 
	 * @param character Character to be used to hide the password.
	 */
	public static void setPasswordCharacter(char character) {
		passwordCharacter=character;
	}
	
	/**
	 * Sets the default username value. The default value is "".
	 * 
	 * @param value The default username value.
	 */
	public static void setDefaultLoginValue(String value) {
		usernameValue=value;
	}
	
	/**
	 * Returns a true value if the last prompt was validated by the user. This method
	 * should be used to test if the user prompt input is empty because he hit "Cancel"
	 * or if it is empty because he hit "OK" without typing anything else.
	 * 
	 * @return Whether the last prompt was closed with "OK".
	 */
	public static boolean lastPromptWasOk() {
		return wasOk;
	}
}
