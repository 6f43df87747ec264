/*
 * Stand-in for the ad server, which can't be had here: a plain HTTP server on the loopback address
 * that serves a folder. /adnew.action?locationid=ID answers with ID.xml, each {server} in it
 * replaced by http:// and the request's Host, so that picture URLs point back at this server;
 * any other path answers with that file; a missing file answers 404.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdServer {
	private final File mFolder;
	private final HttpServer mServer;

	/** Port 0 picks a free one; getPort tells which. */
	public AdServer(File folder, int port) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		boolean list = path.equals("/adnew.action");
		String name = path.substring(1);
		if (list) {
			name = null;
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("locationid=")) {
					name = pair.substring("locationid=".length()) + ".xml";
				}
			}
		}
		File file = name == null ? null : new File(mFolder, name);
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		if (list) {
			String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
			body = new String(body, StandardCharsets.UTF_8).replace("{server}", host)
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
