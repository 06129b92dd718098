/*
 * Stand-in for the device server (a host that holds phones), used by tests and the example.
 * It is NOT part of the library.
 */
package com.torlelin.stub;

import static com.torlelin.stub.DeviceServerStub.err;

import com.google.gson.*;
import com.torlelin.stub.DeviceServerStub.Args;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.*;

import org.w3c.dom.*;

/** One fake phone of the stand-in device server: its state and the commands run on it. */
class Device {
	static final String CMD_NS = "urn:device-stub:cmd";

	/** An app known to the device (from devices.json or installed from a file). */
	static class App {
		final String id;
		final JsonObject spec;
		boolean installed, instrumented, running;
		String activity;
		Document nat, instr, web;

		App(String id, JsonObject spec) {
			this.id = id;
			this.spec = spec;
			installed = spec != null && spec.has("installed") && spec.get("installed").getAsBoolean();
			activity = spec != null && spec.has("activity") ? spec.get("activity").getAsString() : ".MainActivity";
		}

		String file(String key) {
			return spec != null && spec.has(key) ? spec.get(key).getAsString() : null;
		}
	}

	/** A browser tab: its history and the position in it. */
	static class Tab {
		final String id;
		final List<String> history = new ArrayList<>();
		int pos = -1;

		Tab(String id) {
			this.id = id;
		}

		String url() {
			return history.get(pos);
		}
	}

	final String name, os;
	final Map<String, String> attrs = new LinkedHashMap<>();
	final Map<String, App> apps = new LinkedHashMap<>();
	final Map<String, Document> pages = new LinkedHashMap<>();
	final List<Tab> tabs = new ArrayList<>();
	final Map<String, String> props = new HashMap<>();
	final Map<String, Map<String, String>> settings = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final List<String> events = new ArrayList<>();
	private final File dir, tmp;
	private final Document launcher;
	String lockedBy, front, frontActivity, location, nvProfile;
	int currentTab, tabSeq, captures;
	boolean locked, keyboard, notifications;
	Element focused;
	List<String> gesture;
	Set<Integer> fingers;

