/*
 * The program's window: an image and a text area show what the running script last set, and a
 * panel under them its requests, which wait on the script's thread and end on an interrupt. The
 * data folder is the working directory.
 */
package ss.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ss.MainWindow;
import ss.PropertiesWorker;
import ss.ScriptContainer;

/**
 * Implements MainWindow with Swing. The script's thread calls the FromScript methods, which block
 * on the answers queue while Swing's thread fills it from button clicks. The menu starts and stops
 * scripts and sounds.
 */
public class MainFrame extends JFrame implements MainWindow {

	private static final long serialVersionUID = 1L;
	private final File dataFolder = new File("").getAbsoluteFile();
	/**
	 * Script.receiveImage writes received images here, and the constructor creates it.
	 */
	private final File tmpFolder = new File(dataFolder, "tmp/");
	private final ResourceBundle strings = ResourceBundle.getBundle("ss.desktop.strings");
	private final PropertiesWorker propertiesWorker;
	private final ScriptContainer scriptContainer = new ScriptContainer();
	// Answers given in the request panel, taken by the script's thread
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
	/**
	 * Set only by changeColor, which the constructor calls before the window is shown. Request
	 * buttons made later take it at creation, and the color chooser starts from it.
	 */
	private Color color;
	/**
	 * Written by the script's thread and copied into the text area on Swing's thread by
	 * updateTextAndImage.
	 */
	private String text = "";
	/**
	 * Replaced by setImageFromScript and read by imagePanel's paint on Swing's thread; null paints
	 * nothing.
	 */
	private BufferedImage image;
	/**
	 * The Script and thread of the latest run, set together in run. Both are null until the first
	 * run, which stopScriptThreads checks through scriptThread.
	 */
	private Script script;
	private Thread scriptThread;
	/**
	 * Package-visible; the tests in this package read both directly.
	 */
	final JTextArea textArea = new JTextArea();
	final JPanel requestPanel = new JPanel();
	/**
	 * Enabled while Script reports playing sounds through setPlayingSound.
	 */
	private final JMenuItem stopSoundsItem;
	private final JPanel imagePanel = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (image != null) {
				// Scaled to fit, keeping its proportions, and centered
				double k = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
				// Example: an 800×400 image in a 400×300 panel gives k = min(0.5, 0.75) = 0.5, so
				// it is drawn 400×200 at (0, 50).
				int w = (int) (image.getWidth() * k), h = (int) (image.getHeight() * k);
				g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
			}
		}
	};

	/**
	 * Prepares the folders and the default background, loads saved values, builds the menu and
	 * panels, applies the saved color and shows the window. A first argument names a script in the
	 * scripts folder, which then runs at once.
	 */
	public MainFrame(String[] args) {
		for (String folder : new String[] {SCRIPT_FOLDER, IMAGE_FOLDER, SOUND_FOLDER}) {
			new File(dataFolder, folder).mkdirs();
		}
		tmpFolder.mkdirs();
		Path background = new File(dataFolder, BACKGROUND_IMAGE_FILENAME).toPath();
		// The bundled background.png is copied only when no file is there, so a file already in
		// place is kept.
		if (!Files.exists(background)) {
			try (InputStream in = getClass().getResourceAsStream("background.png")) {
				Files.copy(in, background);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		propertiesWorker = new PropertiesWorker(dataFolder);
		// The cast picks the path overload, where null means the background file in the data
		// folder.
		setImageFromScript((String) null);

		JMenu menu = new JMenu(getString("menu"));
		addItem(menu, "open", e -> {
			JFileChooser chooser = new JFileChooser(new File(dataFolder, SCRIPT_FOLDER));
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				// Only the chosen file's name is kept; readScript looks it up in the scripts
				// folder.
				scriptContainer.setFilename(chooser.getSelectedFile().getName());
				run();
			}
		});
		addItem(menu, "stopScript", e -> stopScriptThreads());
		stopSoundsItem = addItem(menu, "stopSounds", e -> script.stopSoundThreads());
		stopSoundsItem.setEnabled(false);
		addItem(menu, "color", e -> {
			Color c = JColorChooser.showDialog(this, getString("color"), color);
			if (c != null) {
				// Masking to the low 24 bits drops alpha, so the saved value is plain RGB. For
				// example, opaque 0xFF123456 becomes 0x123456.
				changeColor(c.getRGB() & 0xFFFFFF);
			}
		});
		addItem(menu, "about", e -> showAbout());
		setJMenuBar(new JMenuBar());
		getJMenuBar().add(menu);

		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		JPanel center = new JPanel(new GridLayout(1, 2));
		center.add(imagePanel);
		center.add(new JScrollPane(textArea));
		add(center);
		add(requestPanel, BorderLayout.SOUTH);
		// Uses the saved color, or DEFAULT_COLOR when none is saved. Either way changeColor saves
		// the value again.
		Integer savedColor = propertiesWorker.loadInteger("color");
		changeColor(savedColor == null ? DEFAULT_COLOR : savedColor);

		setTitle(getString("title"));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(800, 600);
		setLocationRelativeTo(null);
		setVisible(true);
		if (args.length > 0) {
			scriptContainer.setFilename(args[0]);
			run();
		}
	}

	/**
	 * The label comes from the strings bundle by key. The item is returned so the caller can keep
	 * it, as for stopSoundsItem.
	 */
	private JMenuItem addItem(JMenu menu, String key, ActionListener action) {
		JMenuItem item = menu.add(getString(key));
		item.addActionListener(action);
		return item;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public File getTmpFolder() {
		return tmpFolder;
	}

	public PropertiesWorker getPropertiesWorker() {
		return propertiesWorker;
	}

	public ScriptContainer getScriptContainer() {
		return scriptContainer;
	}

	/**
	 * The folder name and script name are joined as text, so SCRIPT_FOLDER must end with a
	 * separator for the file to land inside that folder.
	 */
	private Path scriptPath(String scriptName) {
		return new File(dataFolder, SCRIPT_FOLDER + scriptName).toPath();
	}

	public String readScript(String scriptName) {
		try {
			return Files.readString(scriptPath(scriptName));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes under the current script's name and records the checked flag under "checked." plus
	 * that name.
	 */
	public void writeScript(String scriptContent, boolean checked) {
		String scriptName = scriptContainer.getFilename();
		try {
			Files.writeString(scriptPath(scriptName), scriptContent);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		propertiesWorker.save("checked." + scriptName, checked);
	}

	public void showAbout() {
		Object[] infos = scriptContainer.getInfos();
		// The script part is added only after setInfos has run. Its infos fill the about.script
		// pattern's placeholders in setInfos' argument order.
		JOptionPane.showMessageDialog(this, getString("about.text", API_VERSION, WEBSITE_URL)
				+ (infos == null ? "" : getString("about.script", infos)), getString("about"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Updates both panels and each PrettyButton now in the request panel, then saves the value, so
	 * each call also rewrites the properties file.
	 */
	public void changeColor(int color) {
		this.color = new Color(color);
		imagePanel.setBackground(this.color);
		requestPanel.setBackground(this.color);
		for (Component c : requestPanel.getComponents()) {
			if (c instanceof PrettyButton) {
				((PrettyButton) c).setColor(this.color);
			}
		}
		repaint();
		propertiesWorker.save("color", color);
	}

	/**
	 * Runs on Swing's thread, so the script's thread can call it after changing text or image.
	 */
	public void updateTextAndImage() {
		SwingUtilities.invokeLater(() -> {
			textArea.setText(text);
			imagePanel.repaint();
		});
	}

	public void setWaiting(boolean b) {
		setCursor(Cursor.getPredefinedCursor(b ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/**
	 * A refusable message is keyed by the hash of its text. Once its box is ticked, later calls
	 * with the same text return at once. A message that is not refusable never shows the box, so
	 * nothing is saved for it.
	 */
	public void showMessage(final String s, final boolean refusable) {
		String key = "refused." + s.hashCode();
		if (refusable && Boolean.TRUE.equals(propertiesWorker.loadBoolean(key))) {
			return;
		}
		JCheckBox refuse = new JCheckBox(getString("refuse"));
		JOptionPane.showMessageDialog(this, refusable ? new Object[] {s, refuse} : s);
		if (refuse.isSelected()) {
			propertiesWorker.save(key, true);
		}
	}

	public String getInputString(String title, String defaultValue) {
		return JOptionPane.showInputDialog(this, title, defaultValue);
	}

	public void setPlayingSound(boolean b) {
		stopSoundsItem.setEnabled(b);
	}

	public void showFromScript(final String message) {
		text = message;
		updateTextAndImage();
	}

	/**
	 * Blocks until the dialog is closed and returns how long it stayed open, in seconds.
	 */
	public float showPopupFromScript(final String message) {
		long start = System.nanoTime();
		JOptionPane.showMessageDialog(this, message);
		return (System.nanoTime() - start) / 1e9f;
	}

	/**
	 * Shows the components in the request panel, then waits until one of them gives an answer, or
	 * for the given seconds when above 0.
	 * @return the answer, null when the time ran out
	 */
	private Object ask(double seconds, JComponent ... components) throws InterruptedException {
		// Drops answers left from earlier requests, so only a click on these components counts.
		answers.clear();
		showRequest(components);
		try {
			// poll gives null when the time runs out, and take waits with no limit. Both end with
			// InterruptedException when the script is stopped. Example: 0.2 seconds polls for 200
			// ms.
			return seconds > 0 ? answers.poll((long) (seconds * 1000), TimeUnit.MILLISECONDS) : answers.take();
		} finally {
			// Clears the panel in every case, an interrupt included, so a stopped request leaves
			// no buttons.
			showRequest();
		}
	}

	/**
	 * Swaps the panel's content on Swing's thread; with no components it only clears the panel.
	 */
	private void showRequest(JComponent ... components) {
		SwingUtilities.invokeLater(() -> {
			requestPanel.removeAll();
			for (JComponent c : components) {
				requestPanel.add(c);
			}
			requestPanel.revalidate();
			requestPanel.repaint();
		});
	}

	/**
	 * Each click adds the supplier's value at that moment. A text field's content is therefore
	 * read at click time, not when the button is made.
	 */
	private PrettyButton button(String label, Supplier<Object> answer) {
		PrettyButton button = new PrettyButton(label, color);
		button.addActionListener(e -> answers.add(answer.get()));
		return button;
	}

	/**
	 * defaultChoice also serves as the timeout. When unanswered it is returned unchanged;
	 * otherwise the result is the seconds until the click. Example: 0.2 unanswered returns exactly
	 * 0.2, and 0 waits for the click without limit.
	 */
	public double showButtonFromScript(final String message, final double defaultChoice) throws InterruptedException {
		long start = System.nanoTime();
		if (ask(defaultChoice, button(message, () -> true)) == null) {
			return defaultChoice;
		}
		return (System.nanoTime() - start) / 1e9;
	}

	public String getStringFromScript(final String message, final String defaultText) throws InterruptedException {
		JTextField field = new JTextField(defaultText, 20);
		// Returns the field's text when OK is clicked; ask(0) waits without a time limit.
		return (String) ask(0, new JLabel(message), field, button(getString("ok"), field::getText));
	}

	public boolean getBooleanFromScript(final String message, final String defaultValue, final String compareTo) throws InterruptedException {
		// The defaultValue button answers false and the compareTo button answers true.
		return (Boolean) ask(0, new JLabel(message), button(defaultValue, () -> false), button(compareTo, () -> true));
	}

	/**
	 * The label takes slot 0 and each option's button answers its index. Example: ['a', 'b'] with
	 * a click on b returns 1.
	 */
	public int getSelectedValueFromScript(final String message, final List<String> options) throws InterruptedException {
		JComponent[] components = new JComponent[options.size() + 1];
		components[0] = new JLabel(message);
		for (int i = 0; i < options.size(); i++) {
			// A fresh copy each pass, since the lambda needs an effectively final value.
			int index = i;
			components[i + 1] = button(options.get(i), () -> index);
		}
		return (Integer) ask(0, components);
	}

	/**
	 * The normal cursor comes back even when the sleep is interrupted. A negative time makes
	 * Thread.sleep throw IllegalArgumentException.
	 */
	public void waitFromScript(final double seconds) throws InterruptedException {
		setWaiting(true);
		try {
			Thread.sleep((long) (seconds * 1000));
		} finally {
			setWaiting(false);
		}
	}

	/**
	 * The gauge's range is in milliseconds, and a Swing timer sets it from the elapsed time every
	 * 50 ms. For example, 2 seconds gives a 0 to 2000 bar at about 1000 after one second. Math.max
	 * keeps the time above 0, because 0 or less would make ask wait without limit.
	 */
	public void waitWithGaugeFromScript(final double seconds) throws InterruptedException {
		JProgressBar gauge = new JProgressBar(0, (int) (seconds * 1000));
		long start = System.currentTimeMillis();
		Timer timer = new Timer(50, e -> gauge.setValue((int) (System.currentTimeMillis() - start)));
		timer.start();
		try {
			// Nothing in the gauge answers, so only the time ends it
			ask(Math.max(seconds, 0.001), gauge);
		} finally {
			timer.stop();
		}
	}

	public void setImageFromScript(final String filePath) {
		// A full path stays as it is
		Path folder = dataFolder.toPath();
		try {
			// null reads the background file from the data folder; any other path is resolved
			// under the image folder.
			setImageFromScript(Files.readAllBytes(filePath == null ? folder.resolve(BACKGROUND_IMAGE_FILENAME)
					: folder.resolve(IMAGE_FOLDER).resolve(filePath)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * ImageIO.read gives null for data that no reader knows, and the panel then paints no image.
	 */
	public void setImageFromScript(final byte[] imageData) {
		try {
			image = ImageIO.read(new ByteArrayInputStream(imageData));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		updateTextAndImage();
	}

	/**
	 * Stops any earlier run first, then starts a new Script on its own thread. script and
	 * scriptThread are replaced together, so the menu's stop items act on the latest run.
	 */
	public void run() {
		stopScriptThreads();
		Script running = new Script(this);
		script = running;
		// The thread runs its own Script, held in a local, not the field that a later run
		// replaces.
		scriptThread = new Thread(() -> {
			try {
				running.run();
			} catch (InterruptedException e) {
				// Stopped by the user
			} catch (Throwable e) {
				// Compile and runtime errors alike are printed and shown in a dialog that cannot
				// be refused.
				e.printStackTrace();
				showMessage(getString("error", e), false);
			}
		});
		// A script left waiting does not keep the program alive once the window is gone
		scriptThread.setDaemon(true);
		scriptThread.start();
	}

	/**
	 * Stops the current Script's sounds, then interrupts its thread. A blocking request then ends
	 * with InterruptedException, which run's thread treats as a stop.
	 */
	public void stopScriptThreads() {
		if (scriptThread != null) {
			script.stopSoundThreads();
			scriptThread.interrupt();
		}
	}

	/**
	 * Fills the pattern's {0}, {1}… placeholders from args; a key missing from the bundle throws
	 * MissingResourceException.
	 */
	public String getString(String input, Object ... args) {
		return MessageFormat.format(strings.getString(input), args);
	}
}
