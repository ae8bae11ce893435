/*
 * Builds a fixed HTML help page on plain and regular-expression filtering and shows it in an
 * ImageJ message window.
 */
package fr.obdenia.fiji.plugins.importer.IRODSExplorer;

import ij.IJ;

public class IRODSExplorerHelp {
	/**
	 * Title of the message window, used by every call to show().
	 */
	private static String windowTitle = "IRODS Explorer Help";
	
	/**
	 * IJ.showMessage renders the text as HTML because it starts with the html tag.
	 */
	public static void show() {
		IJ.showMessage(windowTitle, getHTMLHelp());
	}
	
	/**
	 * Concatenates fixed paragraphs: plain filtering, how to switch to regular expressions, a
	 * table of special characters, tips, examples and a contact line; nothing depends on input, so
	 * each call returns the same text.
	 */
	public static String getHTMLHelp() {
		String help = "<html>";
		help += "<p style='font-size: 13px; width: 400px;'>Normal Filtering</p>";
		// Plain filtering keeps only names that contain the typed text.
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>Type a character sequence and press \"Update\". The current directory will be reloaded but only files which contain the character sequence will be displayed.</p>";

		help += "<p style='font-size: 13px; width: 400px; margin-top: 10px;'>Regular expression Filtering</p>";
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>Regular expression are much more complex than a simple character sequence filtering. It gives you very powerful tools to search for complex sequence. For instance, you may want to display only files whose filenames start with six digits follow by at least one lower-case letter then an upper-case S. You can't search for such filename with normal filtering. You need regular expression.</p>";
		help += "<p style='font-size: 10px; width: 400px; text-align: justify; text-decoration: underline; margin-top: 5px;'>1) Tell IRODS Explorer you are using regular expression:</p>";
		// Per this text, users switch to regular expressions by typing a leading and a trailing
		// slash.
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>In order to use regular expression, your search sequence has to start and end with a slash (/).</p>";
		help += "<p style='font-size: 10px; width: 400px; text-align: justify; text-decoration: underline; margin-top: 5px;'>2) Special character</p>";
		// Two-column table, the character first and its meaning second; the first row is the
		// header.
		help += "<table>"; 
		help += "<tr><td>Character</td><td>Meaning</td></tr>";
		help += "<tr><td>Period (.)</td><td>Every possible characters (including spaces)</td></tr>";
		help += "<tr><td>[abcde]</td><td>One of the specified characters (here: a, b, c, d or e)</td></tr>";
		help += "<tr><td>[a-z]</td><td>Every characters from \"a\" to \"z\"</td></tr>";
		help += "<tr><td>[a-zA-Z]</td><td>Every characters from \"a\" to \"z\" or from \"A\" to \"Z\"</td></tr>";
		help += "<tr><td>[a-zA-Z0-9]</td><td>Every alphanumeric characters</td></tr>";
		help += "<tr><td>Star (*)</td><td>The previous character repeated an undefined number of time (from 0 to infinit)</td></tr>";
		help += "<tr><td>Question mark (?)</td><td>The previous character repeated 0 or 1 time</td></tr>";
		help += "<tr><td>Plus sign (+)</td><td>The previous character repeated at least 1 time</td></tr>";
		help += "<tr><td>{n}</td><td>The previous character repeated exactly n times</td></tr>";
		help += "<tr><td>{a,b}</td><td>The previous character repeated from \"a\" to \"b\" times</td></tr>";
		help += "<tr><td>^</td><td>Inside brackets: everything except the following character</td></tr>";
		// Parentheses group a sequence so a quantifier applies to the whole group, e.g. (ab)+
		// matches ab, abab and so on.
		help += "<tr><td>Parenthesis ()</td><td>Allow you to apply star, question mark, not character, or everything to a sequence.</td></tr>";
		help += "</table>";
		help += "<p style='font-size: 10px; width: 400px; text-align: justify; text-decoration: underline; margin-top: 5px;'>3) Tips</p>";
		// Wrapping a pattern in .* on both sides lets it match in the middle of a name, e.g.
		// .*gz.* matches any name containing gz.
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>To catch an expression in the middle of filenames, you may need to start the regular expression with \"something before\" and to end the regular expression with \"something after\". Use the following pattern /.*/ which means \"anything of any length\".</p>";
		help += "<p style='font-size: 10px; width: 400px; text-align: justify; text-decoration: underline; margin-top: 5px;'>4) Examples</p>";
		// Six digits, one or more lower-case letters, then S: 123456abcS matches.
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>SPIM folders: /[0-9]{6}[a-z]+S/</p>";
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>SP5f folders: /[0-9]{6}[a-z]+F/</p>";
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>SP5 folders: /[0-9]{6}[a-z]+/</p>";
		// t, exactly one 0, then two digits: t000 through t099, which is 100 timesteps.
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>The first 100 timesteps: /t0{1}[0-9]{2}/</p>";
		// The SPIM pattern followed by anything and then gz, e.g. 123456abS_t001.tif.gz.
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>Compressed SPIM Data: /[0-9]{6}[a-z]+S.*gz/</p>";
		// [^S] requires one more character after the letters, and that character must not be S.
		help += "<p style='font-size: 10px; width: 400px; text-align: justify;'>Everything except SPIM folders: /[0-9]{6}[a-z]+[^S]/</p>";
		help += "<p style='font-size: 10px; width: 400px; text-align: right;'>Any questions: support@imaging-lab.example</p>";
		help += "</html>";
		return help;
	}
}
