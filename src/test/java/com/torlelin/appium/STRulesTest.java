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
import java.util.HashSet;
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

	private static DesiredCapabilities caps(Object... pairs) {
		DesiredCapabilities c = new DesiredCapabilities();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			c.setCapability(pairs[i].toString(), pairs[i + 1]);
		return c;
	}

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
		DesiredCapabilities c = caps("EnableClientLog", "TRUE", "noReset", false, "fullReset", "false",
				"timeout", 30, "limit", " 120000 ", "big", 5000000000L);
		assertEquals(Boolean.TRUE, STCapUtils.getBoolean(c, STState.ENABLE_CLIENT_LOG));
		assertEquals(Boolean.FALSE, STCapUtils.getBoolean(c, "noReset"));
		assertEquals(Boolean.FALSE, STCapUtils.getBoolean(c, "fullReset"));
		assertNull(STCapUtils.getBoolean(c, "absent"));
		assertNull(STCapUtils.getBoolean(c, "enableClientLog")); // a single name is exact
		assertEquals(Integer.valueOf(30), STCapUtils.getInt(c, "timeout"));
		assertEquals(Long.valueOf(120000), STCapUtils.getLong(c, "limit"));
		assertEquals(Long.valueOf(5000000000L), STCapUtils.getLong(c, "big"));
		assertNull(STCapUtils.getInt(c, "absent"));
		assertNull(STCapUtils.getLong(c, "absent"));

		Map<Object, Object> defaults = new HashMap<>();
		defaults.put("noReset", true);
		defaults.put("projectName", "");
		defaults.put(Arrays.asList("enableclientlog", "enableclientlogger"), false);
		defaults.put(Arrays.asList("dontGoHomeOnQuit", "dontGoHome"), true);
		STCapUtils.setDefaults(c, defaults);
		assertEquals(false, c.getCapability("noReset"));
		assertEquals("", c.getCapability("projectName"));
		assertEquals("TRUE", c.getCapability("EnableClientLog"));
		assertNull(c.getCapability("enableclientlog"));
		assertEquals(true, c.getCapability("dontGoHomeOnQuit"));
		assertNull(c.getCapability("dontGoHome"));
		assertTrue(STCapUtils.allExist(c, "noReset", STState.ENABLE_CLIENT_LOG, "dontGoHomeOnQuit"));
		assertFalse(STCapUtils.allExist(c, "noReset", "absent"));
	}

	@Test
	public void deviceQueryIsBuiltFromCapabilitiesUnlessGiven() {
		assertEquals("*", STWaitForDeviceQueryBuilder.build(caps()));
		assertEquals("@serialnumber='X'", STWaitForDeviceQueryBuilder.build(
				caps("udid", "X", "platformName", "Android", "stDeviceName", "Pixel")));
		assertEquals("@name='Pixel 7'", STWaitForDeviceQueryBuilder.build(caps("stDeviceName", "ADB: Pixel 7 ")));
		assertEquals("@name='iPhone'", STWaitForDeviceQueryBuilder.build(caps("stDeviceName", "IOS_APP:iPhone")));
		assertEquals("@name='emulator:5554'", STWaitForDeviceQueryBuilder.build(caps("stDeviceName", "adb:emulator:5554")));
		assertEquals("@name='Pixel'", STWaitForDeviceQueryBuilder.build(caps("stDeviceName", "Pixel")));
		assertEquals("@platformVersionNumber=13", STWaitForDeviceQueryBuilder.build(caps("platformVersionNumber", 13)));
		String query = STWaitForDeviceQueryBuilder.build(caps("platformName", "Android", "platformVersion", "13",
				"deviceModel", "Pixel", "deviceName", "ignored"));
		assertEquals(new HashSet<>(Arrays.asList("@os='android'", "@version='13'", "@model='Pixel'")),
				new HashSet<>(Arrays.asList(query.split(" and "))));

		assertEquals("@os='ios'", new STDevice(caps("deviceQuery", "@os='ios'", "platformName", "Android")).getXQuery());
		assertEquals("@os='android'", new STDevice(caps("platformName", "Android")).getXQuery());
	}

	@Test
	public void nativeLocatorsSearchTheAttributesOfEachPlatform() {
		STContext a = STContext.newAndroidNativeNonInstrumentedContext();
		assertEquals("xpath=.//*[@id='login']", loc(a, STAppiumBy.id("com.app:id/login")));
		assertEquals("xpath=.//*[@contentDescription='Log in']", loc(a, STAppiumBy.accessibilityId("Log in")));
		assertEquals("xpath=.//*[@text='OK']", loc(a, STAppiumBy.name("OK")));
		assertEquals("xpath=.//*[@class='android.widget.Button']", loc(a, STAppiumBy.className("android.widget.Button")));
		assertEquals("xpath=//*[@class='android.widget.Button'][@text='OK']",
				loc(a, STAppiumBy.xpath("//android.widget.Button[@text='OK']")));

		STContext xc = STContext.newIOSNativeNonInstrumentedContext(false);
		STContext uia = STContext.newIOSNativeNonInstrumentedContext(true);
		assertEquals("xpath=.//*[@XCElementType='XCUIElementTypeButton']", loc(xc, STAppiumBy.className("XCUIElementTypeButton")));
		assertEquals("xpath=.//*[@class='UIAButton']", loc(uia, STAppiumBy.className("UIAButton")));
		assertEquals("xpath=.//*[@accessibilityIdentifier='login']", loc(xc, STAppiumBy.id("login")));
		assertEquals("xpath=.//*[@accessibilityIdentifier='login']", loc(xc, STAppiumBy.accessibilityId("login")));
		assertEquals("xpath=.//*[@text='OK']", loc(xc, STAppiumBy.name("OK")));
		assertEquals("xpath=//*[@text='x']", loc(xc, STAppiumBy.xpath("//*[@name='x']")));

		for (STContext c : Arrays.asList(a, xc, uia)) {
			expect(UnsupportedCommandException.class, () -> c.translate(STAppiumBy.css("div")));
			expect(UnsupportedCommandException.class, () -> c.translate(STAppiumBy.linkText("Home")));
			expect(UnsupportedCommandException.class, () -> c.translate(STAppiumBy.partialLinkText("Ho")));
		}
	}

	@Test
	public void webLocatorsSearchPageNodesOnBothPlatforms() {
		STContext w = STContext.newAndroidWebContext(); // the iOS web context inherits all but the xpath
		assertEquals("xpath=.//*[@id='q']", loc(w, STAppiumBy.id("q")));
		assertEquals("xpath=.//*[@name='q']", loc(w, STAppiumBy.name("q")));
		assertEquals("xpath=.//*[contains(concat(' ', @class, ' '), ' btn ')]", loc(w, STAppiumBy.className("btn")));
		assertEquals("xpath=.//*[cmd:matches(@nodeName,'(?i)^input$')]", loc(w, STAppiumBy.tagName("input")));
		assertEquals("xpath=.//a[@text='Home']", loc(w, STAppiumBy.linkText("Home")));
		assertEquals("xpath=.//a[contains(@text,'Ho')]", loc(w, STAppiumBy.partialLinkText("Ho")));
		STSeeTestBy css = w.translate(STAppiumBy.css("div > a"));
		assertEquals("css", css.name);
		assertEquals("css=div > a", css.locator());
		expect(UnsupportedCommandException.class, () -> w.translate(STAppiumBy.accessibilityId("x")));
		assertEquals("xpath=" + STXPathTransformers.transformAndroid(true, "//input"),
				loc(STContext.newAndroidWebContext(), STAppiumBy.xpath("//input")));
		assertEquals("xpath=" + STXPathTransformers.transformIOS(true, true, "//input[@visible='true']"),
				loc(STContext.newIOSWebContext(true), STAppiumBy.xpath("//input[@visible='true']")));
	}

	@Test
	public void attributeNamesAndTagNameFollowTheContext() {
		STContext xc = STContext.newIOSNativeNonInstrumentedContext(false);
		STContext uia = STContext.newIOSNativeNonInstrumentedContext(true);
		STContext a = STContext.newAndroidNativeInstrumentedContext();
		STContext w = STContext.newAndroidWebContext();
		String[][] cases = { // appium name, iOS XCUITest, iOS UIAutomation, Android native, web
				{ "name", "text", "text", "name", "name" },
				{ "value", "placeholder", "placeholder", "value", "value" },
				{ "type", "XCElementType", "class", "type", "type" },
				{ "visible", "onScreen", "onScreen", "visible", "visible" },
				{ "className", "className", "className", "class", "className" },
				{ "resourceId", "resourceId", "resourceId", "id", "resourceId" },
				{ "displayed", "displayed", "displayed", "onScreen", "displayed" },
				{ "enabled", "enabled", "enabled", "enabled", "enabled" } };
		for (String[] c : cases) {
			assertEquals(c[1], attr(xc, c[0]));
			assertEquals(c[2], attr(uia, c[0]));
			assertEquals(c[3], attr(a, c[0]));
			assertEquals(c[4], attr(w, c[0]));
		}
		assertEquals("class", a.getTagName().name);
		assertEquals("XCElementType", xc.getTagName().name);
		assertEquals("class", uia.getTagName().name);
		assertEquals("nodeName", w.getTagName().name);
	}

	@Test
	public void xpathTransformersRenameClassesAndAttributes() {
		assertEquals("//*[@class='android.widget.Button'][@text='OK']",
				STXPathTransformers.transformAndroid(false, "//android.widget.Button[@text='OK']"));
		assertEquals("//*[@text='OK']", STXPathTransformers.transformAndroid(false, "//*[@text='OK']"));
		assertEquals("//*[@class='a']/*[@class='b']/*[@class='c']", STXPathTransformers.transformAndroid(false, "//a/b/c"));

		String web = STXPathTransformers.transformAndroid(true, "//input/..");
		Matcher m = Pattern.compile("^//\\*\\[cmd:matches\\(@nodeName,'(.*)'\\)\\]/\\.\\.$").matcher(web);
		assertTrue(web, m.matches()); // the axis step stays literal
		for (String nodeName : Arrays.asList("INPUT", "input"))
			assertTrue(nodeName, Pattern.compile(m.group(1)).matcher(nodeName).find());
		assertFalse(Pattern.compile(m.group(1)).matcher("TEXTINPUT").find());

		assertEquals("//*[@text='x' and @placeholder='y']",
				STXPathTransformers.transformIOS(false, false, "//*[@name='x' and @value='y']"));
		assertEquals("//*[@XCElementType='t' and @onScreen='true']",
				STXPathTransformers.transformIOS(false, false, "//*[@type='t' and @visible='true']"));
		assertEquals("//*[@class='UIAButton'][@class='t']",
				STXPathTransformers.transformIOS(true, false, "//UIAButton[@type='t']"));
		assertEquals("//*[@name='x' and @value='y']", STXPathTransformers.transformIOS(false, true, "//*[@name='x' and @value='y']"));

		String[] union = STXPathTransformers.transformScriptXpath("//*[@nodeName='DIV' and @text='x']").split(" \\| ");
		assertEquals(2, union.length);
		assertEquals("//*[translate(local-name(), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')='DIV' and text()='x']",
				union[0]);
		assertEquals("//*[local-name()='DIV' and text()='x']", union[1]);
	}

	@Test
	public void appiumByMapsSeleniumUsingStrings() {
		String[][] cases = { { "id", "ID" }, { "xpath", "XPATH" }, { "class name", "CLASS_NAME" }, { "name", "NAME" },
				{ "tag name", "TAG_NAME" }, { "css selector", "CSS" }, { "link text", "LINK_TEXT" },
				{ "partial link text", "PARTIAL_LINK_TEXT" }, { "accessibility id", "ACCESSIBILITY_ID" } };
		for (String[] c : cases) {
			STAppiumBy by = STAppiumBy.by(c[0], "v");
			assertEquals(c[0], STAppiumBy.Kind.valueOf(c[1]), by.kind);
			assertEquals("v", by.value);
		}
		assertNull(STAppiumBy.by("-android uiautomator", "v"));
	}

	@Test
	public void startContextFollowsCapabilitiesAndSwitchesOnlyToAvailableTypes() throws Exception {
		assertEquals("WEBVIEW_1", android("autoWebview", true).getAppiumContextName());
		assertEquals("WEBVIEW_1", android("browserName", "Chrome").getAppiumContextName());
		assertEquals("NATIVE_APP_INSTRUMENTED", android("instrumentApp", true).getAppiumContextName());
		assertEquals("NATIVE_APP", android().getAppiumContextName());
		assertEquals("WEBVIEW_1", ios("browserName", "Safari").getAppiumContextName());
		assertEquals("NATIVE_APP", ios().getAppiumContextName());

		STAndroidState s = android("autoWebview", true);
		STContext nativeContext = s.setContext(EnumSet.allOf(STContext.EContextType.class), "NATIVE_APP");
		assertSame(nativeContext, s.getContext());
		assertEquals("NATIVE_APP", s.getAppiumContextName());
		assertTrue(nativeContext.isNative());
		expect(NoSuchContextException.class, () -> s.setContext(EnumSet.allOf(STContext.EContextType.class), "FOO"));
		expect(NoSuchContextException.class,
				() -> s.setContext(EnumSet.of(STContext.EContextType.NATIVE_NON_INSTRUMENTED), "WEBVIEW_1"));
		assertSame(nativeContext, s.getContext());
	}

	@Test
	public void iosAutomationFollowsPlatformVersionAndKeepsContextType() throws Exception {
		STiOSState s = ios("instrumentApp", true);
		s.updateAutomationNameByPlatformVersion(9);
		assertEquals("xpath=.//*[@class='B']", loc(s.getContext(), STAppiumBy.className("B")));
		assertEquals("NATIVE_APP_INSTRUMENTED", s.getAppiumContextName());
		s.updateAutomationNameByPlatformVersion(10);
		assertEquals("xpath=.//*[@XCElementType='B']", loc(s.getContext(), STAppiumBy.className("B")));
		assertEquals("NATIVE_APP_INSTRUMENTED", s.getAppiumContextName());
	}

	@Test
	public void androidFullActivityNameOmitsAMissingActivity() throws Exception {
		assertEquals("com.app/.Main", android("appPackage", "com.app", "appActivity", ".Main").aut.getFullActivityName());
		STAndroidApp app = android("appPackage", "com.app").aut;
		assertEquals("com.app", app.getFullActivityName());
		app.setFullActivityName("com.other", ".Start");
		assertEquals("com.other/.Start", app.getFullActivityName());
		app.setFullActivityName("com.other", null);
		assertEquals("com.other", app.getFullActivityName());
	}
}
