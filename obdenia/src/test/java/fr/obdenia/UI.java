package fr.obdenia;

import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImageJ;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;

/**
 * Drives ImageJ's windows as a user would: finds them by title, types in their fields and presses
 * their buttons on the event thread.
 */
public final class UI {
	/**
	 * Milliseconds that until polls before it fails the test.
	 */
	private static final long TIMEOUT = 30000;

	private UI() {
	}

	/** The ImageJ window, started once for the test JVM. */
	public static void imagej() {
		// ImageJ is started only when no instance exists, so every test in the JVM shares one main
		// window.
		if (IJ.getInstance() == null)
			new ImageJ();
	}

	/** Runs a plugin as ImageJ runs a menu command: on a thread of its own. */
	public static Thread run(final String className) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				IJ.runPlugIn(className, "");
			}
		}, "Run$_" + className);
		t.start();
		return t;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 50 ms and fails the test after TIMEOUT ms; an exception thrown by the condition
	 * ends the wait and reaches the caller.
	 */
	public static void until(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Waits for a visible dialog with this title, then a moment more: a modal dialog shows before
	 * the thread that opened it starts waiting, and an answer given in between is lost.
	 */
	public static Window window(final String title) throws Exception {
		// The array lets the anonymous condition hand back the window it found.
		final Window[] found = new Window[1];
		until("the window " + title, new Condition() {
			public boolean holds() {
				found[0] = find(title);
				return found[0] != null;
			}
		});
		Thread.sleep(200);
		return found[0];
	}

	/** The visible dialog with this title. */
	public static Window find(String title) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle()))
				return w;
		return null;
	}

	public static void gone(final Window w) throws Exception {
		until(w + " to close", new Condition() {
			public boolean holds() {
				return !w.isShowing();
			}
		});
	}

	/** The components of this type under c, in the order of the tree. */
	public static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first: a matching container comes before the matches inside it.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** The text that a dialog shows: its labels, plain or multi-line. */
	public static String text(Container c) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Component child : all(c, Component.class)) {
			if (child instanceof Label)
				text.append(((Label) child).getText()).append('\n');
			else if (child instanceof ij.gui.MultiLineLabel) {
				// The lines are read from a private field by reflection; if ImageJ renames it,
				// getDeclaredField throws NoSuchFieldException.
				Field lines = ij.gui.MultiLineLabel.class.getDeclaredField("lines");
				lines.setAccessible(true);
				for (String line : (String[]) lines.get(child))
					text.append(line).append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * Runs the task on the event thread and waits for it, then rethrows its exception on the
	 * calling thread. Don't call it from the event thread, where invokeAndWait throws.
	 */
	public static <T> T onEdt(final Callable<T> task) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] error = new Exception[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = task.call();
				} catch (Exception e) {
					// Only Exception is kept here; an Error from the task reaches invokeAndWait,
					// which wraps it in InvocationTargetException.
					error[0] = e;
				}
			}
		});
		if (error[0] != null)
			throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** The button with this label under c. */
	public static Button button(Container c, String label) {
		for (Button b : all(c, Button.class))
			if (b.getLabel().trim().equals(label))
				return b;
		fail("no button " + label + " in " + c);
		// Not reached, since fail throws.
		return null;
	}

	/** Presses the button with this label; does not wait, since the press may open a modal dialog. */
	public static void press(Container c, String label) {
		final Button b = button(c, label);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
			}
		});
	}

	/** Types into the n-th text field of c, as the user's typing tells the dialog. */
	public static void type(Container c, int n, final String text) throws Exception {
		// n counts text fields in tree order, as all returns them; an n out of range throws
		// IndexOutOfBoundsException.
		final TextField tf = all(c, TextField.class).get(n);
		onEdt(new Callable<Void>() {
			public Void call() {
				tf.setText(text);
				// The explicit event triggers the dialog's text listeners, which the live checks
				// in the tests rely on.
				tf.dispatchEvent(new TextEvent(tf, TextEvent.TEXT_VALUE_CHANGED));
				return null;
			}
		});
	}

	/** Fills a dialog's text fields in order, then presses OK. */
	public static void answer(String title, String... fields) throws Exception {
		Window w = window(title);
		for (int i = 0; i < fields.length; i++)
			type(w, i, fields[i]);
		press(w, "OK");
		// Waiting for the dialog to close keeps the next answer from going to this one.
		gone(w);
	}

	/** Picks a file or folder in the file chooser that is showing. */
	public static void choose(final File f) throws Exception {
		final JFileChooser[] chooser = new JFileChooser[1];
		until("a file chooser", new Condition() {
			public boolean holds() {
				// If several choosers are showing, the last one found is kept.
				for (Window w : Window.getWindows())
					if (w.isShowing())
						for (JFileChooser fc : all(w, JFileChooser.class))
							chooser[0] = fc;
				return chooser[0] != null;
			}
		});
		onEdt(new Callable<Void>() {
			public Void call() {
				// approveSelection closes the chooser as pressing its approve button would.
				chooser[0].setSelectedFile(f);
				chooser[0].approveSelection();
				return null;
			}
		});
	}
}
