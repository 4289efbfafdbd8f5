/*
 * Starts the desktop program. main first checks that the working directory is writable and that
 * Groovy loads, and it stops after a dialog if either check fails. Outside debug mode it then
 * silences standard output and routes standard error into errors.log. Finally it disables the SNI
 * extension, switches to the system look and feel and builds MainFrame with the arguments.
 * getAdditionnalErrorMessage supplies the system details used in both the dialogs and the log.
 */
package ss.desktop;

import groovy.lang.GroovyShell;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Main {
	public static final boolean DEBUG_MODE = false;
	public static final boolean DISCRETE_MODE = false;

	public static void main(String[] args) {
		if (!quickTest()) {
			return;
		}
		if (!DEBUG_MODE) {
			neuterConsole();
		}
		// JSSE reads this property, so it must be set before any secure connection is made.
		System.setProperty("jsse.enableSNIExtension", "false");

		setLookAndFeel(true);
		new MainFrame(args);
	}

	private static void neuterConsole() {
		// Never prints, redirects any error to a file
		try {
			// Every byte written to standard output is discarded.
			System.setOut(new PrintStream (new OutputStream () {
					public void write (int b) throws IOException {}
				}));

			System.setErr(new PrintStream (new OutputStream () {
					String s = "";

					// Bytes collect in s until a newline, and then the whole line is appended to
					// errors.log, with the file opened and closed each time. Negative byte values
					// are dropped, and each byte becomes one char.
					public void write(int b) throws IOException {
						if (b >= 0) {
							s += (char) b;
						}
						if ((char) b == '\n') {
							// A line that mentions Exception but is neither indented nor a
							// caused-by line is treated as the head of a stack trace. It gets the
							// date and system details prefixed, so each trace in the log is headed
							// once.
							if (s.contains("Exception") &&
									!s.startsWith(" ") &&
									!s.toLowerCase().contains("caused by")) {
								s = new Date().toString() + "\n" +
										getAdditionnalErrorMessage() + s;
							}
							Writer w = new FileWriter("errors.log", true);
							w.write(s);
							w.close();
							s = "";
						}
					}
				}));

		} catch (Exception e) {
		}
	}

	private static boolean quickTest() {
		// Tries to write in the app's directory
		try {
			// Writing and deleting a file named test proves the working directory is writable
			// before anything else runs.
			File f = new File("test");
			Writer w = new FileWriter(f);
			w.write(0);
			w.close();
			f.delete();
		} catch (Throwable e) {
			String eStr = e.toString();
			if (e.getCause() != null) {
				eStr += "\nCaused by : " + e.getCause().toString();
			}
			JOptionPane.showMessageDialog(null,
					"Error !\n" + eStr + "\n" +
							"Make sure you extracted the ZIP file, not running this " +
							"app from it, and writing to its directory is allowed.\n" +
							"Helpful system informations to resolve " +
							"it on the forum :\n" + getAdditionnalErrorMessage() +
							"file.encoding : " + System.getProperty("file.encoding") + "\n" +
							"language : " + Locale.getDefault().getLanguage() + "_" +
							Locale.getDefault().getCountry());
			return false;
		}
		// Tries to load Groovy's jar files
		try {
			// Catching Throwable also covers linkage errors raised when the Groovy classes cannot
			// be loaded.
			new GroovyShell();
		} catch (Throwable e) {
			String eStr = e.toString();
			if (e.getCause() != null) {
				eStr += "\nCaused by : " + e.getCause().toString();
			}
			JOptionPane.showMessageDialog(null,
					"Groovy error !\n" + eStr + "\n" +
							"Helpful system informations to resolve " +
							"it on the forum :\n" + getAdditionnalErrorMessage() +
							"file.encoding : " + System.getProperty("file.encoding") + "\n" +
							"language : " + Locale.getDefault().getLanguage() + "_" +
							Locale.getDefault().getCountry());
			return false;
		}
		return true;
	}

	/**
	 * Sets look and feel to the appropriate Metal or System LF class name.
	 * Will do nothing if it's already the case.
	 */
	public static void setLookAndFeel(boolean toSystemLF) {
		try {
			String className;
			if (toSystemLF) {
				className = UIManager.getSystemLookAndFeelClassName();
			} else {
				className = "javax.swing.plaf.metal.MetalLookAndFeel";
			}

			if (!(UIManager.getLookAndFeel().getClass().getName().equals(className))) {
				UIManager.setLookAndFeel(className);
			}
		} catch (Exception ex) {
			// Runtime exceptions propagate, while checked ones are only printed; once the console
			// is neutered, that trace lands in errors.log.
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				ex.printStackTrace();
			}
		}
	}

	public static String getAdditionnalErrorMessage() {
		return "os.name : " + System.getProperty("os.name") + "\n" +
				"os.arch : " + System.getProperty("os.arch") + "\n" +
				"java.version : " + System.getProperty("java.version") + "\n";
	}
}
