/*
 * Stand-in for the device server (a host that holds phones), used by tests and the example.
 * It is NOT part of the library.
 */
package com.torlelin.stub;

import static com.torlelin.stub.DeviceServerStub.err;

import java.util.*;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.*;

/**
 * hybridRunJavascript of the stand-in: Rhino runs the script against a small DOM of the current
 * web page (document.URL/title/evaluate, element wrappers with nodeType, tagName, parentNode,
 * ownerDocument, style; window.history.back/forward) and answers its "result" variable.
 */
public class PageScript {

	/**
	 * document.evaluate in this stub ignores its context node, resolver, result type and result
	 * arguments: it always searches the whole page and returns an object offering singleNodeValue,
	 * iterateNext and snapshotItem together. A browser's document.evaluate instead evaluates
	 * relative to the context node, and the requested result type decides which of those members
	 * can be used.
	 */
	private static final String PRELUDE = String.join("\n",
			"var XPathResult = {ANY_TYPE: 0, ORDERED_NODE_ITERATOR_TYPE: 5, FIRST_ORDERED_NODE_TYPE: 9};",
			"var document = {nodeType: 9, nodeName: '#document', URL: String(__page.url()), title: String(__page.title())};",
			"var __cache = {};",
			"function __style(id) {",
			"  var s = {}, dashed = {}, raw = __page.attr(id, 'style');",
			"  String(raw == null ? '' : raw).split(';').forEach(function (p) {",
			"    var i = p.indexOf(':');",
			"    if (i <= 0) return;",
			"    var k = p.substring(0, i).trim().toLowerCase(), v = p.substring(i + 1).trim();",
			"    dashed[k] = v;",
			"    s[k.replace(/-([a-z])/g, function (m, c) { return c.toUpperCase(); })] = v;",
			"    if (k == 'float') s.cssFloat = v;",
			"  });",
			"  s.getPropertyValue = function (n) { n = String(n); return dashed.hasOwnProperty(n) ? dashed[n] : '';",
			"  };",
			"  return s;",
			"}",
			"function __wrap(id) {",
			"  if (id < 0) return document;",
			"  if (__cache[id]) return __cache[id];",
			"  var tag = String(__page.tag(id)).toUpperCase();",
			"  var w = {nodeType: 1, tagName: tag, nodeName: tag, ownerDocument: document, style: __style(id),",
			"    id: String(__page.attr(id, 'id') || ''), textContent: String(__page.attr(id, 'text') || ''),",
			"    getAttribute: function (n) { var v = __page.attr(id, String(n)); return v == null ? null : String(v); }};",
			"  __cache[id] = w;",
			"  w.parentNode = __wrap(__page.parent(id));",
			"  return w;",
			"}",
			"document.evaluate = function (xpath, ctx, resolver, type, res) {",
			"  var ids = __page.find(String(xpath)), i = 0;",
			"  return {snapshotLength: ids.length, singleNodeValue: ids.length ? __wrap(ids[0]) : null,",
			"    iterateNext: function () { return i < ids.length ? __wrap(ids[i++]) : null; },",
			"    snapshotItem: function (k) { return k < ids.length ? __wrap(ids[k]) : null; }};",
			"};",
			"var window = {document: document, location: {href: document.URL},",
			"  history: {back: function () { __page.back(); }, forward: function () { __page.forward(); }}};");

	static String run(Device device, String script) throws Exception {
		Bridge bridge = new Bridge(device, device.web(), device.webUrl());
		Context cx = Context.enter();
		try {
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "__page", Context.javaToJS(bridge, scope));
			cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
			cx.evaluateString(scope, script == null ? "" : script, "script", 1, null);
			Object r = scope.get("result", scope);
			return r == Scriptable.NOT_FOUND || r == null || r instanceof Undefined ? "" : Context.toString(r);
		} catch (RhinoException e) {
			throw err("script failed: %s", e.details());
		} finally {
			Context.exit();
		}
	}

	/** What the script's DOM reads from the page; elements are numbered in the order first seen. */
	public static class Bridge {
		private final Device device;
		private final Document page;
		private final String url;
		private final List<Element> nodes = new ArrayList<>();

		Bridge(Device device, Document page, String url) {
			this.device = device;
			this.page = page;
			this.url = url;
		}

		private int id(Element e) {
			for (int i = 0; i < nodes.size(); i++)
				if (nodes.get(i) == e)
					return i;
			nodes.add(e);
			return nodes.size() - 1;
		}

		public String url() {
			return url;
		}

		public String title() {
			NodeList nl = page.getElementsByTagName("title");
			if (nl.getLength() == 0)
				return "";
			Element t = (Element) nl.item(0);
			return t.hasAttribute("text") ? t.getAttribute("text") : t.getTextContent().trim();
		}

		public int[] find(String xpath) {
			List<Element> l = Device.find(page, page, "xpath", xpath);
			int[] r = new int[l.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = id(l.get(i));
			return r;
		}

		public String tag(int id) {
			return nodes.get(id).getTagName();
		}

		public int parent(int id) {
			Node p = nodes.get(id).getParentNode();
			return p instanceof Element ? id((Element) p) : -1;
		}

		public String attr(int id, String name) {
			Element e = nodes.get(id);
			return e.hasAttribute(name) ? e.getAttribute(name) : null;
		}

		public void back() {
			device.history(-1);
		}

		public void forward() {
			device.history(1);
		}
	}
}
