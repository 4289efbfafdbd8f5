/*
 * Stand-in for the project's website, through which players exchange values, kept in memory.
 * POST /send?from=A&to=B queues the body; GET /receive?from=A&to=B takes the oldest one, or answers
 * 404. Start: java stubs/ExchangeServer.java 8765
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ExchangeServer {

	public static void main(String[] args) throws IOException {
		// The values by sender and receiver, both named in the query
		Map<String, Queue<byte[]>> values = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Queue<byte[]> queue = values.computeIfAbsent(String.valueOf(exchange.getRequestURI().getRawQuery()),
					key -> new ConcurrentLinkedQueue<>());
			byte[] answer = new byte[0];
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/send")) {
				queue.add(exchange.getRequestBody().readAllBytes());
			} else if (path.equals("/receive")) {
				answer = queue.poll();
			}
			exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
			if (answer != null) {
				exchange.getResponseBody().write(answer);
			}
			exchange.close();
		});
		server.start();
	}
}
