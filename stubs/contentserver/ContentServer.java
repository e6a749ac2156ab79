/*
 * Stand-in for the content server that the app downloads its tracks from: a small HTTP file server
 * on this machine's loopback that serves the files of one folder. The request path is
 * percent-decoded (StoreItemDetailsActivity.encode makes those names); a missing file is a 404.
 *
 * Usage: java -cp target/classes contentserver.ContentServer <folder> [port]
 * The port defaults to 8089, the one that the download_url string names.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class ContentServer {

	public static final int DEFAULT_PORT = 8089;

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String name = URLDecoder.decode(
						exchange.getRequestURI().getRawPath().substring(1).replace("+", "%2B"), "UTF-8");
				File file = new File(folder, name);
				boolean found = !name.contains("/") && file.isFile();
				byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
				exchange.sendResponseHeaders(found ? 200 : 404, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		start(new File(args[0]), port);
		System.out.println("Serving " + args[0] + " on http://localhost:" + port + "/");
	}
}
