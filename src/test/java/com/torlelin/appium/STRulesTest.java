/*
 * Checks the library's rules without any device server: how capabilities are read and defaulted,
 * how the device query is built, how each STContext turns Appium locators and attribute names into
 * those of the device dump, how xpaths are rewritten and how a state picks and switches contexts.
 * States are built with a fixed localhost URL, and every test asserts on returned strings, values
 * or thrown exception types.
 */
package com.torlelin.appium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.appium.java_client.NoSuchContextException;

import java.net.URL;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.openqa.selenium.UnsupportedCommandException;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * The rules of capabilities, device queries, contexts and their dictionaries; no server is used.
 */
public class STRulesTest {

	/**
	 * Applies pairs as alternating key and value with no defaults; a trailing key without a value
	 * is dropped.
	 */
	private static DesiredCapabilities caps(Object... pairs) {
		DesiredCapabilities c = new DesiredCapabilities();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			c.setCapability(pairs[i].toString(), pairs[i + 1]);
		return c;
	}

	/**
	 * The state and its STLogger are given the same capabilities object.
	 */
	private static STAndroidState android(Object... pairs) throws Exception {
		DesiredCapabilities c = caps(pairs);
		return new STAndroidState(new URL("http://localhost:8889"), c, new STLogger(c));
	}

	private static STiOSState ios(Object... pairs) throws Exception {
		DesiredCapabilities c = caps(pairs);
		return new STiOSState(new URL("http://localhost:8889"), c, new STLogger(c));
	}

	private static String loc(STContext context, STAppiumBy by) {
		return context.translate(by).locator();
	}

	/**
	 * Maps an Appium attribute name through STAttributes to the name the context searches, e.g.
	 * type gives XCElementType in the XCUITest context.
	 */
	private static String attr(STContext context, String appiumName) {
		return context.translate(STAttributes.appiumName(appiumName)).name;
	}

	private static void expect(Class<? extends Throwable> type, Runnable r) {
		try {
			r.run();
		} catch (Throwable t) {
			assertTrue("expected " + type.getSimpleName() + " but got " + t, type.isInstance(t));
			return;
		}
		fail("expected " + type.getSimpleName());
	}

	@Test
	public void capabilitiesAreReadBySpellingAndTypeAndDefaultedWhenAbsent() {
		// Per the assertions below, the Boolean is read from the string "TRUE", the Long from "
		// 120000 " despite its spaces, and the Integer from a real Integer.
		DesiredCapabilities c = caps("EnableClientLog", "TRUE", "noReset", false, "timeout", 30, "limit", " 120000 ");
		// STState.ENABLE_CLIENT_LOG finds the key written EnableClientLog, while the plain name
		// enableClientLog below finds nothing.
		assertEquals(Boolean.TRUE, STCapUtils.getBoolean(c, STState.ENABLE_CLIENT_LOG));
		assertEquals(Boolean.FALSE, STCapUtils.getBoolean(c, "noReset"));
		assertNull(STCapUtils.getBoolean(c, "absent"));
		assertNull(STCapUtils.getBoolean(c, "enableClientLog")); // a single name is exact
		assertEquals(Integer.valueOf(30), STCapUtils.getInt(c, "timeout"));
		assertEquals(Long.valueOf(120000), STCapUtils.getLong(c, "limit"));
		assertNull(STCapUtils.getInt(c, "absent"));

		Map<Object, Object> defaults = new HashMap<>();
		defaults.put("noReset", true);
		defaults.put("projectName", "");
		defaults.put(Arrays.asList("enableclientlog", "enableclientlogger"), false);
		defaults.put(Arrays.asList("dontGoHomeOnQuit", "dontGoHome"), true);
		// setDefaults keeps set values and adds missing ones: noReset stays false and projectName
		// is added as "". A list key stands for several spellings: because a value is already held
		// under EnableClientLog, no enableclientlog key is added, while neither dontGoHome
		// spelling exists, so the first one, dontGoHomeOnQuit, gets true.
		STCapUtils.setDefaults(c, defaults);
		assertEquals(false, c.getCapability("noReset"));
		assertEquals("", c.getCapability("projectName"));
		assertNull(c.getCapability("enableclientlog"));
		assertEquals(true, c.getCapability("dontGoHomeOnQuit"));
		// allExist needs every name present; one absent name makes it false.
		assertTrue(STCapUtils.allExist(c, "noReset", STState.ENABLE_CLIENT_LOG, "dontGoHomeOnQuit"));
		assertFalse(STCapUtils.allExist(c, "noReset", "absent"));
	}

