/*
 * Runs one user's Groovy script: its calls land on this object, which carries them to the window,
 * the saved values, the sound device, the system's desktop and the server through which players
 * exchange values. The server's address is the system property ss.server, by default the website.
 */
package ss.desktop;

import groovy.lang.GroovyShell;
import groovy.util.DelegatingScript;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.codehaus.groovy.control.CompilerConfiguration;

import ss.IScript;
import ss.MainWindow;
import ss.Parameters;
import ss.PropertiesWorker;

/**
 * Serves as the delegate of a DelegatingScript: calls the Groovy code doesn't resolve itself land
 * on these public methods. Each one forwards to MainWindow or PropertiesWorker or does the work
 * here. It runs on the thread MainFrame.run starts, so the asking methods block that thread.
 */
public class Script implements IScript {
	private final MainWindow mainWindow;
	private final PropertiesWorker propertiesWorker;
	/**
	 * Read when the Script is made, so the property must be set before construction, as
	 * ExchangeTest does.
	 */
	private final String server = System.getProperty("ss.server", Parameters.WEBSITE_URL);
	/**
	 * Copy-on-write, because sound threads remove themselves while stopSoundThreads iterates from
	 * another thread.
	 */
	private final List<Thread> soundThreads = new CopyOnWriteArrayList<>();
	private final Random random = new Random();

	public Script(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
		propertiesWorker = mainWindow.getPropertiesWorker();
	}

	/**
	 * Reads the chosen file, compiles it with DelegatingScript as base class and runs it with this
	 * object as delegate. The last value comes back as text, or null. The rewrite is textual.
	 * "wait(0.1)" becomes "replacedByWait(0.1)", while "await(" stays, since \b needs a word
	 * boundary before w.
	 */
	public String run() throws InterruptedException {
		// A script's own wait( would reach Object.wait
		String code = mainWindow.readScript(mainWindow.getScriptContainer().getFilename())
				.replaceAll("\\bwait\\(", "replacedByWait(");
		CompilerConfiguration configuration = new CompilerConfiguration();
		configuration.setScriptBaseClass(DelegatingScript.class.getName());
		// Compile errors are thrown from parse and reach the error dialog of MainFrame.run.
		DelegatingScript script = (DelegatingScript) new GroovyShell(getClass().getClassLoader(), configuration).parse(code);
		script.setDelegate(this);
		Object result = script.run();
		return result == null ? null : result.toString();
	}

	public void setInfos(int numTextSlot, String scriptName,
			String scriptAuthor, String scriptDescription,
			String scriptUrl, int scriptUpdate,
			String scriptEmailAddress, List<String> scriptTags) {
		// Keeps all eight arguments in order for the about box. The title comes from the
		// title.script pattern with name and author, which MainFrameTest expects as "Start by Me".
		mainWindow.getScriptContainer().setInfos(numTextSlot, scriptName, scriptAuthor, scriptDescription,
				scriptUrl, scriptUpdate, scriptEmailAddress, scriptTags);
		mainWindow.setTitle(mainWindow.getString("title.script", scriptName, scriptAuthor));
	}

	public void show(Object message) {
		mainWindow.showFromScript(String.valueOf(message));
	}

	public float showPopup(Object message) {
		return mainWindow.showPopupFromScript(String.valueOf(message));
	}

	public void setImage(String image) {
		mainWindow.setImageFromScript(image);
	}

	/**
	 * A positive time brings back the background after that many milliseconds through a one-shot
	 * Swing timer. Zero or less keeps the image.
	 */
	public void setImage(byte[] image, int timeInMilliseconds) {
		mainWindow.setImageFromScript(image);
		if (timeInMilliseconds > 0) {
			Timer timer = new Timer(timeInMilliseconds, e -> mainWindow.setImageFromScript((String) null));
			timer.setRepeats(false);
			timer.start();
		}
	}

	public double showButton(Object message) throws InterruptedException {
		return showButton(message, 0);
	}

	public double showButton(Object message, double defaultValue) throws InterruptedException {
		return mainWindow.showButtonFromScript(String.valueOf(message), defaultValue);
	}

