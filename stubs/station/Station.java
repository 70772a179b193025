/*
 * Station: a stand-in for the internet radio servers the app talks to, which can't be had here.
 * It is not part of the app. Run it with
 *
 *     java stubs/station/Station.java PORT FOLDER
 *
 * and it answers on http://localhost:PORT/:
 *   /NAME            a file of FOLDER, with its Content-Length. In .pls and .m3u files the token
 *                    {BASE} is replaced with http://HOST:PORT as the client asked for it, so a
 *                    list can name this station's own streams on whatever port it runs.
 *   /stream, /stream/ANYTHING
 *                    the live programme: an endless audio response with icy-* headers. The
 *                    programme is FOLDER's audio files played one after another in a loop, paced
 *                    at the station's bitrate on a clock shared by all listeners; with no audio
 *                    file in FOLDER it is generated silence (a WAV header, then zero samples).
 *                    At most MAX_LISTENERS at once; more get 503.
 *   /7.html          the status line of a SHOUTcast v1 server:
 *                    <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                    UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *                    computed from the station's own state: open stream connections, 1, the most
 *                    ever open at once, MAX_LISTENERS, distinct client addresses, BITRATE, and the
 *                    title (file name without extension) of what the clock is playing now.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class Station {
	static final int MAX_LISTENERS = 32;
	static final int BITRATE = 128; // kbit/s
	static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;
	static final int TICK_MS = 100;

	final Path folder;
	final String name;
	final long startMillis = System.currentTimeMillis();
	byte[] programme;
	byte[] header = new byte[0];
	final List<Integer> trackStarts = new ArrayList<>();
	final List<String> trackTitles = new ArrayList<>();
	String programmeType;

	int listeners, peakListeners;
	final Set<String> clients = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java Station.java PORT FOLDER");
			System.exit(2);
		}
		Station station = new Station(Paths.get(args[1]).toAbsolutePath().normalize());
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", station::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Station stand-in on http://localhost:" + server.getAddress().getPort()
				+ "/ serving " + station.folder + ", streams at /stream, status at /7.html");
	}

	Station(Path folder) throws IOException {
		this.folder = folder;
		this.name = folder.getFileName() == null ? "Station" : folder.getFileName().toString();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : (Iterable<Path>) files.sorted()::iterator) {
				String type = contentType(file.getFileName().toString());
				if (!type.startsWith("audio/") || type.contains("url") || type.contains("scpls"))
					continue;
				String fileName = file.getFileName().toString();
				trackStarts.add(all.size());
				trackTitles.add(fileName.substring(0, fileName.lastIndexOf('.')));
				all.write(Files.readAllBytes(file));
				if (programmeType == null)
					programmeType = type;
			}
		}
		if (all.size() == 0) {
			// Ten seconds of 8 kHz 16-bit mono silence; each stream starts with a WAV header.
			header = wavHeader();
			all.write(new byte[160000]);
			trackStarts.add(0);
			trackTitles.add("Silence");
			programmeType = "audio/wav";
		}
		programme = all.toByteArray();
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/7.html"))
				send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/stream") || path.startsWith("/stream/"))
				stream(exchange);
			else
				file(exchange, path);
		} finally {
			exchange.close();
		}
	}

	synchronized String statusPage() {
		String title = trackTitles.get(trackAt(clockPosition()))
				.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
				+ clients.size() + "," + BITRATE + "," + title + "</body></html>";
	}

	void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (listeners >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", programmeType);
			exchange.getResponseHeaders().set("icy-name", name);
			exchange.getResponseHeaders().set("icy-genre", "Various");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.getResponseHeaders().set("icy-pub", "0");
			exchange.getResponseHeaders().set("icy-url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
			exchange.sendResponseHeaders(200, 0); // chunked, no end
			OutputStream out = exchange.getResponseBody();
			out.write(header);
			int position = (int) clockPosition();
			int chunk = BYTES_PER_SECOND * TICK_MS / 1000;
			while (true) { // until the listener goes away
				int n = Math.min(chunk, programme.length - position);
				out.write(programme, position, n);
				out.flush();
				position = (position + n) % programme.length;
				Thread.sleep(TICK_MS);
			}
		} catch (IOException | InterruptedException gone) {
			// the listener hung up
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	void file(HttpExchange exchange, String path) throws IOException {
		Path file = folder.resolve(path.substring(1)).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = Files.readAllBytes(file);
		String type = contentType(file.toString());
		if (type.contains("url") || type.contains("scpls")) {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			body = new String(body, StandardCharsets.UTF_8).replace("{BASE}", base).getBytes(StandardCharsets.UTF_8);
		}
		send(exchange, 200, type, body);
	}

	/** Where the station's clock is in the programme, in bytes. */
	long clockPosition() {
		return (System.currentTimeMillis() - startMillis) * BYTES_PER_SECOND / 1000 % programme.length;
	}

	int trackAt(long position) {
		int track = 0;
		while (track + 1 < trackStarts.size() && trackStarts.get(track + 1) <= position)
			track++;
		return track;
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	static String contentType(String fileName) {
		String lower = fileName.toLowerCase();
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".wav")) return "audio/wav";
		if (lower.endsWith(".ogg")) return "audio/ogg";
		if (lower.endsWith(".aac")) return "audio/aac";
		if (lower.endsWith(".m4a")) return "audio/mp4";
		if (lower.endsWith(".pls")) return "audio/x-scpls";
		if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
		if (lower.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	/** A WAV header for 8 kHz 16-bit mono whose sizes say "unknown" (all ones). */
	static byte[] wavHeader() {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
		return b.array();
	}
}
