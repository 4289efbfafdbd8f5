/*
 * Declares the operations a running script can call on its host: showing text, images and popups,
 * asking the user for values, playing sounds, waiting, saving and loading keyed values, exchanging
 * values keyed by a player nick, and reading the time and random numbers. Many methods declare
 * InterruptedException, so an implementation may block while it waits for a response. A caller
 * must be ready for the thread to be interrupted during that wait.
 */
package ss;

import java.util.List;

public interface IScript {

	public abstract void save(String key, Object value);

	/**
	 * Unlike save, send declares InterruptedException, so sending may block.
	 */
	public abstract void send(String key, Object value)
			throws InterruptedException;

	public abstract String sendImage(String key) throws InterruptedException;

	public abstract void openCdTrays();

	public abstract void setImage(String image) throws InterruptedException;

	/**
	 * This overload takes raw image bytes plus a time in milliseconds, and unlike the String form
	 * it declares no InterruptedException.
	 */
	public abstract void setImage(byte[] image, int timeInMilliseconds);

	public abstract void setInfos(int numTextSlot, String scriptName,
			String scriptAuthor, String scriptDescription,
			String scriptUrl, int scriptUpdate,
			String scriptEmailAddress, List<String> scriptTags)
			throws InterruptedException;

	public abstract void playSound(String soundFilename)
			throws InterruptedException;

	public abstract void playBackgroundSound(String soundFilename);

	/**
	 * Same as the one-argument form, plus a loop count.
	 */
	public abstract void playBackgroundSound(String soundFilename, int nLoops);

	public abstract void stopSoundThreads();

	/**
	 * Returns a float, while show returns nothing, so callers that need a result from the popup
	 * use this one.
	 */
	public abstract float showPopup(Object message);

	public abstract void show(Object message);

	public abstract boolean getBoolean(Object message)
			throws InterruptedException;

	public abstract boolean getBoolean(Object title, Object message,
			Object defaultValue) throws InterruptedException;

	public abstract List<Boolean> getBooleans(Object title,
			List<String> labels, List<Boolean> showTriggers)
			throws InterruptedException;

	public abstract String getFile(Object extensions)
			throws InterruptedException;

	public abstract String getImage(Object extensions)
			throws InterruptedException;

	public abstract Float getFloat(Object message, Float defaultValue)
			throws InterruptedException;

	public abstract Integer getInteger(Object message, Integer defaultValue)
			throws InterruptedException;

	public abstract String getString(Object message, Object defaultValue)
			throws InterruptedException;

	public abstract double showButton(Object message)
			throws InterruptedException;

	/**
	 * Adds the default value that the one-argument form lacks.
	 */
	public abstract double showButton(Object message, double defaultValue)
			throws InterruptedException;

	public abstract int getSelectedValue(Object message, List<String> values)
			throws InterruptedException;

	public abstract void replacedByWait(double seconds)
			throws InterruptedException;

	public abstract void waitWithGauge(double seconds)
			throws InterruptedException;

	/**
	 * The load methods return boxed types, so an implementation is able to return null for a key.
	 */
	public abstract Boolean loadBoolean(String key);

	public abstract Float loadFloat(String key);

	public abstract Integer loadInteger(String key);

	public abstract String loadString(String key);

	/**
	 * Varargs, so it accepts any number of keys, including none.
	 */
	public abstract String loadFirstTrue(String ... keys);

	public abstract Boolean receiveBoolean(String player_nick)
			throws InterruptedException;

	public abstract Float receiveFloat(String player_nick)
			throws InterruptedException;

	public abstract Integer receiveInteger(String player_nick)
			throws InterruptedException;

	public abstract String receiveImage(String player_nick)
			throws InterruptedException;

	public abstract String receiveString(String player_nick)
			throws InterruptedException;

	public abstract boolean isConnected()
			throws InterruptedException;

	public abstract void useEmailAddress(String email);

	public abstract void useFile(String filePath);

	public abstract void useUrl(String url);

	public abstract int getTime();

	public abstract int getRandom(Integer max);

	public abstract String run() throws InterruptedException;

	public abstract void exit();

}