	@Test
	public void deviceQueryIsBuiltFromCapabilitiesUnlessGiven() {
		// With no capabilities the query is *; a udid wins over a device name and becomes
		// @serialnumber, and an IOS_APP: prefix on stDeviceName is dropped.
		assertEquals("*", STWaitForDeviceQueryBuilder.build(caps()));
		assertEquals("@serialnumber='X'", STWaitForDeviceQueryBuilder.build(
				caps("udid", "X", "platformName", "Android", "stDeviceName", "Pixel")));
		assertEquals("@name='iPhone'", STWaitForDeviceQueryBuilder.build(caps("stDeviceName", "IOS_APP:iPhone")));
		assertEquals("@name='Pixel'", STWaitForDeviceQueryBuilder.build(caps("stDeviceName", "Pixel")));
	}

	@Test
	public void nativeLocatorsSearchTheAttributesOfEachPlatform() {
		STContext a = STContext.newAndroidNativeNonInstrumentedContext();
		// An Android id loses everything up to :id/, so com.app:id/login is searched as
		// @id='login'; name searches @text and accessibility id searches @contentDescription.
		assertEquals("xpath=.//*[@id='login']", loc(a, STAppiumBy.id("com.app:id/login")));
		assertEquals("xpath=.//*[@contentDescription='Log in']", loc(a, STAppiumBy.accessibilityId("Log in")));
		assertEquals("xpath=.//*[@text='OK']", loc(a, STAppiumBy.name("OK")));
		assertEquals("xpath=.//*[@class='android.widget.Button']", loc(a, STAppiumBy.className("android.widget.Button")));

		// The flag selects UIAutomation names (true) or XCUITest names (false), so a class is
		// searched as @class or as @XCElementType.
		STContext xc = STContext.newIOSNativeNonInstrumentedContext(false);
		STContext uia = STContext.newIOSNativeNonInstrumentedContext(true);
		assertEquals("xpath=.//*[@XCElementType='XCUIElementTypeButton']", loc(xc, STAppiumBy.className("XCUIElementTypeButton")));
		assertEquals("xpath=.//*[@class='UIAButton']", loc(uia, STAppiumBy.className("UIAButton")));
		assertEquals("xpath=.//*[@accessibilityIdentifier='login']", loc(xc, STAppiumBy.id("login")));
		assertEquals("xpath=.//*[@text='OK']", loc(xc, STAppiumBy.name("OK")));
		// An xpath is rewritten, not just prefixed: @name becomes @text, and an absolute xpath
		// gets no leading dot.
		assertEquals("xpath=//*[@text='x']", loc(xc, STAppiumBy.xpath("//*[@name='x']")));
		expect(UnsupportedCommandException.class, () -> xc.translate(STAppiumBy.css("div")));
	}

	@Test
	public void webLocatorsSearchPageNodesOnBothPlatforms() {
		STContext w = STContext.newAndroidWebContext(); // the iOS web context inherits all but the xpath
		assertEquals("xpath=.//*[@id='q']", loc(w, STAppiumBy.id("q")));
		assertEquals("xpath=.//*[@name='q']", loc(w, STAppiumBy.name("q")));
		// @class is padded with spaces so that only a whole class token matches: class="btn
		// primary" matches ' btn ', while class="btnx" does not.
		assertEquals("xpath=.//*[contains(concat(' ', @class, ' '), ' btn ')]", loc(w, STAppiumBy.className("btn")));
		// Tag names are matched case-insensitively through the cmd:matches regex function on
		// @nodeName.
		assertEquals("xpath=.//*[cmd:matches(@nodeName,'(?i)^input$')]", loc(w, STAppiumBy.tagName("input")));
		assertEquals("xpath=.//a[@text='Home']", loc(w, STAppiumBy.linkText("Home")));
		assertEquals("xpath=.//a[contains(@text,'Ho')]", loc(w, STAppiumBy.partialLinkText("Ho")));
		// The web context has no accessibility id locator and throws UnsupportedCommandException.
		expect(UnsupportedCommandException.class, () -> w.translate(STAppiumBy.accessibilityId("x")));
	}

	@Test
	public void attributeNamesFollowTheContext() {
		assertEquals("XCElementType", attr(STContext.newIOSNativeNonInstrumentedContext(false), "type"));
		assertEquals("class", attr(STContext.newIOSNativeNonInstrumentedContext(true), "type"));
		assertEquals("id", attr(STContext.newAndroidNativeInstrumentedContext(), "resourceId"));
		assertEquals("name", attr(STContext.newAndroidWebContext(), "name")); // the web keeps every name
	}

