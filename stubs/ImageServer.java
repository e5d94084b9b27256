/*
 * Stand-in for the picture servers (progettosnaps.net, mamedb.com) that the app downloads from:
 * a small static file server that answers GET with the file at its folder + the request's path,
 * 404 when there is none. The app reaches it through the JVM's HTTP proxy settings
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), so its fixed addresses stay as they are.
 *
 *   java stubs/ImageServer.java DIR PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ImageServer {

	/** Serves the files below root on the loopback port (0 picks a free one). */
	public static HttpServer start(final File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// The request's host is ignored, so every proxied site is served from this one folder,
			// unlike the real servers, which each serve their own files.
			File file = new File(root, exchange.getRequestURI().getPath());
			if (exchange.getRequestMethod().equals("GET") && file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("serving " + args[0] + " on port " + server.getAddress().getPort());
	}
}
