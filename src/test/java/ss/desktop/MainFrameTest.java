/*
 * Drives MainFrame through WindowTest's helpers with small Groovy scripts. It checks that a script
 * given as argument sets title and text, and that a color change reaches existing buttons and the
 * next window. It also checks that errors show a dialog, that a ticked refuse box silences the
 * same message, and that stopping ends a waiting script before its next line.
 */
package ss.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class MainFrameTest extends WindowTest {

	@Test
	void aScriptGivenAsArgumentRunsInTheWindow() throws Exception {
		MainFrame frame = start("start.groovy", "setInfos(7, 'Start', 'Me', '', '', 1, '', [])\nshow('hello')");
		waitFor(() -> frame.textArea.getText().equals("hello"));
		assertEquals("Start by Me", frame.getTitle());
		assertTrue(new File("images/background.png").isFile() && frame.getTmpFolder().isDirectory());
	}

	@Test
	void theColorRecolorsTheButtonsAndIsAppliedAtStart() throws Exception {
		MainFrame frame = start("button.groovy", "showButton('wait')");
		PrettyButton button = find(PrettyButton.class, b -> true);
		frame.changeColor(0x123456);
		assertEquals(0x123456, button.getColor().getRGB() & 0xFFFFFF);
		// A new frame reads the color that changeColor saved.
		assertEquals(0x123456, new MainFrame(new String[0]).requestPanel.getBackground().getRGB() & 0xFFFFFF);
	}

	@Test
	void errorsAreShownAndRefusedMessagesAreNotShownAgain() throws Exception {
		start("error.groovy", "throw new IllegalStateException('broken')");
		find(JLabel.class, l -> String.valueOf(l.getText()).contains("broken"));
		press("OK");

		MainFrame frame = new MainFrame(new String[0]);
		Thread shown = new Thread(() -> frame.showMessage("note", true));
		shown.start();
		find(JCheckBox.class, b -> true).doClick();
		press("OK");
		shown.join();
		// Must return without a dialog, since the refusal was saved under the text's hash.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> frame.showMessage("note", true));
	}

	@Test
	void stoppingEndsAScriptThatWaits() throws Exception {
		MainFrame frame = start("stop.groovy", "showButton('never')\nshow('not stopped')");
		find(PrettyButton.class, b -> true);
		frame.stopScriptThreads();
		waitFor(() -> frame.requestPanel.getComponentCount() == 0);
		// The pause gives a script that wasn't stopped time to reach show, which would change the
		// text.
		Thread.sleep(200);
		assertEquals("", frame.textArea.getText());
	}
}
