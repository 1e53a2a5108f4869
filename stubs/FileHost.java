/*
 * Stand-in for the servers the app reaches, which can't be had here: the web
 * search endpoint that getdata queries, and the file pages and download
 * servers its results lead to. It serves a folder of files: search matches
 * their names, a file page links to a file's download address, and a download
 * sends the file's bytes, from a Range start when one is asked for.
 * The app reaches it through the JVM's proxy settings (http.proxyHost and
 * http.proxyPort), so a proxied request carries the whole URL; its path is
 * what counts here.
 * Run: java stubs/FileHost.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public class FileHost {
	static final String HOST = "http://files.example";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " on port " + args[0]);
	}

	/** Starts serving the folder on the port (0 for any free one). */
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(exchange, folder);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void serve(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/uds/GwebSearch")) {
			search(exchange, folder);
			return;
		}
		String name = decode(path.substring(path.lastIndexOf('/') + 1));
		String[] names = folder.list();
		if (names == null || !Arrays.asList(names).contains(name) || !new File(folder, name).isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else if (path.startsWith("/file/")) {
			send(exchange, "text/html", "<html><body><a href=\"" + HOST + "/download/"
					+ Integer.toHexString(name.hashCode()) + "/" + encode(name) + "\">Download</a></body></html>");
		} else {
			download(exchange, new File(folder, name));
		}
	}

	/** The folder's files whose names hold every word of q, in the search API's JSONP form. */
	static void search(HttpExchange exchange, File folder) throws IOException {
		String[] words = {};
		for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
			if (param.startsWith("q=")) {
				words = decode(param.substring(2)).toLowerCase(Locale.ROOT).trim().split(" +");
			}
		}
		String[] names = folder.list();
		Arrays.sort(names);
		StringBuilder results = new StringBuilder();
		int count = 0;
		for (String name : names) {
			String lower = name.toLowerCase(Locale.ROOT);
			boolean match = new File(folder, name).isFile();
			for (String word : words) {
				match &= lower.contains(word);
			}
			if (match && count++ < 10) {
				results.append(count > 1 ? "," : "").append("{\"unescapedUrl\":\"").append(HOST)
						.append("/file/").append(encode(name)).append("\",\"titleNoFormatting\":\"")
						.append(escape(name)).append("\"}");
			}
		}
		send(exchange, "text/javascript", "google.search.WebSearch.RawCompletion('0',{\"results\":["
				+ results + "],\"cursor\":{}}, 200, null, 200)");
	}

	/** The file's bytes, from the start that a Range header asks for. */
	static void download(HttpExchange exchange, File file) throws IOException {
		long length = file.length();
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			from = Long.parseLong(range.substring(6, range.indexOf('-')));
			if (from >= length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (length - 1) + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(range == null ? 200 : 206, length - from);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(from);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}

	static void send(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** A title as the search API sends it: HTML-escaped, with the '&' of each entity JSON-escaped. */
	static String escape(String name) {
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (c < ' ' || "\"\\&<>'".indexOf(c) >= 0) {
				sb.append("\\u0026#").append((int) c).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static String encode(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
