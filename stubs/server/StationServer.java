/*
 * Stand-in for the app's station server, which can't be had. It answers, on 127.0.0.1, what the
 * app's radioUrl, radioUrlBackup and radioApi strings point at, computing every answer per request
 * from the data files in its directory (default stubs/server):
 *
 *   POST /v3/radiovn<anything>     the station list and settings, wrapped the way
 *                                  MainActivity.syncStations unwraps it: "data" is 3 random
 *                                  characters, base64 of the station lines joined by "\r\n", then
 *                                  "f" random characters; "version" is a hash of the lines.
 *   GET  /stream/<key>.wav         a 16-bit PCM WAV tone, 44100 Hz stereo, 3 minutes, pitch from key
 *   GET  /page/<key>.html          a page holding the address of /stream/<key>.wav (flag-1 lookups)
 *   GET  /logo/<key>.png           a small generated PNG
 *   GET  /api/schedule?imgNm=<key> that station's programmes, each linked to
 *                                  RadioVietNamOnline.callAPI('TIMER', 'h@m@h@m@<key>')
 *   anything else                  404 (a station whose stream is under /offline/ fails this way)
 *
 * Data files: stations.txt (flag,logo,name,description,streamOrPageUrl[,regex[,gain]] per line),
 * settings.json (a JSON object whose members join the station answer) and schedule.txt
 * (key,HH:MM,HH:MM,programme per line). "{base}" in them stands for http://127.0.0.1:<port>/ of
 * the port asked; blank lines and lines starting with # are skipped.
 *
 * Run:   java stubs/server/StationServer.java [port 8765] [backupPort 8766] [dataDir stubs/server]
 * Tests: StationServer s = StationServer.start(8765, 8766, Paths.get("stubs/server")); ... s.stop();
 * Both ports answer the same; a negative port is not opened.
 */
package com.galronor.radiovietnamonline.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

public class StationServer {

	private static final int RATE = 44100;
	private static final int SECONDS = 180;

	private final Path dataDir;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final List<HttpServer> servers = new ArrayList<>();

	private StationServer(Path dataDir) {
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		int backupPort = args.length > 1 ? Integer.parseInt(args[1]) : 8766;
		Path dataDir = Paths.get(args.length > 2 ? args[2] : "stubs/server");
		start(port, backupPort, dataDir);
		System.out.println("Station server on http://127.0.0.1:" + port + "/ and http://127.0.0.1:" + backupPort
				+ "/, data from " + dataDir.toAbsolutePath());
	}

	public static StationServer start(int port, int backupPort, Path dataDir) throws IOException {
		StationServer station = new StationServer(dataDir);
		try {
			for (int p : new int[] {port, backupPort}) {
				if (p < 0)
					continue;
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
				server.createContext("/", station::handle);
				// Streams run for minutes, so each exchange gets its own thread.
				server.setExecutor(station.pool);
				server.start();
				station.servers.add(server);
			}
		} catch (IOException e) {
			station.stop();
			throw e;
		}
		return station;
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/";
			if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/v3/radiovn"))
				send(exchange, "application/json", stationAnswer(base));
			else if (path.matches("/stream/[\\w.-]+\\.wav"))
				sendTone(exchange, key(path));
			else if (path.matches("/page/[\\w.-]+\\.html"))
				send(exchange, "text/html", page(base, key(path)));
			else if (path.matches("/logo/[\\w.-]+\\.png"))
				sendPng(exchange, key(path));
			else if (path.equals("/api/schedule"))
				send(exchange, "text/html", schedule(base, query(exchange, "imgNm"),
						"true".equals(exchange.getRequestHeaders().getFirst("theme"))));
			else
				exchange.sendResponseHeaders(404, -1);
		} catch (IOException e) {
			// The client went away (the player stopped mid-stream), or a data file could not be read.
			if (exchange.getResponseCode() == -1)
				exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private String stationAnswer(String base) throws IOException {
		String stations = String.join("\r\n", lines("stations.txt", base));
		Random random = ThreadLocalRandom.current();
		int f = 1 + random.nextInt(8);
		String settings = new String(Files.readAllBytes(dataDir.resolve("settings.json")), StandardCharsets.UTF_8)
				.replace("{base}", base).trim();
		settings = settings.substring(1, settings.lastIndexOf('}')).trim();
		return "{\"data\":\"" + filler(random, 3) + Base64.getEncoder().encodeToString(stations.getBytes(StandardCharsets.UTF_8))
				+ filler(random, f) + "\",\"f\":" + f + ",\"version\":\"" + sha1(stations).substring(0, 12) + "\""
				+ (settings.isEmpty() ? "" : "," + settings) + "}";
	}

	private void sendTone(HttpExchange exchange, String key) throws IOException {
		double hz = 200 + Math.floorMod(key.hashCode(), 600);
		int frames = RATE * SECONDS;
		int dataLength = frames * 4;
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, 44 + dataLength);
		// The header, then one tenth of a second of samples at a time.
		ByteBuffer buffer = ByteBuffer.allocate(44 + RATE / 10 * 4).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(ascii("RIFF")).putInt(36 + dataLength).put(ascii("WAVEfmt ")).putInt(16)
				.putShort((short) 1).putShort((short) 2).putInt(RATE).putInt(RATE * 4)
				.putShort((short) 4).putShort((short) 16).put(ascii("data")).putInt(dataLength);
		OutputStream out = exchange.getResponseBody();
		for (int i = 0; i < frames; i++) {
			short sample = (short) (Math.sin(2 * Math.PI * hz * i / RATE) * 9000);
			buffer.putShort(sample).putShort(sample);
			if (!buffer.hasRemaining() || i == frames - 1) {
				out.write(buffer.array(), 0, buffer.position());
				buffer.clear();
			}
		}
	}

