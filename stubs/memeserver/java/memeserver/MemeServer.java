/*
 * Serves the app's requests from local data files through an HTTP server on the loopback address.
 * startAsProxy sets the JVM proxy so every HTTP request reaches it, and the request path alone
 * picks the answer.
 */
package memeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's meme server (http://meme-server.example), which can't be had here. It
 * answers the app's four requests from the files in its data folder (templates.txt, captions.txt
 * and the pictures under memes/). The app reaches it through the JVM settings http.proxyHost and
 * http.proxyPort; a proxied request still carries the usual path and query.
 */
public class MemeServer {
	private final File dataDir;
	private final long startSeconds = System.currentTimeMillis() / 1000;
	private HttpServer server;

	public MemeServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts on a free port of this machine and returns that port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Starts the server and points this JVM's HTTP requests at it. */
	public static MemeServer startAsProxy(File dataDir) throws IOException {
		MemeServer memeServer = new MemeServer(dataDir);
		int port = memeServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return memeServer;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		byte[] body;
		if (path.equals("/downloadable2.php")) {
			body = text(downloadable());
		} else if (path.equals("/newest.php")) {
			body = text(newest());
		} else if (path.equals("/fetch3.php")) {
			body = text(captions(query));
		} else if (path.startsWith("/memes/")) {
			body = picture(path.substring("/memes/".length()));
		} else {
			body = null;
		}
		// Unknown paths and absent pictures get a 404 with no body.
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static byte[] text(List<String> lines) {
		// An empty result is the text No results, which the browser shows as a toast.
		if (lines.isEmpty()) return "No results\n".getBytes(StandardCharsets.UTF_8);
		return ("Start memes\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/** Each data line split on "|", comment and blank lines left out. */
	private List<String[]> records(String fileName) throws IOException {
		List<String[]> records = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dataDir, fileName).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) records.add(line.split("\\|", -1));
		}
		return records;
	}

	/** The record format of ListActivity.loadDownloadable. */
	private List<String> downloadable() throws IOException {
		List<String> out = new ArrayList<String>();
		for (String[] t : records("templates.txt")) {
			int boxes = Integer.parseInt(t[6]);
			out.add(t[0]); // id
			out.add(t[1]); // name
			out.add(t[2]); // full picture
			out.add(t[3]); // thumbnail
			out.add(t[4]); // posts
			out.add(t[6]); // box count
			if (boxes == 1) {
				for (int i = 7; i <= 10; i++) out.add(t[i]); // texts, then box heights
				out.add(t[5]); // subAdded
			} else {
				out.add(t[6]);
				String[] texts = new String[4];
				String[] regions = new String[4];
				for (int i = 0; i < 4; i++) {
					String[] box = i < boxes ? t[12 + i].split(";", 2) : new String[] { "", "" };
					texts[i] = box[0];
					regions[i] = box[1];
				}
				for (String text : texts) out.add(text);
				for (String region : regions) out.add(region);
				for (int i = 7; i <= 11; i++) out.add(t[i]); // font, three flags, alignment
				out.add(t[5]);
			}
		}
		return out;
	}

	/**
	 * Caption times in captions.txt are seconds before this server started, so labels such as
	 * added today hold on whatever day the tests run.
	 */
	private long addedAt(String[] caption) {
		return startSeconds - Long.parseLong(caption[1]);
	}

	/** Each template's id and the time of its newest caption. */
	private List<String> newest() throws IOException {
		List<String> ids = new ArrayList<String>();
		List<Long> times = new ArrayList<Long>();
		for (String[] c : records("captions.txt")) {
			int i = ids.indexOf(c[0]);
			if (i < 0) {
				ids.add(c[0]);
				times.add(addedAt(c));
			} else {
				times.set(i, Math.max(times.get(i), addedAt(c)));
			}
		}
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < ids.size(); i++) {
			out.add(ids.get(i));
			out.add(String.valueOf(times.get(i)));
		}
		return out;
	}

	/** A template's captions, newest first: four text lines, then the time added in seconds. */
	private List<String> captions(String query) throws IOException {
		String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
		List<String[]> found = new ArrayList<String[]>();
		for (String[] c : records("captions.txt")) {
			if (c[0].equals(id)) found.add(c);
		}
		found.sort((a, b) -> Long.compare(addedAt(b), addedAt(a)));
		List<String> out = new ArrayList<String>();
		for (String[] c : found) {
			for (int i = 2; i <= 5; i++) out.add(c[i]);
			out.add(String.valueOf(addedAt(c)));
		}
		return out;
	}

	private byte[] picture(String name) throws IOException {
		File file = new File(new File(dataDir, "memes"), name);
		if (name.contains("/") || name.contains("..") || !file.isFile()) return null;
		return Files.readAllBytes(file.toPath());
	}

	/** Runs the server alone: java memeserver.MemeServer DATA_DIR */
	public static void main(String[] args) throws IOException {
		MemeServer memeServer = new MemeServer(new File(args.length > 0 ? args[0] : "stubs/memeserver/data"));
		System.out.println("Meme server stand-in on port " + memeServer.start());
	}
}
