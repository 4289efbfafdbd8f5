/*
 * Runs one script that asks every kind of question and saves each answer, answers through the
 * window, then reads the values through a fresh PropertiesWorker on the same folder.
 */
package ss.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ss.PropertiesWorker;

class ScriptTest extends WindowTest {

	@Test
	void requestsWaitForTheUserAndAnswersAreSaved() throws Exception {
		MainFrame frame = start("ask.groovy", String.join("\n",
				"save('number', getInteger('A number?', null))",
				"save('ready', getBoolean('Ready?'))",
				"save('index', getSelectedValue('Which?', ['a', 'b']))",
				"save('timedOut', showButton('Later', 0.2) == 0.2)",
				"save('first', loadFirstTrue('none', 'ready'))",
				"save('booleans', getBooleans('Do', ['x', 'y'], [false]))",
				"wait(0.1)",
				"show('done')"));
		// Not a number, so the question comes back and "7" is the answer that counts.
		answer("seven");
		answer("7");
		press("Yes");
		press("b");
		// showButton times out unanswered. "No" answers the y question, x having been skipped by
		// its false trigger.
		press("No");
		waitFor(() -> frame.textArea.getText().equals("done"));
		PropertiesWorker saved = new PropertiesWorker(frame.getDataFolder());
		assertEquals(7, saved.loadInteger("number"));
		assertEquals(true, saved.loadBoolean("ready"));
		assertEquals(1, saved.loadInteger("index"));
		assertEquals(true, saved.loadBoolean("timedOut"));
		assertEquals("ready", saved.loadString("first"));
		assertEquals("[false, false]", saved.loadString("booleans"));
	}
}
