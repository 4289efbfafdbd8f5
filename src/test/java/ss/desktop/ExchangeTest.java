/*
 * Checks the exchange end to end. ss.server is pointed at a free port before the Script is made,
 * and a separate Java process runs the exchange server stub there. Once isConnected succeeds,
 * three values sent under the nick "me" are received in the order sent, the third decoded to image
 * bytes. An over-long value is refused, and isConnected turns false after the server stops.
 */
package ss.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import ss.Parameters;

class ExchangeTest extends WindowTest {

	@Test
	void valuesAndImagesReachTheOtherPlayerThroughTheServer() throws Exception {
		int port;
		// Port 0 lets the system pick a free port, which is released again so the server process
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("ss.server", "http://localhost:" + port);
		MainFrame frame = new MainFrame(new String[0]);
		// A saved nick keeps nick() from opening a dialog.
		frame.getPropertiesWorker().save("nick", "me");
		Script script = new Script(frame);
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"../stubs/ExchangeServer.java", String.valueOf(port)).inheritIO().start();
		try {
			waitFor(script::isConnected);
			script.send("me", "hello");
			script.send("me", 42);
			script.send("me", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
			assertEquals("hello", script.receiveString("me"));
			assertEquals(42, script.receiveInteger("me"));
			assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(Path.of(script.receiveImage("me"))));
			assertThrows(IllegalArgumentException.class, () -> script.send("me", "x".repeat(Parameters.SSCA_VALUE_LIMIT_LENGTH + 1)));
		} finally {
			server.destroy();
			server.waitFor();
		}
		assertFalse(script.isConnected());
	}
}
