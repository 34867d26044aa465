/*
 * Replacement for the city's feed server, which can't be had here: serves the files of a folder
 * (stubs/feed) over HTTP on the loopback address, where config_agenda_feed points.
 * Start it from the project root: java stubs/feed/FeedServer.java [port]
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {
	public static final int DEFAULT_PORT = 8089;

	/** Serves each file of folder under its name; anything else is a 404 with no body. */
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream");
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port, new File("stubs/feed"));
		System.out.println("Serving stubs/feed on http://127.0.0.1:" + port + "/");
	}
}
