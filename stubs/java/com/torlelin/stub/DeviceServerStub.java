/*
 * Stand-in for the device server (a host that holds phones), used by tests and the example.
 * It is NOT part of the library.
 */
package com.torlelin.stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.*;

/**
 * The stand-in device server: HTTP on /remoting/..., sessions, device reservation, and the
 * session-level commands (reports, NV profiles...). Device commands run in {@link Device}.
 * Usage: {@code java com.torlelin.stub.DeviceServerStub <port> <devices.json>} (port 0 = any free port).
 */
public class DeviceServerStub {

	/** A command failure: the reply's status is ERROR and the message is this one's. */
	static class StubError extends RuntimeException {
		StubError(String message) {
			super(message);
		}
	}

	static StubError err(String format, Object... args) {
		return new StubError(args.length == 0 ? format : String.format(format, args));
	}

	/** The JSON args of a command, read by position. */
	static class Args {
		private final JsonArray arr;

		Args(JsonArray arr) {
			this.arr = arr;
		}

		private JsonElement get(int i) {
			if (i >= arr.size())
				throw err("missing argument %d", i + 1);
			return arr.get(i);
		}

		String s(int i) {
			JsonElement e = get(i);
			return e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}

		int i(int i) {
			JsonElement e = get(i);
			try {
				return e.isJsonPrimitive() && ((JsonPrimitive) e).isNumber() ? e.getAsNumber().intValue()
						: (int) Double.parseDouble(e.getAsString().trim());
			} catch (RuntimeException ex) {
				throw err("argument %d is not a number: %s", i + 1, e);
			}
		}

		boolean b(int i) {
			JsonElement e = get(i);
			if (e.isJsonPrimitive() && ((JsonPrimitive) e).isBoolean())
				return e.getAsBoolean();
			String s = e.isJsonNull() ? "" : e.getAsString();
			if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
				throw err("argument %d is not a boolean: %s", i + 1, e);
			return Boolean.parseBoolean(s);
		}

		@Override
		public String toString() {
			List<String> l = new ArrayList<>();
			for (JsonElement e : arr)
				l.add(e.isJsonNull() ? "null" : e.isJsonPrimitive() ? e.getAsString() : e.toString());
			return String.join(", ", l);
		}
	}

	/** A client session: its device (if any) and its report settings and steps. */
	static class Session {
		final String id;
		Device device;
		String reportFormat, reportDir, testName, projectDir, speed = "NORMAL";
		boolean show = true, passImages = true, ocrIgnoreCase;
		int defaultTimeout;
		final List<String[]> steps = new ArrayList<>();

		Session(String id) {
			this.id = id;
		}
	}

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Object NOT_SESSION = new Object();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final List<Device> devices = new ArrayList<>();
	private final List<JsonObject> users = new ArrayList<>();
	private final List<String> nvProfiles = new ArrayList<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger sessionSeq = new AtomicInteger();
	private final File tmp;

