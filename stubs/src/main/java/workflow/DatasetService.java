/*
 * Stand-in for the dataset web service, which can't be had here: a small HTTP server on
 * 127.0.0.1 answering <base>/services/list_user_experiments.php?token=T, where T is
 * md5(username + md5(password)). Its accounts file has a line per user:
 * "username password dataset1/dataset2/...". The answer is that user's datasets joined by "/",
 * or a text starting with "Error" for a token of no account.
 *
 * Run: java -cp obdenia-stubs.jar workflow.DatasetService PORT ACCOUNTS_FILE
 */
package workflow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DatasetService {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Dataset service on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1 (port 0 takes a free one). */
	public static HttpServer start(int port, final File accounts) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				String answer;
				int code = 200;
				if (!exchange.getRequestURI().getPath().endsWith("/services/list_user_experiments.php")) {
					answer = "Error: no such service";
					code = 404;
				} else
					answer = datasetsOf(accounts, query != null && query.startsWith("token=") ? query.substring(6) : "");
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(code, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static String datasetsOf(File accounts, String token) throws IOException {
		for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length >= 2 && md5(f[0] + md5(f[1])).equals(token))
				return f.length > 2 ? f[2] : "";
		}
		return "Error: wrong username or password";
	}

	private static String md5(String data) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(data.getBytes());
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