	private String page(String base, String key) throws IOException {
		String name = stationName(base, key);
		String stream = base + "stream/" + key + ".wav";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>\n"
				+ "<h1>" + name + "</h1><p>Nghe trực tiếp</p>\n"
				+ "<audio controls src=\"" + stream + "\"></audio>\n"
				+ "<script>var streamUrl = \"" + stream + "\";</script>\n</body></html>\n";
	}

	private void sendPng(HttpExchange exchange, String key) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(Math.floorMod(key.hashCode(), 360) / 360f, 0.6f, 0.85f));
		g.fillRoundRect(0, 0, 96, 96, 24, 24);
		g.setColor(Color.WHITE);
		g.fillOval(28, 28, 40, 40);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		png.writeTo(exchange.getResponseBody());
	}

	private String schedule(String base, String key, boolean dark) throws IOException {
		StringBuilder rows = new StringBuilder();
		for (String line : lines("schedule.txt", base)) {
			String[] p = line.split(",", 4);
			if (!p[0].equals(key))
				continue;
			String[] from = p[1].split(":");
			String[] to = p[2].split(":");
			// WebAppBridge reads hour@minute@hour@minute@station; the station is matched by file name.
			String timer = Integer.parseInt(from[0]) + "@" + Integer.parseInt(from[1]) + "@"
					+ Integer.parseInt(to[0]) + "@" + Integer.parseInt(to[1]) + "@" + key;
			rows.append("<tr><td>").append(p[1]).append(" - ").append(p[2])
					.append("</td><td><a href=\"#\" onclick=\"RadioVietNamOnline.callAPI('TIMER', '").append(timer)
					.append("'); return false;\">").append(p[3]).append("</a></td></tr>\n");
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>Lịch phát sóng</title></head><body style=\"" + (dark ? "background:#222;color:#eee" : "background:#fff;color:#222")
				+ "\">\n<h2>Lịch phát sóng " + stationName(base, key) + "</h2>\n"
				+ (rows.length() == 0 ? "<p>Chưa có lịch phát sóng.</p>\n" : "<p>Chạm vào chương trình để đặt hẹn giờ.</p>\n<table>\n" + rows + "</table>\n")
				+ "</body></html>\n";
	}

	// The station's name, for the station whose logo file name (the app's station key) is key.
	private String stationName(String base, String key) throws IOException {
		for (String line : lines("stations.txt", base)) {
			String[] fields = line.split(",");
			if (fields[1].substring(fields[1].lastIndexOf('/') + 1).replace(".png", "").equals(key))
				return fields[2];
		}
		return key;
	}

	private List<String> lines(String file, String base) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				lines.add(line.replace("{base}", base));
		}
		return lines;
	}

	private static String query(HttpExchange exchange, String name) throws IOException {
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return "";
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static String key(String path) {
		return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
	}

	private static String filler(Random random, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append((char) ('a' + random.nextInt(26)));
		return text.toString();
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	private static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