	private DeviceServerStub(int port, File devicesJson) throws IOException {
		System.setProperty("java.awt.headless", "true");
		JsonObject root;
		try (Reader r = new InputStreamReader(new FileInputStream(devicesJson), StandardCharsets.UTF_8)) {
			root = new JsonParser().parse(r).getAsJsonObject();
		}
		tmp = Files.createTempDirectory("device-stub").toFile().getCanonicalFile();
		for (JsonElement u : root.getAsJsonArray("users"))
			users.add(u.getAsJsonObject());
		for (JsonElement p : root.getAsJsonArray("nvProfiles"))
			nvProfiles.add(p.isJsonObject() ? p.getAsJsonObject().get("name").getAsString() : p.getAsString());
		try {
			for (JsonElement d : root.getAsJsonArray("devices"))
				devices.add(new Device(d.getAsJsonObject(), devicesJson.getAbsoluteFile().getParentFile(), tmp));
		} catch (Exception e) {
			throw new IOException("cannot load the devices of " + devicesJson + ": " + e, e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/remoting/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a stand-in server with fresh state from devicesJson; port 0 = any free port. */
	public static DeviceServerStub start(int port, File devicesJson) throws IOException {
		return new DeviceServerStub(port, devicesJson);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		File[] captures = tmp.listFiles();
		for (File f : captures == null ? new File[0] : captures)
			f.delete();
		tmp.delete();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: DeviceServerStub <port> <devices.json>   (port 0 = any free port)");
			System.exit(2);
		}
		DeviceServerStub s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Device server stand-in listening on port " + s.getPort());
	}

	private static String cut(String s) {
		s = s.replace("\r", "").replace("\n", "\\n");
		return s.length() > 160 ? s.substring(0, 157) + "..." : s;
	}

	private static synchronized void log(String line) {
		System.out.println(line);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("headless-sessionid")));
			if (path.equals("/remoting/session")) {
				Session n = newSession();
				log("[" + n.id + "] new session -> OK");
				reply(ex, 200, "OK", n.id, new HashMap<String, Object>(), "");
			} else if (path.equals("/remoting/lock")) {
				lock(ex, new JsonParser().parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject());
			} else if (path.equals("/remoting/command")) {
				JsonObject body = new JsonParser().parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
				String name = body.has("name") ? body.get("name").getAsString() : "";
				Args args = new Args(body.has("args") && body.get("args").isJsonArray() ? body.getAsJsonArray("args") : new JsonArray());
				if (s == null) {
					log("[?] " + name + "(" + args + ") -> ERROR: unknown session");
					reply(ex, 200, "ERROR", null, new HashMap<String, Object>(), "unknown session (header headless-sessionid)");
				} else
					command(ex, s, name, args);
			} else if (path.equals("/remoting/download")) {
				File f = new File(String.valueOf(query.get("path"))).getCanonicalFile();
				boolean ok = f.isFile() && f.getPath().startsWith(tmp.getPath() + File.separator);
				log("[download] " + query.get("path") + (ok ? " -> OK (" + f.length() + " bytes)" : " -> 404"));
				send(ex, ok ? 200 : 404, ok ? Files.readAllBytes(f.toPath()) : ("no such server file: " + query.get("path")).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/remoting/upload")) {
				byte[] bytes = readAll(ex.getRequestBody());
				Device d = s == null ? null : s.device;
				String p = query.get("path");
				if (d == null || p == null || p.isEmpty()) {
					log("[upload] " + p + " -> ERROR: no device session or no path");
					reply(ex, 400, "ERROR", null, new HashMap<String, Object>(), "upload needs a session with a device and a path");
				} else {
					synchronized (d) {
						d.files.put(p, bytes);
					}
					log("[" + d.displayName() + "] upload(" + p + ") -> OK (" + bytes.length + " bytes)");
					reply(ex, 200, "OK", p, new HashMap<String, Object>(), "");
				}
			} else
				send(ex, 404, ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			log("[http] " + ex.getRequestURI() + " -> ERROR: " + t);
			try {
				reply(ex, 500, "ERROR", null, new HashMap<String, Object>(), String.valueOf(t));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
	}

	private static void reply(HttpExchange ex, int code, String status, Object result, Map<String, Object> resultMap, String message)
			throws IOException {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", status);
		m.put("result", result);
		m.put("resultMap", resultMap);
		m.put("message", message);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, code, GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- sessions and devices

	private Session newSession() {
		Session s = new Session("S" + sessionSeq.incrementAndGet() + "-" + Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8));
		sessions.put(s.id, s);
		return s;
	}

	private void lock(HttpExchange ex, JsonObject b) throws IOException {
		String user = str(b, "username"), pw = str(b, "password"), project = str(b, "project"), query = str(b, "query");
		int timeout = b.has("timeoutMs") && !b.get("timeoutMs").isJsonNull() ? b.get("timeoutMs").getAsInt() : 0;
		String line = "[lock] user=" + user + " project=" + project + " query=" + query + " timeoutMs=" + timeout;
		Map<String, Object> rm = new HashMap<>();
		try {
			JsonObject u = null;
			for (JsonObject c : users)
				if (str(c, "username").equals(user) && str(c, "password").equals(pw))
					u = c;
			if (u == null)
				throw err("bad credentials for user '%s'", user);
			if (!project.isEmpty() && !project.equalsIgnoreCase(str(u, "project")))
				throw err("user '%s' has no project '%s'", user, project);
			Session s = newSession();
			s.testName = str(b, "testName");
			try {
				rm.put("deviceName", bind(s, query, timeout));
			} catch (StubError e) {
				sessions.remove(s.id);
				throw e;
			}
			log(line + " -> OK: " + s.id + " " + rm.get("deviceName"));
			reply(ex, 200, "OK", s.id, rm, "");
		} catch (StubError e) {
			log(line + " -> ERROR: " + e.getMessage());
			reply(ex, 200, "ERROR", null, rm, e.getMessage());
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** Reserves the first free device matching the query for the session, polling up to timeoutMs. */
	private String bind(Session s, String query, int timeoutMs) {
		release(s);
		long end = System.currentTimeMillis() + Math.max(0, timeoutMs);
		while (true) {
			synchronized (this) {
				List<Device> matches = match(query);
				if (matches.isEmpty())
					throw err("no device matches the query '%s'", query);
				for (Device d : matches)
					if (d.lockedBy == null) {
						d.lockedBy = s.id;
						s.device = d;
						return d.displayName();
					}
			}
			if (System.currentTimeMillis() >= end)
				throw err("no free device matches the query '%s' within %d ms (all reserved)", query, timeoutMs);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw err("interrupted");
			}
		}
	}

	private synchronized void release(Session s) {
		Device d = s.device;
		if (d != null && s.id.equals(d.lockedBy)) {
			d.lockedBy = null;
			d.gesture = null;
		}
		s.device = null;
	}

	/** The devices matching the query as an XPath predicate on /devices/device elements ("*" = all). */
	private List<Device> match(String query) {
		List<Device> out = new ArrayList<>();
		try {
			Document doc = Device.documentBuilderFactory().newDocumentBuilder().newDocument();
			Element root = doc.createElement("devices");
			doc.appendChild(root);
			for (Device d : devices) {
				Element e = doc.createElement("device");
				for (Map.Entry<String, String> a : d.attrs.entrySet())
					e.setAttribute(a.getKey(), a.getValue());
				root.appendChild(e);
			}
			String q = query == null || query.trim().isEmpty() || query.trim().equals("*") ? "true()" : query;
			NodeList nl = (NodeList) Device.xpath().evaluate("/devices/device[" + q + "]", doc, XPathConstants.NODESET);
			for (int i = 0; i < nl.getLength(); i++) {
				int index = 0;
				for (Node p = nl.item(i).getPreviousSibling(); p != null; p = p.getPreviousSibling())
					index++;
				out.add(devices.get(index));
			}
		} catch (StubError e) {
			throw e;
		} catch (Exception e) {
			throw err("bad device query '%s': %s", query, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		return out;
	}

	private synchronized String devicesInformation() {
		StringBuilder sb = new StringBuilder("<devices>\n");
		for (Device d : devices) {
			sb.append("  <device");
			for (Map.Entry<String, String> a : d.attrs.entrySet())
				sb.append(' ').append(a.getKey()).append("=\"").append(Device.esc(a.getValue())).append('"');
			sb.append(" reserved=\"").append(d.lockedBy != null).append("\" status=\"").append(d.lockedBy != null ? "Reserved" : "Available")
					.append("\"/>\n");
		}
		return sb.append("</devices>\n").toString();
	}

	// ---------------------------------------------------------------- commands

	private void command(HttpExchange ex, Session s, String name, Args args) throws IOException {
		Map<String, Object> rm = new LinkedHashMap<>();
		Object result = null;
		String status = "OK", message = "";
		String who = s.device != null ? s.device.displayName() : s.id;
		try {
			result = sessionCommand(s, name, args, rm);
			if (result == NOT_SESSION) {
				Device d = s.device;
				if (d == null)
					throw err("no device is reserved by this session (waitForDevice first)");
				synchronized (d) {
					result = d.exec(name, args, rm);
				}
			}
		} catch (StubError e) {
			status = "ERROR";
			message = e.getMessage();
			result = null;
		} catch (Exception e) {
			status = "ERROR";
			message = e.toString();
			result = null;
		}
		if (s.show && !Arrays.asList("setShowReport", "generateReport", "report").contains(name))
			synchronized (s.steps) {
				s.steps.add(new String[] { name, args.toString(), status, message });
			}
		String shown = result instanceof String[] ? Arrays.toString((String[]) result) : String.valueOf(result);
		log("[" + who + "] " + name + "(" + cut(args.toString()) + ") -> " + status + ("OK".equals(status) ? (result == null ? "" : ": " + cut(shown)) : ": " + message));
		reply(ex, 200, status, result, rm, message);
	}

	/** The commands that need no device (setup before waitForDevice, reports, NV...); NOT_SESSION for the others. */
	private Object sessionCommand(Session s, String name, Args a, Map<String, Object> rm) throws Exception {
		switch (name) {
			case "waitForDevice":
				return bind(s, a.s(0), a.i(1));
			case "releaseClient":
				release(s);
				return null;
			case "setProjectBaseDirectory":
				s.projectDir = a.s(0);
				return null;
			case "setShowReport":
				s.show = a.b(0);
				return null;
			case "setShowPassImageInReport":
				s.passImages = a.b(0);
				return null;
			case "setSpeed":
				if (!Arrays.asList("FAST", "NORMAL", "SLOW").contains(String.valueOf(a.s(0)).toUpperCase()))
					throw err("unknown speed '%s' (FAST, NORMAL, SLOW)", a.s(0));
				s.speed = a.s(0).toUpperCase();
				return null;
			case "setReporter":
				if (a.s(0) == null || a.s(0).trim().isEmpty())
					throw err("no report format");
				if (a.s(1) == null || !new File(a.s(1)).isAbsolute())
					throw err("the report folder must be an absolute path: %s", a.s(1));
				s.reportFormat = a.s(0);
				s.reportDir = a.s(1);
				s.testName = a.s(2);
				return s.reportDir;
			case "report":
				if (s.show)
					synchronized (s.steps) {
						s.steps.add(new String[] { "report", a.s(0), a.b(1) ? "passed" : "failed", "" });
					}
				return null;
			case "generateReport":
				return generateReport(s, a.b(0));
			case "setDefaultTimeout":
				if (a.i(0) < 0)
					throw err("negative timeout %d", a.i(0));
				s.defaultTimeout = a.i(0);
				return null;
			case "getDevicesInformation":
				return devicesInformation();
			case "getNVProfiles":
				return nvProfiles.toArray(new String[0]);
			case "setNetworkConditions": {
				Device d = s.device;
				if (d == null)
					throw err("no device is reserved by this session (waitForDevice first)");
				String p = a.s(0) == null ? "" : a.s(0);
				if (a.i(1) < 0)
					throw err("negative duration %d", a.i(1));
				if (!p.isEmpty() && !nvProfiles.contains(p))
					throw err("unknown network profile '%s' (known: %s)", p, nvProfiles);
				synchronized (d) {
					d.nvProfile = p.isEmpty() ? null : p;
				}
				return null;
			}
			case "sleep":
				if (a.i(0) < 0)
					throw err("negative sleep %d", a.i(0));
				Thread.sleep(Math.min(a.i(0), 60000));
				return null;
			case "setOcrIgnoreCase":
				s.ocrIgnoreCase = a.b(0);
				return null;
			case "textFilter":
				if (a.i(1) < 0 || a.i(1) > 100)
					throw err("sensitivity %d is not within 0..100", a.i(1));
				return null;
			default:
				return NOT_SESSION;
		}
	}

	/** Writes report.xml of the session's steps into a new folder absDir/testName_n and answers that folder. */
	private String generateReport(Session s, boolean releaseClient) throws IOException {
		if (s.reportDir == null)
			throw err("no reporter set (setReporter first)");
		String test = s.testName == null || s.testName.trim().isEmpty() ? "report" : s.testName.replaceAll("[^A-Za-z0-9_.-]", "_");
		File dir;
		int n = 1;
		do
			dir = new File(s.reportDir, test + "_" + n++);
		while (dir.exists());
		if (!dir.mkdirs())
			throw err("cannot create the report folder %s", dir);
		StringBuilder sb = new StringBuilder();
		boolean passed = true;
		synchronized (s.steps) {
			int i = 0;
			for (String[] st : s.steps) {
				passed &= st[2].equals("OK") || st[2].equals("passed");
				sb.append(String.format("  <step index=\"%d\" name=\"%s\" args=\"%s\" status=\"%s\" message=\"%s\"/>%n", ++i, Device.esc(st[0]),
						Device.esc(st[1]), Device.esc(st[2]), Device.esc(st[3])));
			}
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- Written by the stand-in device server (stubs/), not part of the library. -->\n"
				+ String.format("<report testName=\"%s\" format=\"%s\" device=\"%s\" status=\"%s\">%n", Device.esc(String.valueOf(s.testName)),
						Device.esc(s.reportFormat), s.device == null ? "" : s.device.displayName(), passed ? "passed" : "failed")
				+ sb + "</report>\n";
		Files.write(new File(dir, "report.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		if (releaseClient)
			release(s);
		return dir.getAbsolutePath();
	}
}