	public String getString(Object message, Object defaultValue) throws InterruptedException {
		// A null default becomes an empty field.
		return mainWindow.getStringFromScript(String.valueOf(message), Objects.toString(defaultValue, ""));
	}

	// Asks again until the text is a number
	private <T> T getNumber(Object message, Object defaultValue, Function<String, T> parser) throws InterruptedException {
		while (true) {
			try {
				// Spaces around the text are trimmed first. Example: "seven" throws
				// NumberFormatException and the question comes back; "7" then returns 7, as in
				// ScriptTest.
				return parser.apply(getString(message, defaultValue).trim());
			} catch (NumberFormatException e) {
				// asked again
			}
		}
	}

	public Integer getInteger(Object message, Integer defaultValue) throws InterruptedException {
		return getNumber(message, defaultValue, Integer::valueOf);
	}

	public Float getFloat(Object message, Float defaultValue) throws InterruptedException {
		return getNumber(message, defaultValue, Float::valueOf);
	}

	public boolean getBoolean(Object message) throws InterruptedException {
		// The No button answers false and the Yes button answers true, both labelled from the
		// strings bundle.
		return mainWindow.getBooleanFromScript(String.valueOf(message), mainWindow.getString("no"), mainWindow.getString("yes"));
	}

	public boolean getBoolean(Object title, Object message, Object defaultValue) throws InterruptedException {
		// message labels the true button and defaultValue the false one, while title is the
		// question shown.
		return mainWindow.getBooleanFromScript(String.valueOf(title), String.valueOf(defaultValue), String.valueOf(message));
	}

	/**
	 * Asks one question per label, prefixed by the title. A false trigger at the same index skips
	 * the question and gives false; a missing or null trigger asks. Example: labels [x, y] with
	 * triggers [false] gives false for x unasked and asks about y.
	 */
	public List<Boolean> getBooleans(Object title, List<String> labels, List<Boolean> showTriggers) throws InterruptedException {
		List<Boolean> values = new ArrayList<>();
		for (int i = 0; i < labels.size(); i++) {
			Boolean trigger = showTriggers != null && i < showTriggers.size() ? showTriggers.get(i) : null;
			values.add(!Boolean.FALSE.equals(trigger) && getBoolean(title + " " + labels.get(i)));
		}
		return values;
	}

	public int getSelectedValue(Object message, List<String> values) throws InterruptedException {
		return mainWindow.getSelectedValueFromScript(String.valueOf(message), values);
	}

	public String getFile(Object extensions) throws InterruptedException {
		return chooseFile(extensions, mainWindow.getDataFolder());
	}

	public String getImage(Object extensions) throws InterruptedException {
		return chooseFile(extensions, new File(mainWindow.getDataFolder(), Parameters.IMAGE_FOLDER));
	}

	// A chooser of the files with the extensions given (a string or a list) on Swing's thread, closed
	// by an interrupt; the chosen path, null on cancel
	private String chooseFile(Object extensions, File folder) throws InterruptedException {
		// A single extension is wrapped in a list, so 'png' and ['png', 'jpg'] both work.
		List<?> list = extensions instanceof List ? (List<?>) extensions : List.of(extensions);
		String[] names = list.stream().map(String::valueOf).toArray(String[]::new);
		JFileChooser chooser = new JFileChooser(folder);
		chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", names), names));
		BlockingQueue<String> chosen = new LinkedBlockingQueue<>();
		// The dialog runs on Swing's thread and puts the path, or an empty string on cancel, into
		// the queue. The empty string becomes null below.
		SwingUtilities.invokeLater(() -> chosen.add(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION
				? chooser.getSelectedFile().getPath() : ""));
		try {
			String path = chosen.take();
			return path.isEmpty() ? null : path;
		} finally {
			// Also runs after an interrupt, so a stopped wait does not leave the dialog open.
			SwingUtilities.invokeLater(chooser::cancelSelection);
		}
	}

	/**
	 * The target of the rewritten wait( calls; it must stay public for the script to reach it.
	 */
	public void replacedByWait(double seconds) throws InterruptedException {
		mainWindow.waitFromScript(seconds);
	}

