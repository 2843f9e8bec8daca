/*
 * Serves a .pls playlist per station, audio streams paced at the bitrate, and a /7.html status
 * line built from listener counts that stream updates under the object lock. start must run before
 * port and url.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio stations' Shoutcast (v1) servers, which can't be reached here. It serves,
 * on localhost only:
 * <ul>
 * <li>{@code /radioN.pls} for every station id of its mount list: one entry pointing at
 * {@code http://localhost:<port>/radioN}, titled "Radio N";</li>
 * <li>{@code /radioN}: the stream, with ICY headers and audio bytes (a file given on the command
 * line, or silent MP3 frames), paced at the bitrate and bounded to {@link #setStreamBytes} bytes;</li>
 * <li>{@code /7.html}: the Shoutcast v1 status line
 * {@code current,status,peak,max,unique,bitrate,songtitle} from its live listener counts;</li>
 * <li>any path registered with {@link #serve(String, byte[])};</li>
 * <li>404 for everything else.</li>
 * </ul>
 * Run: {@code java stubs/StreamServer.java [port] [audio.mp3]} (port 8000 when not given). Tests
 * use {@code new StreamServer(0).start()} and {@link #port()}.
 */
public class StreamServer {

	/** The stations' ids, as in res/values/stations.xml. */
	static final int[] MOUNTS = {
			78587, 78588, 78589, 78590, 78593, 78599, 78603, 78606, 78621, 78622, 78624, 78641, 78644, 78648,
			78655, 78659, 92610, 92612, 92613, 92614, 92615, 92616, 92618, 92619, 92620, 92621, 92622, 92623,
			92624, 136566, 136567, 136568, 136569, 136570, 136571, 136572, 136573, 136574, 136575, 136576,
			136577, 136578, 136579, 136580, 136581, 136582, 136583, 136584, 136585, 136586, 216123, 216124,
			233832, 243992, 248357, 263192 };

	static final int BITRATE_KBPS = 128;

	private final int requestedPort;
	private final byte[] audio;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Set<String> clients = new HashSet<>();
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;
	private volatile int streamBytes = 256 * 1024;
	private volatile int maxListeners = 100;
	private int current;
	private int peak;
	private String songTitle = songTitle(MOUNTS[0]);

	/** A server on this port (0 = any free port) streaming silence. */
	public StreamServer(int port) {
		this(port, null);
	}

	/** A server on this port (0 = any free port) streaming these audio bytes (null = silence). */
	public StreamServer(int port, byte[] audio) {
		this.requestedPort = port;
		this.audio = audio != null && audio.length > 0 ? audio : silence();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		byte[] audio = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
		StreamServer s = new StreamServer(port, audio).start();
		System.out.println("Shoutcast stand-in on http://localhost:" + s.port() + "/ ("
				+ MOUNTS.length + " mounts, /radioN.pls, /radioN, /7.html)");
	}

	public synchronized StreamServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StreamServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		running = true;
		server.start();
		return this;
	}

	/** Stops serving and breaks off open streams. */
	public synchronized void stop() {
		running = false;
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** {@code http://localhost:<port>} + path. */
	public String url(String path) {
		return "http://localhost:" + port() + path;
	}

	/** Serves these bytes at path (e.g. "/files/a.mp3"), replacing what was there. */
	public void serve(String path, byte[] body) {
		files.put(path, body);
	}

	/** How many bytes one stream connection gets before it ends. */
	public void setStreamBytes(int bytes) {
		streamBytes = bytes;
	}

	public void setMaxListeners(int max) {
		maxListeners = max;
	}

	public synchronized int currentListeners() {
		return current;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] file = files.get(path);
			int mount;
			if (file != null) {
				send(ex, 200, contentType(path), file);
			} else if (path.equals("/7.html")) {
				send(ex, 200, "text/html", statusLine().getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith(".pls") && (mount = mount(path.substring(0, path.length() - 4))) > 0) {
				String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + url("/radio" + mount) + "\nTitle1=Radio "
						+ mount + "\nLength1=-1\nVersion=2\n";
				send(ex, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
			} else if ((mount = mount(path)) > 0) {
				stream(ex, mount);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private void stream(HttpExchange ex, int mount) throws IOException {
		synchronized (this) {
			current++;
			peak = Math.max(peak, current);
			clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
			// The song title becomes a name made from the mount that connected last, unlike a
			// Shoutcast server, which reports the title metadata sent by its source.
			songTitle = songTitle(mount);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.getResponseHeaders().set("icy-name", "Radio " + mount);
			ex.getResponseHeaders().set("icy-genre", "Various");
			ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			ex.getResponseHeaders().set("icy-pub", "0");
			int total = streamBytes;
			// Sends a plain HTTP 200 with a fixed length, so every stream ends after streamBytes
			// bytes. A Shoutcast v1 server instead answers with an ICY 200 OK status line and
			// streams without a length.
			ex.sendResponseHeaders(200, total);
			OutputStream out = ex.getResponseBody();
			int chunk = 4096;
			long delayMillis = chunk * 8L / BITRATE_KBPS;
			int sent = 0;
			while (sent < total && running) {
				int n = Math.min(chunk, total - sent);
				for (int i = 0; i < n; i++) {
					out.write(audio[(sent + i) % audio.length]);
				}
				out.flush();
				sent += n;
				if (sent < total) {
					Thread.sleep(delayMillis);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				current--;
			}
		}
	}

	synchronized String statusLine() {
		return "<html><body>" + current + "," + (running ? 1 : 0) + "," + peak + "," + maxListeners + ","
				+ clients.size() + "," + BITRATE_KBPS + "," + songTitle + "</body></html>";
	}

	/** The station id of "/radioN" when N is in the mount list, else 0. */
	private static int mount(String path) {
		if (!path.startsWith("/radio")) {
			return 0;
		}
		try {
			int id = Integer.parseInt(path.substring("/radio".length()));
			for (int m : MOUNTS) {
				if (m == id) {
					return id;
				}
			}
		} catch (NumberFormatException e) {
			// not a mount
		}
		return 0;
	}

	static String songTitle(int mount) {
		return "Stub Artist - Radio " + mount + " Live";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".pls")) {
			return "audio/x-scpls";
		} else if (path.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		} else if (path.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		return "application/octet-stream";
	}

	/** One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz): a header and zeroed data. */
	private static byte[] silence() {
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x00;
		return frame;
	}
}