	Device(JsonObject spec, File dir, File tmp) throws Exception {
		this.dir = dir;
		this.tmp = tmp;
		for (Map.Entry<String, JsonElement> e : spec.entrySet())
			if (e.getValue().isJsonPrimitive() && !e.getKey().startsWith("_") && !e.getKey().equals("launcher"))
				attrs.put(e.getKey(), e.getValue().getAsString());
		name = attrs.get("name");
		os = attrs.get("os").toLowerCase();
		launcher = load(spec.get("launcher").getAsString());
		if (spec.has("apps"))
			for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject("apps").entrySet())
				apps.put(e.getKey(), new App(e.getKey(), e.getValue().getAsJsonObject()));
		if (!apps.containsKey(browserId())) {
			App b = new App(browserId(), null);
			b.installed = true;
			apps.put(b.id, b);
		}
		if (spec.has("pages"))
			for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject("pages").entrySet())
				pages.put(e.getKey(), load(e.getValue().getAsString()));
		if (spec.has("tabs"))
			for (JsonElement t : spec.getAsJsonArray("tabs")) {
				Tab tab = new Tab(String.valueOf(++tabSeq));
				tab.history.add(t.getAsString());
				tab.pos = 0;
				tabs.add(tab);
			}
		props.put("orientation", "PORTRAIT");
		props.put("location.service.gps", "true");
		props.put("location.service.network", "true");
		for (String ns : Arrays.asList("global", "secure", "system"))
			settings.put(ns, new HashMap<String, String>());
		settings.get("global").put("airplane_mode_on", "0");
		settings.get("global").put("wifi_on", "1");
		settings.get("global").put("mobile_data", "1");
		settings.get("secure").put("location_providers_allowed", "gps,network");
	}

	String displayName() {
		return ("ios".equals(os) ? "ios_app:" : "adb:") + name;
	}

	String browserId() {
		return "ios".equals(os) ? "com.apple.mobilesafari" : "com.android.chrome";
	}

	// ---------------------------------------------------------------- dumps and zones

	private Document load(String file) throws Exception {
		try (InputStream in = new FileInputStream(new File(dir, file))) {
			return parse(in);
		}
	}

	// The JDK's own XML implementations, not whatever else the classpath brings (e.g. Xalan, Xerces).
	static DocumentBuilderFactory documentBuilderFactory() {
		try {
			return DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
		} catch (RuntimeException | Error e) {
			return DocumentBuilderFactory.newInstance();
		}
	}

	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory f = documentBuilderFactory();
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(in);
	}

	private Document docOf(App a, String kind) throws Exception {
		if ("native".equals(kind)) {
			if (a.nat == null)
				a.nat = a.file("native") != null ? load(a.file("native")) : generic(a.id);
			return a.nat;
		}
		if ("instrumented".equals(kind) && a.instr == null && a.file(kind) != null)
			a.instr = load(a.file(kind));
		if ("web".equals(kind) && a.web == null && a.file(kind) != null)
			a.web = load(a.file(kind));
		return "web".equals(kind) ? a.web : a.instr;
	}

	/** The screen of an app that has no dump of its own: a frame with its id as title. */
	private Document generic(String id) throws Exception {
		int[] s = screen();
		String geo = String.format(" x=\"0\" y=\"0\" width=\"%d\" height=\"%d\" onScreen=\"true\" enabled=\"true\" selected=\"false\"", s[0], s[1]);
		String title = String.format(" x=\"40\" y=\"120\" width=\"%d\" height=\"100\" onScreen=\"true\" enabled=\"true\" selected=\"false\"", s[0] - 80);
		String xml = "ios".equals(os)
				? "<XCUIElementTypeApplication XCElementType=\"XCUIElementTypeApplication\" class=\"UIAApplication\" text=\"" + esc(id)
						+ "\" placeholder=\"\" accessibilityIdentifier=\"\"" + geo + "><XCUIElementTypeStaticText XCElementType=\"XCUIElementTypeStaticText\""
						+ " class=\"UIAStaticText\" text=\"" + esc(id) + "\" placeholder=\"\" accessibilityIdentifier=\"app_title\"" + title
						+ "/></XCUIElementTypeApplication>"
				: "<hierarchy rotation=\"0\"><node class=\"android.widget.FrameLayout\" id=\"content\" text=\"\" contentDescription=\"\"" + geo
						+ "><node class=\"android.widget.TextView\" id=\"app_title\" text=\"" + esc(id) + "\" contentDescription=\"\"" + title
						+ "/></node></hierarchy>";
		return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	App frontApp() {
		return front == null ? null : apps.get(front);
	}

	boolean browserInFront() {
		return browserId().equals(front);
	}

	Tab tab() {
		return tabs.isEmpty() ? null : tabs.get(currentTab);
	}

	Document nonInstrumented() throws Exception {
		App a = frontApp();
		return a == null ? launcher : docOf(a, "native");
	}

	Document instrumented() throws Exception {
		App a = frontApp();
		Document d = a != null && a.instrumented ? docOf(a, "instrumented") : null;
		return d != null ? d : nonInstrumented();
	}

	Document web() throws Exception {
		App a = frontApp();
		if (a != null && browserInFront()) {
			if (tab() == null)
				throw err("the browser has no open tab");
			Document d = pages.get(tab().url());
			if (d == null)
				throw err("the browser page %s is not loaded", tab().url());
			return d;
		}
		Document d = a == null ? null : docOf(a, "web");
		if (d == null)
			throw err("no web view on screen (front: %s)", front == null ? "launcher" : front);
		return d;
	}

	String webUrl() throws Exception {
		web();
		return browserInFront() ? tab().url() : "app://" + front + "/";
	}

	Document zone(String zone) throws Exception {
		if ("NATIVE".equalsIgnoreCase(zone))
			return "true".equalsIgnoreCase(props.get(os + ".native.nonInstrumented")) ? nonInstrumented() : instrumented();
		if ("WEB".equalsIgnoreCase(zone))
			return web();
		throw err("unknown zone '%s' (NATIVE or WEB)", zone);
	}

	Document dump(String type) throws Exception {
		if ("Non-Instrumented".equalsIgnoreCase(type))
			return nonInstrumented();
		if ("Native".equalsIgnoreCase(type))
			return instrumented();
		if ("Web".equalsIgnoreCase(type))
			return web();
		throw err("unknown dump type '%s' (Non-Instrumented, Native or Web)", type);
	}

	static String xml(Document d) throws Exception {
		TransformerFactory tf;
		try {
			tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
		} catch (RuntimeException | Error e) {
			tf = TransformerFactory.newInstance();
		}
		Transformer t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.METHOD, "xml"); // a root <html> would pick the html method
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(d), new StreamResult(w));
		return w.toString();
	}

	// ---------------------------------------------------------------- locating elements

	/** JDK XPath with the namespace prefix cmd and cmd:matches(str, regex) = Java regex find(). */
	static XPath xpath() {
		XPathFactory f;
		try {
			f = XPathFactory.newInstance(XPathFactory.DEFAULT_OBJECT_MODEL_URI, "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl", null);
		} catch (Exception | Error e) {
			f = XPathFactory.newInstance();
		}
		XPath xp = f.newXPath();
		xp.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				return "cmd".equals(prefix) ? CMD_NS : XMLConstants.NULL_NS_URI;
			}

			public String getPrefix(String uri) {
				return CMD_NS.equals(uri) ? "cmd" : null;
			}

			public Iterator<String> getPrefixes(String uri) {
				return Arrays.asList("cmd").iterator();
			}
		});
		xp.setXPathFunctionResolver((qn, arity) -> CMD_NS.equals(qn.getNamespaceURI()) && "matches".equals(qn.getLocalPart()) && arity == 2
				? (XPathFunction) args -> Pattern.compile(str(args.get(1))).matcher(str(args.get(0))).find() : null);
		return xp;
	}

	private static String str(Object o) {
		if (o instanceof NodeList)
			return ((NodeList) o).getLength() == 0 ? "" : ((NodeList) o).item(0).getTextContent();
		if (o instanceof Node)
			return ((Node) o).getTextContent();
		if (o instanceof Double && ((Double) o) == Math.rint((Double) o))
			return String.valueOf(((Double) o).longValue());
		return o == null ? "" : String.valueOf(o);
	}

	/** Elements matching value (by xpath or css) searched from the context node (document or element). */
	static List<Element> find(Document doc, Node ctx, String by, String value) {
		List<Element> out = new ArrayList<>();
		if ("xpath".equalsIgnoreCase(by)) {
			NodeList nl;
			try {
				nl = (NodeList) xpath().evaluate(value, ctx, XPathConstants.NODESET);
			} catch (Exception e) {
				Throwable c = e;
				while (c.getCause() != null)
					c = c.getCause();
				throw err("bad xpath '%s': %s", value, c.getMessage());
			}
			for (int i = 0; i < nl.getLength(); i++)
				if (nl.item(i) instanceof Element)
					out.add((Element) nl.item(i));
		} else if ("css".equalsIgnoreCase(by)) {
			Map<Node, org.jsoup.nodes.Element> fwd = new IdentityHashMap<>();
			Map<org.jsoup.nodes.Element, Element> back = new IdentityHashMap<>();
			org.jsoup.nodes.Document jd = new org.jsoup.nodes.Document("");
			jd.appendChild(mirror(doc.getDocumentElement(), fwd, back));
			org.jsoup.nodes.Element scope = ctx instanceof Document ? jd : fwd.get(ctx);
			try {
				for (org.jsoup.nodes.Element je : scope.select(value))
					if (je != scope && back.containsKey(je))
						out.add(back.get(je));
			} catch (RuntimeException e) {
				throw err("bad css selector '%s': %s", value, e.getMessage());
			}
		} else
			throw err("unknown locator kind '%s' (xpath or css)", by);
		return out;
	}

	private static org.jsoup.nodes.Element mirror(Element e, Map<Node, org.jsoup.nodes.Element> fwd, Map<org.jsoup.nodes.Element, Element> back) {
		org.jsoup.nodes.Element je = new org.jsoup.nodes.Element(e.getTagName());
		fwd.put(e, je);
		back.put(je, e);
		NamedNodeMap at = e.getAttributes();
		for (int i = 0; i < at.getLength(); i++)
			je.attr(at.item(i).getNodeName(), at.item(i).getNodeValue());
		if (!e.getAttribute("text").isEmpty())
			je.appendText(e.getAttribute("text"));
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				je.appendChild(mirror((Element) c, fwd, back));
		return je;
	}

	/** A locator "xpath=..." or "css=..." (bare = xpath) searched from ctx. */
	static List<Element> locate(Document doc, Node ctx, String locator) {
		if (locator == null)
			throw err("no element locator");
		if (locator.startsWith("css="))
			return find(doc, ctx, "css", locator.substring(4));
		return find(doc, ctx, "xpath", locator.startsWith("xpath=") ? locator.substring(6) : locator);
	}

	Element element(String zone, String locator, int index) throws Exception {
		Document d = zone(zone);
		List<Element> l = locate(d, d, locator);
		if (index < 0 || index >= l.size())
			throw err("element not found: %s (index %d, %d matches in %s)", locator, index, l.size(), zone);
		return l.get(index);
	}

	/** The absolute index path of an element, e.g. /*[1]/*[2]/*[1]. */
	static String path(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Node n = e; n instanceof Element; n = n.getParentNode()) {
			int i = 1;
			for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
				if (s instanceof Element)
					i++;
			sb.insert(0, "/*[" + i + "]");
		}
		return sb.toString();
	}

	/** Sets an attribute, and the same attribute of the twin element (same id) in the app's other native dump. */
	private void setAttr(Element e, String key, String value) {
		e.setAttribute(key, value);
		String idKey = e.hasAttribute("id") ? "id" : "accessibilityIdentifier", id = e.getAttribute(idKey);
		App a = frontApp();
		if (a == null || id.isEmpty() || e.getOwnerDocument() != a.nat && e.getOwnerDocument() != a.instr)
			return;
		for (Document d : new Document[] { a.nat, a.instr }) {
			if (d == null || d == e.getOwnerDocument())
				continue;
			NodeList nl = d.getElementsByTagName("*");
			for (int i = 0; i < nl.getLength(); i++)
				if (id.equals(((Element) nl.item(i)).getAttribute(idKey)))
					((Element) nl.item(i)).setAttribute(key, value);
		}
	}

	private static int num(Element e, String attr) {
		try {
			return Integer.parseInt(e.getAttribute(attr).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- geometry checks

	int[] screen() {
		String[] p = attrs.containsKey("screensize") ? attrs.get("screensize").split("x") : new String[] { "1080", "1920" };
		int w = Integer.parseInt(p[0].trim()), h = Integer.parseInt(p[1].trim());
		return "LANDSCAPE".equals(props.get("orientation")) ? new int[] { h, w } : new int[] { w, h };
	}

	private void inScreen(int x, int y) {
		int[] s = screen();
		if (x < 0 || y < 0 || x >= s[0] || y >= s[1])
			throw err("point (%d,%d) is outside the %dx%d screen", x, y, s[0], s[1]);
	}

	private static int notNegative(int v, String what) {
		if (v < 0)
			throw err("%s must not be negative: %d", what, v);
		return v;
	}

	private void checkSwipe(String direction, int offset, int time) {
		int[] s = screen();
		String d = direction == null ? "" : direction.toLowerCase();
		int extent = d.equals("up") || d.equals("down") ? s[1] : d.equals("left") || d.equals("right") ? s[0] : -1;
		if (extent < 0)
			throw err("unknown direction '%s' (Up, Down, Left, Right)", direction);
		if (offset < 0 || offset >= extent)
			throw err("offset %d does not fit the screen (%d)", offset, extent);
		notNegative(time, "time");
	}

	private void needGesture() {
		if (gesture == null)
			throw err("no multi-touch gesture started (startMultiGesture first)");
	}

	// ---------------------------------------------------------------- actions

	private void click(Element e, int count) throws Exception {
		focused = e;
		if ("true".equals(e.getAttribute("checkable")))
			for (int i = 0; i < count; i++)
				setAttr(e, "selected", "true".equals(e.getAttribute("selected")) ? "false" : "true");
		String href = e.getAttribute("href");
		if (!href.isEmpty() && browserInFront() && tab() != null && e.getOwnerDocument() == pages.get(tab().url()) && pages.containsKey(href))
			navigate(href);
		events.add("click " + path(e) + " x" + count);
	}

	private void navigate(String url) {
		if (tab() == null) {
			tabs.add(new Tab(String.valueOf(++tabSeq)));
			currentTab = tabs.size() - 1;
		}
		Tab t = tab();
		if (t.pos < 0 || !t.url().equals(url)) { // opening the current url again reloads it
			while (t.history.size() > t.pos + 1)
				t.history.remove(t.history.size() - 1);
			t.history.add(url);
			t.pos++;
		}
		front = browserId();
		frontActivity = null;
		focused = null;
	}

	/** window.history.back()/forward() on the current tab (no-op at the ends or outside the browser). */
	void history(int delta) {
		Tab t = tab();
		if (browserInFront() && t != null && t.pos + delta >= 0 && t.pos + delta < t.history.size()) {
			t.pos += delta;
			focused = null;
		}
	}

	private void home() {
		front = null;
		frontActivity = null;
		focused = null;
		keyboard = false;
	}

	private App installed(String appArg) {
		String id = appArg == null ? "" : appArg.contains("/") ? appArg.substring(0, appArg.indexOf('/')) : appArg;
		App a = apps.get(id);
		if (a == null || !a.installed)
			throw err("application '%s' is not installed", id);
		return a;
	}

	private void launch(String app, boolean instrument, boolean stop) {
		boolean prefixed = app.startsWith("chrome:") || app.startsWith("safari:");
		String url = prefixed ? app.substring(app.indexOf(':') + 1) : app;
		if (prefixed || app.startsWith("http:") || app.startsWith("https:")) {
			if (!pages.containsKey(url))
				throw err("the page '%s' cannot be opened (unknown url)", url);
			navigate(url);
			return;
		}
		App a = installed(app);
		if (stop || !a.running)
			events.add("start " + a.id);
		a.running = true;
		a.instrumented = instrument;
		front = a.id;
		frontActivity = app.contains("/") ? app.substring(app.indexOf('/') + 1) : a.activity;
		focused = null;
	}

	private Object install(String path, boolean instrument, boolean keepData, Map<String, Object> rm) {
		File f = new File(path == null ? "" : path);
		String ext = "ios".equals(os) ? ".ipa" : ".apk";
		if (!f.isFile())
			throw err("no application file at '%s'", path);
		if (!f.getName().endsWith(ext))
			throw err("'%s' is not an %s application file (%s)", f.getName(), os, ext);
		String id = f.getName().substring(0, f.getName().length() - ext.length());
		App a = apps.get(id);
		if (a == null)
			apps.put(id, a = new App(id, null));
		if (!keepData)
			a.nat = a.instr = a.web = null;
		a.installed = true;
		a.running = false;
		if (id.equals(front))
			home();
		rm.put("Package", id);
		return Boolean.TRUE;
	}

	private void setProperty(String key, String value) {
		props.put(key, value);
		if ("location.service.gps".equals(key) || "location.service.network".equals(key)) {
			boolean g = "true".equalsIgnoreCase(props.get("location.service.gps")), n = "true".equalsIgnoreCase(props.get("location.service.network"));
			settings.get("secure").put("location_providers_allowed", g && n ? "gps,network" : g ? "gps" : n ? "network" : "");
		}
	}

	private void deviceAction(String action) {
		String a = action == null ? "" : action.trim();
		if (a.isEmpty())
			throw err("empty device action");
		switch (a.toLowerCase()) {
			case "home": home(); break;
			case "power": locked = true; break;
			case "unlock": locked = false; break;
			case "landscape": props.put("orientation", "LANDSCAPE"); break;
			case "portrait": props.put("orientation", "PORTRAIT"); break;
			default: events.add("deviceAction " + a);
		}
	}

	private void sendText(String text) {
		String[] parts = text.split("\\{ENTER\\}", -1);
		for (int i = 0; i < parts.length; i++) {
			if (!parts[i].isEmpty()) {
				if (focused != null)
					setAttr(focused, "text", focused.getAttribute("text") + parts[i]);
				else
					events.add("typed " + parts[i]);
			}
			if (i < parts.length - 1)
				events.add("submit" + (focused != null ? " " + path(focused) : ""));
		}
	}

	/**
	 * Captures are plain white images of the requested size, written to the temp folder with a
	 * running counter in the name; unlike on a real device, they show nothing of the screen.
	 */
	private File png(String name, int w, int h) throws Exception {
		File f = new File(tmp, this.name + "_" + name.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + (++captures) + ".png");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ImageIO.write(img, "png", f);
		return f;
	}

	/** The adb shell commands the library uses. */
	private String run(String command) {
		// Only the settings, svc, input keyevent, am start, dumpsys window, cmd statusbar and cat
		// forms below are understood and anything else throws, whereas a real adb shell runs any
		// command.
		String[] t = command.trim().split("\\s+");
		String c = String.join(" ", t);
		if (t[0].equals("settings") && t.length >= 4 && (t[1].equals("get") || t[1].equals("put") && t.length >= 5)) {
			Map<String, String> ns = settings.get(t[2]);
			if (ns == null)
				throw err("unknown settings namespace '%s'", t[2]);
			if (t[1].equals("get"))
				return ns.containsKey(t[3]) ? ns.get(t[3]) : "null";
			String v = String.join(" ", Arrays.copyOfRange(t, 4, t.length));
			ns.put(t[3], v);
			if ("location_providers_allowed".equals(t[3])) {
				props.put("location.service.gps", String.valueOf(v.contains("gps")));
				props.put("location.service.network", String.valueOf(v.contains("network")));
			}
			return "";
		}
		if (t[0].equals("svc") && t.length == 3 && t[1].matches("wifi|data") && t[2].matches("enable|disable")) {
			settings.get("global").put(t[1].equals("wifi") ? "wifi_on" : "mobile_data", t[2].equals("enable") ? "1" : "0");
			return "";
		}
		if (c.startsWith("input keyevent ") && t.length == 3 && t[2].matches("\\d+")) {
			events.add("keyevent " + t[2]);
			if (t[2].equals("3"))
				home();
			else if (t[2].equals("26"))
				locked = !locked;
			return "";
		}
		// am start here requires -n package/activity, while a real am start also accepts other
		// intent forms, such as -a with an action.
		if (c.startsWith("am start ")) {
			List<String> l = Arrays.asList(t);
			int n = l.indexOf("-n");
			if (n < 0 || n + 1 >= t.length || !t[n + 1].contains("/"))
				throw err("am start needs -n <package>/<activity>");
			App a = installed(t[n + 1]);
			boolean stop = l.contains("-S");
			if (stop || !a.running)
				events.add("start " + a.id);
			a.running = true;
			a.instrumented = false;
			front = a.id;
			frontActivity = t[n + 1].substring(t[n + 1].indexOf('/') + 1);
			focused = null;
			return (stop ? "Stopping: " + a.id + "\n" : "") + "Starting: Intent { cmp=" + t[n + 1] + " }";
		}
		// The dumpsys output is cut down to a few fixed lines, while a real device prints far
		// more.
		if (c.equals("dumpsys window windows")) {
			String focus = front == null ? "com.android.launcher/.Launcher" : front + "/" + (frontActivity == null ? apps.get(front).activity : frontActivity);
			return "WINDOW MANAGER WINDOWS (dumpsys window windows)\n  mCurrentFocus=Window{1a2b u0 " + focus + "}\n  mFocusedApp=" + focus + "\n";
		}
		if (c.equals("dumpsys window policy"))
			return "WINDOW MANAGER POLICY STATE (dumpsys window policy)\n    mShowingLockscreen=" + locked + " mShowingDream=false\n";
		if (c.equals("cmd statusbar expand-notifications")) {
			notifications = true;
			return "";
		}
		// cat reads only entries of the files map, not a device file system.
		if (t[0].equals("cat") && t.length == 2) {
			if (!files.containsKey(t[1]))
				throw err("cat: %s: No such file or directory", t[1]);
			return new String(files.get(t[1]), StandardCharsets.UTF_8);
		}
		throw err("unsupported shell command: %s", command);
	}

	// ---------------------------------------------------------------- the command switch

	Object exec(String c, Args a, Map<String, Object> rm) throws Exception {
		switch (c) {
			case "findElements": {
				Document d = zone(a.s(0));
				Node ctx = d;
				String parent = a.s(1) == null ? "" : a.s(1).startsWith("xpath=") ? a.s(1).substring(6) : a.s(1);
				if (!parent.isEmpty()) {
					List<Element> p = locate(d, d, parent);
					if (p.isEmpty())
						throw err("parent element not found: %s", parent);
					ctx = p.get(0);
				}
				List<Element> l = find(d, ctx, a.s(2), a.s(3));
				String[] r = new String[l.size()];
				for (int i = 0; i < r.length; i++)
					r[i] = path(l.get(i));
				return r;
			}
			case "click": {
				Element e = element(a.s(0), a.s(1), a.i(2));
				if (a.i(3) < 1)
					throw err("click count must be at least 1");
				click(e, a.i(3));
				return null;
			}
			case "elementGetProperty": {
				Element e = element(a.s(0), a.s(1), a.i(2));
				return e.hasAttribute(a.s(3)) ? e.getAttribute(a.s(3)) : null;
			}
			case "elementGetText":
				return element(a.s(0), a.s(1), a.i(2)).getAttribute("text");
			case "elementSendText": {
				Element e = element(a.s(0), a.s(1), a.i(2));
				setAttr(e, "text", a.s(3));
				focused = e;
				keyboard = true;
				return null;
			}
			case "elementListSelect": {
				Document d = zone("NATIVE");
				List<Element> lists = locate(d, d, a.s(0));
				if (lists.isEmpty() && (browserInFront() || frontApp() != null && docOf(frontApp(), "web") != null))
					lists = locate(d = web(), d, a.s(0));
				if (lists.isEmpty())
					throw err("list not found: %s", a.s(0));
				List<Element> items = new ArrayList<>();
				for (Element e : locate(d, lists.get(0), a.s(1)))
					for (Node p = e.getParentNode(); p != null; p = p.getParentNode())
						if (p == lists.get(0)) {
							items.add(e);
							break;
						}
				if (a.i(2) < 0 || a.i(2) >= items.size())
					throw err("element not found in list: %s (index %d, %d matches)", a.s(1), a.i(2), items.size());
				if (a.b(3))
					click(items.get(a.i(2)), 1);
				else
					focused = items.get(a.i(2));
				return null;
			}
			// drag, dragCoordinates, swipe and swipeWhileNotFound only check that points and
			// offsets fit the screen; nothing on screen moves or scrolls, as it would on a real
			// device.
			case "drag": {
				Element e = element(a.s(0), a.s(1), a.i(2));
				inScreen(num(e, "x") + num(e, "width") / 2, num(e, "y") + num(e, "height") / 2);
				inScreen(num(e, "x") + num(e, "width") / 2 + a.i(3), num(e, "y") + num(e, "height") / 2 + a.i(4));
				return null;
			}
			case "dragCoordinates":
				inScreen(a.i(0), a.i(1));
				inScreen(a.i(2), a.i(3));
				notNegative(a.i(4), "time");
				return null;
			case "swipe":
				checkSwipe(a.s(0), a.i(1), a.i(2));
				return null;
			case "swipeWhileNotFound": {
				checkSwipe(a.s(0), a.i(1), a.i(2));
				notNegative(a.i(6), "delay");
				notNegative(a.i(7), "rounds");
				Document d = zone(a.s(3));
				List<Element> l = locate(d, d, a.s(4));
				boolean found = a.i(5) >= 0 && a.i(5) < l.size();
				if (found && a.b(8))
					click(l.get(a.i(5)), 1);
				return found;
			}
			case "pinch": {
				int x = a.i(1), y = a.i(2), r = a.i(3);
				inScreen(x, y);
				if (r < 0 || y - r < 0 || y + r > screen()[1])
					throw err("pinch radius %d at y=%d does not fit the screen", r, y);
				events.add((a.b(0) ? "pinch" : "zoom") + " " + x + "," + y + " r=" + r + (a.b(4) ? " horizontal" : ""));
				return null;
			}
			case "startMultiGesture":
				gesture = new ArrayList<>(Arrays.asList(String.valueOf(a.s(0))));
				fingers = new HashSet<>();
				return null;
			case "multiTouchDownCoordinate":
				needGesture();
				inScreen(a.i(0), a.i(1));
				if (!fingers.add(a.i(2)))
					throw err("finger %d is already down", a.i(2));
				gesture.add("down " + a.i(2) + "@" + a.i(0) + "," + a.i(1));
				return null;
			case "multiWait":
				needGesture();
				notNegative(a.i(0), "time");
				if (!fingers.contains(a.i(1)))
					throw err("finger %d is not down", a.i(1));
				gesture.add("wait " + a.i(1) + " " + a.i(0) + "ms");
				return null;
			case "multiTouchUp":
				needGesture();
				if (!fingers.remove(a.i(0)))
					throw err("finger %d is not down", a.i(0));
				gesture.add("up " + a.i(0));
				return null;
			case "performMultiGesture":
				needGesture();
				if (!fingers.isEmpty())
					throw err("fingers still down: %s", fingers);
				events.add("gesture " + gesture);
				gesture = null;
				return null;
			case "capture": {
				String p = png(String.valueOf(a.s(0)), screen()[0], screen()[1]).getAbsolutePath();
				rm.put("outFile", p);
				return p;
			}
			case "captureElement": {
				if (a.i(3) <= 0 || a.i(4) <= 0)
					throw err("element size %dx%d is empty", a.i(3), a.i(4));
				inScreen(a.i(1), a.i(2));
				String p = png(a.s(0), a.i(3), a.i(4)).getAbsolutePath();
				rm.put(a.s(0), p);
				return p;
			}
			case "getVisualDump":
				// a screen without a web view dumps no html, which the library reads as no web context
				if ("Web".equalsIgnoreCase(a.s(0)) && !browserInFront() && (frontApp() == null || docOf(frontApp(), "web") == null))
					return "<dump/>";
				return xml(dump(a.s(0)));
			case "getDeviceProperty": {
				String k = a.s(0);
				if ("device.time".equalsIgnoreCase(k))
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				if ("device.screensize".equalsIgnoreCase(k))
					return screen()[0] + "x" + screen()[1];
				for (Map.Entry<String, String> e : attrs.entrySet())
					if (("device." + e.getKey()).equalsIgnoreCase(k))
						return e.getValue();
				throw err("unknown device property '%s'", k);
			}
			case "getProperty":
				return "stub.events".equals(a.s(0)) ? String.join("\n", events) : props.get(a.s(0));
			case "setProperty":
				setProperty(a.s(0), a.s(1));
				return null;
			case "deviceAction":
				deviceAction(a.s(0));
				return null;
			case "closeKeyboard":
				keyboard = false;
				return null;
			case "shake":
				events.add("shake");
				return null;
			case "sendText":
				sendText(String.valueOf(a.s(0)));
				return null;
			case "setLocation": {
				double lat, lon;
				try {
					lat = Double.parseDouble(a.s(0));
					lon = Double.parseDouble(a.s(1));
				} catch (NumberFormatException | NullPointerException e) {
					throw err("bad location '%s', '%s'", a.s(0), a.s(1));
				}
				if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
					throw err("location out of range: %s, %s", lat, lon);
				location = lat + "," + lon;
				return null;
			}
			case "clearLocation":
				location = null;
				return null;
			case "hybridRunJavascript":
				return PageScript.run(this, a.s(2));
			case "install":
				return install(a.s(0), a.b(1), a.b(2), rm);
			case "uninstall": {
				App p = installed(a.s(0));
				p.installed = p.running = false;
				p.nat = p.instr = p.web = null;
				if (p.id.equals(front))
					home();
				return Boolean.TRUE;
			}
			case "launch":
				launch(String.valueOf(a.s(0)), a.b(1), a.b(2));
				return Boolean.TRUE;
			case "applicationClose":
			case "applicationClearData": {
				App p = installed(a.s(0));
				p.running = false;
				if (c.equals("applicationClearData"))
					p.nat = p.instr = p.web = null;
				if (p.id.equals(front))
					home();
				return Boolean.TRUE;
			}
			case "getInstalledApplications": {
				List<String> l = new ArrayList<>();
				for (App p : apps.values())
					if (p.installed)
						l.add(p.id);
				return String.join(";", l);
			}
			case "run":
				return run(String.valueOf(a.s(0)));
			case "getBrowserTabIdList": {
				String[] r = new String[tabs.size()];
				for (int i = 0; i < r.length; i++)
					r[i] = tabs.get(i).id;
				return r;
			}
			case "getCurrentBrowserTabId":
				if (tab() == null)
					throw err("the browser has no open tab");
				return tab().id;
			case "switchToBrowserTab":
				for (int i = 0; i < tabs.size(); i++)
					if (tabs.get(i).id.equals(a.s(0))) {
						currentTab = i;
						front = browserId();
						focused = null;
						return null;
					}
				throw err("no browser tab with id '%s'", a.s(0));
			default:
				throw err("unknown command '%s'", c);
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
