/*
 * Defines what the desktop window offers the rest of the program: data and temporary folders,
 * reading and writing scripts, appearance changes, dialogs, and a set of FromScript methods that
 * carry a script's requests to the screen. Because it extends Parameters, every implementation
 * inherits the shared path, version and limit constants without qualifying them. The methods that
 * wait on the user declare InterruptedException. run and stopScriptThreads start and drop the
 * thread that executes the script held in the ScriptContainer.
 */
package ss;

import java.io.File;
import java.util.List;

/**
 * This interface is between the actual GUI and the rest of the application.
 */
public interface MainWindow extends Parameters {

	public abstract File getDataFolder();

	public abstract File getTmpFolder();

	/**
	 * Gets the content of a script as a string
	 * @param scriptName name of the file
	 * @return script content
	 */
	public abstract String readScript(String scriptName);

	/**
	 * Writes a script
	 *
	 * @param scriptContent whole text of the script
	 * @param checked whether the script is marked as checked
	 */
	public abstract void writeScript(String scriptContent, boolean checked);

	/**
	 * Tells MainWindow to show popup about the software.
	 */
	public abstract void showAbout();

	/**
	 * Changes the color of the app.
	 *
	 * @param color the integer converted rgb color
	 */
	public abstract void changeColor(int color);

	/**
	 * Sets the title to 'title'
	 * @param title the new title
	 */
	public abstract void setTitle(String title);

	/**
	 * Call the displayed text/image update
	 */
	public abstract void updateTextAndImage();

	/**
	 * Sets the main class into a waiting state.
	 * @param b waiting (true) or not waiting (false)
	 */
	public abstract void setWaiting(boolean b);

	/**
	 * Displays a message
	 * @param s the string displayed
	 * @param refusable if the message is refusable
	 */
	public abstract void showMessage(final String s, final boolean refusable);

	/**
	 * Asks the user for a String
	 * @param title of the dialog displaying the information
	 * @param defaultValue to prefill the text
	 * @return the entered String
	 */
	public String getInputString(String title, String defaultValue) throws InterruptedException;

	/**
	 * Sets whether a sound is currently playing
	 * @param b true if a sound is playing, false otherwise
	 */
	public abstract void setPlayingSound(boolean b);

	/**
	 * Give access to the PropertiesWorker and the ScriptContainer held by the window; run executes
	 * the script referenced by that container.
	 */
	public abstract PropertiesWorker getPropertiesWorker();

	public abstract ScriptContainer getScriptContainer();

	public abstract void showFromScript(final String message);

	/**
	 * The popup returns a float, and the button form returns a double and passes the caller's
	 * default choice through.
	 */
	public abstract float showPopupFromScript(final String message);

	public abstract double showButtonFromScript(final String message, final double defaultChoice) throws InterruptedException;

	public abstract String getStringFromScript(final String message, final String defaultText) throws InterruptedException;

	/**
	 * Unlike IScript.getBoolean, which takes Object values, this takes the default as a String
	 * plus a separate compareTo String.
	 */
	public abstract boolean getBooleanFromScript(final String message, final String defaultValue, final String compareTo) throws InterruptedException;

	public abstract int getSelectedValueFromScript(final String message, final List<String> options) throws InterruptedException;

	public abstract void waitFromScript(final double seconds) throws InterruptedException;

	public abstract void waitWithGaugeFromScript(final double seconds) throws InterruptedException;
	/**
	 * The two overloads accept an image either as a file path or as raw bytes.
	 */
	public abstract void setImageFromScript(final String filePath);
	public abstract void setImageFromScript(final byte[] imageData);

	/**
	 * Loads and executes the script referenced in ScriptContainer.
	 */
	public abstract void run();

	/**
	 * Drops the thread that is executing actions from the script
	 */
	public void stopScriptThreads();

	/**
	 * Gets the string resource corresponding to the parameter.
	 * @return the string resource corresponding to the parameter
	 */
	public abstract String getString(String input, Object ... args);

	public abstract void dispose();
}