	public void waitWithGauge(double seconds) throws InterruptedException {
		mainWindow.waitWithGaugeFromScript(seconds);
	}

	public void save(String key, Object value) {
		propertiesWorker.save(key, value);
	}

	public Boolean loadBoolean(String key) {
		return propertiesWorker.loadBoolean(key);
	}

	public Float loadFloat(String key) {
		return propertiesWorker.loadFloat(key);
	}

	public Integer loadInteger(String key) {
		return propertiesWorker.loadInteger(key);
	}

	public String loadString(String key) {
		return propertiesWorker.loadString(key);
	}

	/**
	 * A key never saved counts as not true. Example: ('none', 'ready') with ready saved as true
	 * returns "ready".
	 */
	public String loadFirstTrue(String ... keys) {
		for (String key : keys) {
			if (Boolean.TRUE.equals(loadBoolean(key))) {
				return key;
			}
		}
		return null;
	}

	public int getTime() {
		// Seconds since the Unix epoch, cut to int.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Gives 0 up to max - 1. A max of 0 or less makes nextInt throw IllegalArgumentException, and
	 * a null max fails on unboxing.
	 */
	public int getRandom(Integer max) {
		return random.nextInt(max);
	}

	/**
	 * Waits for the sound's thread to end, whether the sound finished or was stopped.
	 */
	public void playSound(String soundFilename) throws InterruptedException {
		startSound(soundFilename, 1).join();
	}

	public void playBackgroundSound(String soundFilename) {
		playBackgroundSound(soundFilename, 1);
	}

	public void playBackgroundSound(String soundFilename, int nLoops) {
		startSound(soundFilename, nLoops);
	}

	/**
	 * Plays a file from the sound folder on a daemon thread that sleeps for the whole play length.
	 * loop(n - 1) plays n times in all. Example: a 2-second clip with nLoops 3 sleeps 2,000,000 ×
	 * 3 / 1000 = 6000 ms. An interrupt cuts the sleep short, and closing the clip stops it.
	 */
	private Thread startSound(String soundFilename, int nLoops) {
		File file = new File(mainWindow.getDataFolder(), Parameters.SOUND_FOLDER + soundFilename);
		Thread thread = new Thread(() -> {
			try (AudioInputStream in = AudioSystem.getAudioInputStream(file); Clip clip = AudioSystem.getClip()) {
				clip.open(in);
				clip.loop(nLoops - 1);
				Thread.sleep(clip.getMicrosecondLength() * nLoops / 1000);
			} catch (InterruptedException e) {
				// stopped
			} catch (LineUnavailableException | IllegalArgumentException e) {
				// No audio line, or a format the system can't play, gives a refusable notice
				// instead of an error.
				mainWindow.showMessage(mainWindow.getString("noSound"), true);
			} catch (Exception e) {
				mainWindow.showMessage(mainWindow.getString("error", e), false);
			} finally {
				// Each thread removes itself. The menu item stays enabled while any other sound
				// still plays.
				soundThreads.remove(Thread.currentThread());
				mainWindow.setPlayingSound(!soundThreads.isEmpty());
			}
		});
		thread.setDaemon(true);
		// Registered before start, so stopSoundThreads can reach it at once.
		soundThreads.add(thread);
		mainWindow.setPlayingSound(true);
		thread.start();
		return thread;
	}

	public void stopSoundThreads() {
		for (Thread thread : soundThreads) {
			thread.interrupt();
		}
	}

	/**
	 * Doesn't wait for the eject command. Only a failure to start it gives the refusable notice.
	 */
	public void openCdTrays() {
		try {
			new ProcessBuilder("eject").start();
		} catch (IOException e) {
			mainWindow.showMessage(mainWindow.getString("noTray"), true);
		}
	}

	private interface DesktopAction {
		void run(Desktop desktop) throws Exception;
	}

	/**
	 * Any failure, including a system without desktop support, becomes the same refusable notice.
	 */
	private void useDesktop(DesktopAction action) {
		try {
			action.run(Desktop.getDesktop());
		} catch (Exception e) {
			mainWindow.showMessage(mainWindow.getString("noDesktop"), true);
		}
	}

	public void useUrl(String url) {
		useDesktop(desktop -> desktop.browse(new URI(url)));
	}

	public void useEmailAddress(String email) {
		useDesktop(desktop -> desktop.mail(new URI("mailto", email, null)));
	}

	public void useFile(String filePath) {
		useDesktop(desktop -> desktop.open(new File(filePath)));
	}

	public void exit() {
		// Stops this script's sounds and disposes the window.
		stopSoundThreads();
		mainWindow.dispose();
	}

	/**
	 * The player's own nick, asked once and saved.
	 */
	private String nick() throws InterruptedException {
		String nick = loadString("nick");
		if (nick == null) {
			nick = mainWindow.getInputString(mainWindow.getString("nick"), "");
			if (nick == null) {
				// Nothing can be exchanged without a nick: the script stops as if stopped by the user
				throw new InterruptedException();
			}
			// Saved, so later exchanges and later runs reuse it.
			save("nick", nick);
		}
		return nick;
	}

	/**
	 * Sends the body, if any, to the server and returns its answer, null when it has none.
	 */
	private String request(String action, String from, String to, String body) {
		try {
			// from and to are URL-encoded, action is not. Example: action send, nick me and key
			// score give the server followed by /send?from=me&to=score.
			HttpURLConnection connection = (HttpURLConnection) URI.create(server + "/" + action
					+ "?from=" + URLEncoder.encode(from, StandardCharsets.UTF_8)
					+ "&to=" + URLEncoder.encode(to, StandardCharsets.UTF_8)).toURL().openConnection();
			// Five seconds each to connect and to read, so an absent server fails soon with an
			// IOException.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (body != null) {
				// Asking for output turns the request into a POST.
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Any status other than 200 counts as no value, and receiveString keeps polling on it.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			// Network failures reach the caller unchecked, and isConnected relies on this.
			throw new UncheckedIOException(e);
		}
	}

	public void send(String key, Object value) throws InterruptedException {
		String text = String.valueOf(value);
		// An over-long key or text throws before nick() or any request. The key goes out as the to
		// parameter.
		if (key.length() > Parameters.SSCA_KEY_LIMIT_LENGTH || text.length() > Parameters.SSCA_VALUE_LIMIT_LENGTH) {
			throw new IllegalArgumentException(mainWindow.getString("tooLong"));
		}
		request("send", nick(), key, text);
	}

	public String sendImage(String key) throws InterruptedException {
		// Offers only the extensions ImageIO can read and sends the file as Base64 text. The
		// chosen path, or null on cancel, is returned.
		String path = getImage(List.of(ImageIO.getReaderFileSuffixes()));
		if (path != null) {
			try {
				request("send", nick(), key, Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(path))));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return path;
	}

	/**
	 * Asks for values from player_nick to this player's nick once a second until the server
	 * answers 200. The sleep lets a stop interrupt the wait.
	 */
	public String receiveString(String player_nick) throws InterruptedException {
		String nick = nick();
		String value;
		while ((value = request("receive", player_nick, nick, null)) == null) {
			Thread.sleep(1000);
		}
		return value;
	}

	public Integer receiveInteger(String player_nick) throws InterruptedException {
		// A received value that isn't a number throws NumberFormatException and isn't asked for
		// again.
		return Integer.valueOf(receiveString(player_nick));
	}

	public Float receiveFloat(String player_nick) throws InterruptedException {
		return Float.valueOf(receiveString(player_nick));
	}

	public Boolean receiveBoolean(String player_nick) throws InterruptedException {
		return Boolean.valueOf(receiveString(player_nick));
	}

	public String receiveImage(String player_nick) throws InterruptedException {
		// The received text must be Base64. It is written to a new file in the tmp folder, whose
		// path is returned.
		byte[] image = Base64.getDecoder().decode(receiveString(player_nick));
		try {
			File file = File.createTempFile("image", null, mainWindow.getTmpFolder());
			Files.write(file.toPath(), image);
			return file.getPath();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Any answer, even an error status, counts as connected; only an IOException such as a refused
	 * connection does not.
	 */
	public boolean isConnected() {
		try {
			request("", "", "", null);
			return true;
		} catch (UncheckedIOException e) {
			return false;
		}
	}
}