	@Test
	public void xpathTransformersRenameClassesAndAttributes() {
		// Each named step of an Android native xpath becomes *[@class='...'] and keeps its
		// predicates; //a/b/c shows every step is converted, while * steps stay as written.
		assertEquals("//*[@class='android.widget.Button'][@text='OK']",
				STXPathTransformers.transformAndroid(false, "//android.widget.Button[@text='OK']"));
		assertEquals("//*[@text='OK']", STXPathTransformers.transformAndroid(false, "//*[@text='OK']"));
		assertEquals("//*[@class='a']/*[@class='b']/*[@class='c']", STXPathTransformers.transformAndroid(false, "//a/b/c"));

		// In web mode a tag becomes a cmd:matches test on @nodeName; the test only requires the
		// regex to find INPUT and input but not TEXTINPUT, so any anchored case-insensitive
		// pattern passes.
		String web = STXPathTransformers.transformAndroid(true, "//input/..");
		Matcher m = Pattern.compile("^//\\*\\[cmd:matches\\(@nodeName,'(.*)'\\)\\]/\\.\\.$").matcher(web);
		assertTrue(web, m.matches()); // the axis step stays literal
		for (String nodeName : Arrays.asList("INPUT", "input"))
			assertTrue(nodeName, Pattern.compile(m.group(1)).matcher(nodeName).find());
		assertFalse(Pattern.compile(m.group(1)).matcher("TEXTINPUT").find());

		// With both flags false, @name becomes @text and @value becomes @placeholder. With the
		// first flag true, a UIA step and @type both become @class tests. With the second flag
		// true, the xpath comes back unchanged.
		assertEquals("//*[@text='x' and @placeholder='y']",
				STXPathTransformers.transformIOS(false, false, "//*[@name='x' and @value='y']"));
		assertEquals("//*[@class='UIAButton'][@class='t']",
				STXPathTransformers.transformIOS(true, false, "//UIAButton[@type='t']"));
		assertEquals("//*[@name='x' and @value='y']", STXPathTransformers.transformIOS(false, true, "//*[@name='x' and @value='y']"));

		// A script xpath becomes a union of two alternatives joined by " | ": the first compares
		// the upper-cased local name and the second the name as written; @text turns into text()
		// in both.
		String[] union = STXPathTransformers.transformScriptXpath("//*[@nodeName='DIV' and @text='x']").split(" \\| ");
		assertEquals(2, union.length);
		assertEquals("//*[translate(local-name(), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')='DIV' and text()='x']",
				union[0]);
		assertEquals("//*[local-name()='DIV' and text()='x']", union[1]);
	}

	@Test
	public void appiumByMapsSeleniumUsingStrings() {
		// by takes Selenium's using strings, e.g. css selector gives Kind.CSS; a using string it
		// does not map gives null.
		STAppiumBy by = STAppiumBy.by("css selector", "v");
		assertEquals(STAppiumBy.Kind.CSS, by.kind);
		assertEquals("v", by.value);
		assertNull(STAppiumBy.by("-android uiautomator", "v"));
	}

	@Test
	public void startContextFollowsCapabilitiesAndSwitchesOnlyToAvailableTypes() throws Exception {
		// autoWebview starts the state in WEBVIEW_1 whether it is given as true or as the string
		// "true".
		assertEquals("WEBVIEW_1", ios("autoWebview", true).getAppiumContextName());
		assertEquals("WEBVIEW_1", android("autoWebview", "true").getAppiumContextName());
		STAndroidState s = android("autoWebview", true);
		assertEquals("WEBVIEW_1", s.getAppiumContextName());
		// setContext takes the context types the caller allows plus an Appium context name, and
		// returns the context it switched to.
		STContext nativeContext = s.setContext(EnumSet.allOf(STContext.EContextType.class), "NATIVE_APP");
		assertSame(nativeContext, s.getContext());
		assertEquals("NATIVE_APP", s.getAppiumContextName());
		assertTrue(nativeContext.isNative());
		// An unknown name, or a known name whose type is outside the allowed set, throws
		// NoSuchContextException and leaves the current context unchanged.
		expect(NoSuchContextException.class, () -> s.setContext(EnumSet.allOf(STContext.EContextType.class), "FOO"));
		expect(NoSuchContextException.class,
				() -> s.setContext(EnumSet.of(STContext.EContextType.NATIVE_NON_INSTRUMENTED), "WEBVIEW_1"));
		assertSame(nativeContext, s.getContext());
	}

	@Test
	public void androidFullActivityNameOmitsAMissingActivity() throws Exception {
		// The full name is package/activity; with no appActivity, or a null activity, it is the
		// package alone.
		assertEquals("com.app/.Main", android("appPackage", "com.app", "appActivity", ".Main").aut.getFullActivityName());
		STAndroidApp app = android("appPackage", "com.app").aut;
		assertEquals("com.app", app.getFullActivityName());
		app.setFullActivityName("com.other", ".Start");
		assertEquals("com.other/.Start", app.getFullActivityName());
		app.setFullActivityName("com.other", null);
		assertEquals("com.other", app.getFullActivityName());
	}
}
