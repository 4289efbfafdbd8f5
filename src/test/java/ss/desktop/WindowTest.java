/*
 * Drives the desktop app through its real Swing windows for tests. Each test starts without a
 * saved data.properties, writes a script under scripts and opens a MainFrame on it, then finds
 * showing components by polling every window's component tree and clicks or fills them; every
 * window is disposed after each test.
 */
package ss.desktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs scripts in a real window and answers it as a user would. The data folder is target/.
 */
abstract class WindowTest {

	@BeforeEach
	void forgetSavedValues() throws Exception {
		Files.deleteIfExists(Path.of("data.properties"));
	}

	@AfterEach
	void closeWindows() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	static MainFrame start(String scriptName, String code) throws Exception {
		Files.createDirectories(Path.of("scripts"));
		Files.writeString(Path.of("scripts", scriptName), code);
		return new MainFrame(new String[] {scriptName});
	}

	/**
	 * Polls every 50 ms and fails after 200 unmet checks, about ten seconds.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 200, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * Waits until a window shows a component of that type that passes the test.
	 */
	static <T extends Component> T find(Class<T> type, Predicate<T> test) throws InterruptedException {
		List<T> found = new ArrayList<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				collect(w, type, test, found);
			}
			return !found.isEmpty();
		});
		// With several matches, returns the first in window order, depth-first.
		return found.get(0);
	}

	private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> found) {
		// isShowing skips hidden components and those of disposed windows.
		if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
			found.add(type.cast(c));
		}
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			collect(child, type, test, found);
		}
	}

	static void press(String label) throws InterruptedException {
		AbstractButton button = find(AbstractButton.class, b -> label.equals(b.getText()));
		button.doClick();
		// A click that leaves the button on screen, such as one that does not close its dialog,
		// fails here with a timeout.
		waitFor(() -> !button.isShowing());
	}

	static void answer(String text) throws InterruptedException {
		// Fills whichever showing text field is found first, so this suits prompts that offer just
		// one.
		find(JTextField.class, f -> true).setText(text);
		press("OK");
	}
}
