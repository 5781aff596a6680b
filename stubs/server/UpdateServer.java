/*
 * Serves the files of one folder over HTTPS on loopback port 443, using a key and certificate from
 * a PKCS12 keystore, and keeps POSTed forms as numbered files. start binds the port, retrying
 * while it is busy, then sets up TLS and installs one handler for every path. Each exchange goes
 * through answer, which either keeps an upload or looks up a file, and then send, which writes the
 * status and body. sServer is the only shared state, guarded by the synchronized start and stop. A
 * second start without stop finds the port still held by the first server, waits 60 s and throws.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's block-list server, https://app-server.example (port 443), which cannot be
 * had here (stubs/server/hosts hands that name to 127.0.0.1). Its certificate, for that name, and key are
 * stubs/server/server.p12 (password app-server), which the test and start JVMs take as their trust store.
 * It serves the files of one folder:
 *   GET  /bin/AdBlockBorwser/file/defines.txt     the folder's defines.txt (settings, latest version, update URL)
 *   GET  /bin/AdBlockBorwser/data/block_fomura.txt the folder's block_fomura.txt (the block list)
 *   GET  /any/path/NAME                           the folder's file NAME (e.g. the update file that defines.txt line 7 names)
 *   POST /bin/AdBlockBorwser/cgi/1/upload.php     keeps the form as sent (x-www-form-urlencoded) in upload-N.txt
 * A missing file gives 404. Run: java stubs/server/UpdateServer.java stubs/server/files (as root: port 443).
 * The tests start and stop it in-process with start(dir) and stop().
 */
public class UpdateServer {

	/**
	 * Relative, so start must run with the project root as the working directory.
	 */
	static final String KEYSTORE = "stubs/server/server.p12";
	/**
	 * Unlocks both the keystore and the private key inside it; kmf.init needs the same value.
	 */
	private static final char[] PASSWORD = "app-server".toCharArray();
	static final String UPLOAD = "/bin/AdBlockBorwser/cgi/1/upload.php";

	private static HttpsServer sServer;

	public static void main(String[] args) throws Exception {
		start(Paths.get(args.length > 0 ? args[0] : "stubs/server/files"));
		System.out.println("[server] serving " + sServer.getAddress() + " as app-server.example; Ctrl-C ends it");
	}

	/** Listens on 127.0.0.1:443 for the files of dir; waits up to 60 s while another run holds the port. */
	public static synchronized void start(Path folder) throws Exception {
		final Path dir = folder.toAbsolutePath().normalize();
		// A BindException before this deadline means another run still holds the port, so binding
		// is retried every 200 ms; after 60 s the last BindException is rethrown.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				// A backlog of 0 leaves the queue length to the system default.
				sServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(200);
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only the server's own key is presented; the null trust managers and random source take
		// the defaults.
		tls.init(kmf.getKeyManagers(), null, null);
		sServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		// An exception from answer is printed, not thrown, and close in finally ends the exchange
		// either way, so the client is not left waiting.
		sServer.createContext("/", ex -> {
			try {
				answer(dir, ex);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ex.close();
			}
		});
		// No executor is set, so the thread that start creates handles requests one at a time; two
		// uploads therefore never pick the same number at once.
		sServer.start();
	}

	public static synchronized void stop() {
		// stop(0) does not wait for open exchanges; clearing the field lets stop be called twice.
		if (sServer != null) sServer.stop(0);
		sServer = null;
	}

	private static void answer(Path dir, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		System.out.println("[server] " + ex.getRequestMethod() + " " + path);
		// Only a POST to this exact path counts as a form; a GET to it falls through to the file
		// lookup.
		if (ex.getRequestMethod().equals("POST") && path.equals(UPLOAD)) {
			byte[] form = ex.getRequestBody().readAllBytes();
			int n = 1;
			while (Files.exists(dir.resolve("upload-" + n + ".txt"))) n++;
			Files.write(dir.resolve("upload-" + n + ".txt"), form);
			System.out.println("[server] kept upload-" + n + ".txt, fields " + fields(form).keySet());
			send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Only the last path segment is used, so /a/b/defines.txt and /defines.txt give the same
		// file. A path of / gives the segment "", which resolves to dir itself, and /a/.. resolves
		// to dir's parent. Both fail the getParent check and get 404.
		Path file = dir.resolve(path.substring(path.lastIndexOf('/') + 1)).normalize();
		if (ex.getRequestMethod().equals("GET") && file.getParent().equals(dir) && Files.isRegularFile(file)) {
			send(ex, 200, Files.readAllBytes(file));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		// -1 tells HttpExchange there is no body; a length of 0 would mean a chunked body of
		// unknown length.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The fields of a kept form (upload-N.txt), in the order sent. */
	public static Map<String, String> fields(byte[] form) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Pairs with no '=' or an empty name are dropped. A repeated name keeps its last value in
		// its first position, so "a=1&b&a=2" gives {a=2}. URLDecoder also turns '+' into a space.
		for (String pair : new String(form, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}
}
