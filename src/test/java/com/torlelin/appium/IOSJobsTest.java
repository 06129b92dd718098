/*
 * Drives SeeTestIOSDriver sessions against one DeviceServerStub, which is started on a free port
 * before all tests and stopped after them, so every test shares its devices. Each test builds
 * capabilities with caps and opens a session with ios. It then checks results in one of three
 * ways: through the driver, through the event log the server keeps (events), or through the steps
 * parsed from report.xml in the session's report folder (steps). Each session is quit in a finally
 * block, and tests that need another device setup start their own server on a copied devices file
 * and stop it the same way.
 */
package com.torlelin.appium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelin.stub.DeviceServerStub;

import io.appium.java_client.NoSuchContextException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Every iOS job through the stand-in device server, along the paths where the iOS driver differs
 * from the Android one (AndroidJobsTest takes the shared paths).
 */
public class IOSJobsTest {

	/**
	 * The devices file the shared server loads; versionBelowTenIsDrivenByUIAutomationNames copies
	 * the whole folder of this file, not just the file.
	 */
	private static final File DEVICES = new File("stubs/devices/devices.json");
	/**
	 * Udids the tests lock; PIXEL is only used to show that the iOS driver refuses a device of the
	 * other platform and then frees it.
	 */
	private static final String IPHONE = "00008110-0001A2B3C4D5E6F7", PIXEL = "PX6A-13-0001";
	/**
	 * NOTES is also the base name of the .ipa created in the install test, because Device.install
	 * takes the app id from the file name less its extension.
	 */
	private static final String LOGIN = "com.example.login", NOTES = "com.example.notes";
	private static DeviceServerStub stub;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 asks for any free port; url reads the chosen one back through getPort.
		stub = DeviceServerStub.start(0, DEVICES);
	}

	@AfterClass
	public static void stopStandIn() {
		stub.stop();
	}

	/**
	 * Sets the udid and a 3000 ms waitForDeviceTimeout first, then applies pairs as alternating
	 * key and value, so a pair can override either (ios(stub, "udid", PIXEL) replaces the udid).
	 * The loop runs while i + 1 < length, so with ("app", f, "fullReset") the dangling third key
	 * is dropped.
	 */
	private static DesiredCapabilities caps(String udid, Object... pairs) {
		DesiredCapabilities c = new DesiredCapabilities();
		c.setCapability("udid", udid);
		c.setCapability("waitForDeviceTimeout", 3000);
		for (int i = 0; i + 1 < pairs.length; i += 2)
			c.setCapability(pairs[i].toString(), pairs[i + 1]);
		return c;
	}

	/**
	 * A fixed http form with a numeric port cannot be malformed, so the checked exception is
	 * rethrown unchecked and callers need not declare it.
	 */
	private static URL url(DeviceServerStub server) {
		try {
			return new URL("http://127.0.0.1:" + server.getPort());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An iOS session on the iphone of the given stand-in (udid overridable in pairs). */
	private static SeeTestIOSDriver<WebElement> ios(DeviceServerStub server, Object... pairs) {
		return new SeeTestIOSDriver<>(url(server), caps(IPHONE, pairs));
	}

	private static String events(SeeTestIOSDriver<?> d) {
		// The server answers the property stub.events with its event log joined by newlines
		// (Device.exec, getProperty), which tests match with endsWith.
		return d.getClient().getProperty("stub.events");
	}

	/** The generic screen of an app carries its id as app_title; none = launcher or an app with its own dump. */
	private static String frontTitle(SeeTestIOSDriver<WebElement> d) {
		// findElements, not findElement, so a screen without app_title gives an empty list and
		// thus null instead of an exception.
		List<WebElement> l = d.findElements(By.id("app_title"));
		return l.isEmpty() ? null : l.get(0).getText();
	}

	/** The steps of the session's report, one "name(args)" a line. */
	private static String steps(SeeTestIOSDriver<?> d) throws Exception {
		// Tests call this only after quit; the report is read as UTF-8.
		String xml = new String(Files.readAllBytes(new File(d.getReportFolder(), "report.xml").toPath()), StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		// Each name and args attribute pair becomes one line, e.g. name="launch"
		// args="com.example.notes, false, true" gives launch(com.example.notes, false, true). The
		// pattern needs name, one space, then args, so other orders are not matched.
		for (Matcher m = Pattern.compile("name=\"([^\"]*)\" args=\"([^\"]*)\"").matcher(xml); m.find();)
			sb.append(m.group(1)).append('(').append(m.group(2)).append(")\n");
		return sb.toString();
	}

	/**
	 * Requires r to throw an instance of type whose message contains part; a null message is
	 * checked as the text "null". fail sits after the try, so its AssertionError is not caught by
	 * the catch.
	 */
	private static void expect(Class<? extends Throwable> type, String part, Runnable r) {
		try {
			r.run();
		} catch (Throwable t) {
			assertTrue("expected " + type.getSimpleName() + " but got " + t, type.isInstance(t));
			assertTrue(t.getMessage(), String.valueOf(t.getMessage()).contains(part));
			return;
		}
		fail("expected " + type.getSimpleName());
	}

	@Test
	public void deviceOfAnotherOsIsRefusedAndReleased() throws Exception {
		// The udid override points the iOS driver at the Android device; the expected message
		// names the platform found there.
		expect(RuntimeException.class, "not ios device it is: android", () -> ios(stub, "udid", PIXEL).quit());
		// the pixel was released: an Android session locks it at once
		new SeeTestAndroidDriver<WebElement>(url(stub), caps(PIXEL)).quit();
	}

	@Test
	public void appFileIsInstalledWithFullResetAndItsBundleIdDrivesTheApp() throws Exception {
		// An empty file is enough: the server only checks that the path is a file ending in .ipa
		// and takes the app id from its name.
		File ipa = tmp.newFile(NOTES + ".ipa");
		// With fullReset and an app file, the steps assertion below expects the start to install,
		// uninstall and reinstall the file, then launch the bundle id taken from it.
		SeeTestIOSDriver<WebElement> d = ios(stub, "app", ipa.getAbsolutePath(), "fullReset", true, "reportDirectory",
				tmp.newFolder().getAbsolutePath());
		try {
			assertTrue(d.isAppInstalled(NOTES));
			assertEquals(NOTES, frontTitle(d));
			d.closeApp();
			assertNull(frontTitle(d));
			d.launchApp();
			assertEquals(NOTES, frontTitle(d));
			// runAppInBackground(0) is expected to bring the app back to front at once.
			d.runAppInBackground(0);
			assertEquals(NOTES, frontTitle(d));
		} finally {
			// Removed in finally so the notes app does not stay installed on the shared iPhone for
			// later tests.
			d.removeApp(NOTES);
			d.quit();
		}
		// The install line must appear twice, around the uninstall, right after a step ending in
		// nonInstrumented, true).
		String install = "install(" + ipa.getAbsolutePath() + ", false, false)\n", steps = steps(d);
		assertTrue(steps, steps.contains("nonInstrumented, true)\n" + install + "uninstall(com.example.notes)\n" + install
				+ "launch(com.example.notes, false, true)\n"));
	}

	@Test
	public void locatorsSearchTheXCUITestAttributesOnVersion15() throws Exception {
		SeeTestIOSDriver<WebElement> d = ios(stub, "bundleId", LOGIN);
		try {
			assertEquals("NATIVE_APP", d.getContext());
			assertEquals("XCUIElementTypeTextField", d.findElement(By.id("username")).getTagName());
			assertEquals("Sign in", d.findElementByAccessibilityId("title").getText());
			assertEquals("register", d.findElement(By.name("Register")).getAttribute("accessibilityIdentifier"));
			assertEquals("item2", d.findElement("name", "Bananas").getAttribute("accessibilityIdentifier"));
			// UIAutomation class names find nothing on version 15 while the XCUITest ones do;
			// versionBelowTenIsDrivenByUIAutomationNames checks the reverse.
			assertEquals(2, d.findElements(By.className("XCUIElementTypeButton")).size());
			assertEquals(0, d.findElements(By.className("UIAButton")).size());
			assertEquals(6, d.findElement(By.id("items")).findElements(By.tagName("XCUIElementTypeCell")).size());
			// In the XCUITest context @value is searched as the placeholder attribute, as
			// STRulesTest's transformIOS case shows.
			assertEquals("username", d.findElement(By.xpath("//*[@value='User name']")).getAttribute("accessibilityIdentifier"));
			assertEquals("remember", d.findElement(By.xpath("//*[@type='XCUIElementTypeSwitch' and @visible='true']"))
					.getAttribute("accessibilityIdentifier"));
			assertEquals(2, d.findElements(By.xpath("//XCUIElementTypeCell[@name='Apples' or @name='Figs']")).size());
		} finally {
			d.quit();
		}
	}

	@Test
	public void versionBelowTenIsDrivenByUIAutomationNames() throws Exception {
		File dir = tmp.newFolder("ios9");
		// Copies every file beside devices.json, since the devices file names its dumps relative
		// to its own folder.
		for (File f : DEVICES.getAbsoluteFile().getParentFile().listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		File json = new File(dir, DEVICES.getName());
		String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
		// A literal text replace: only entries written exactly as "version": "15", with this
		// spacing, become version 9.
		Files.write(json.toPath(), text.replace("\"version\": \"15\"", "\"version\": \"9\"").getBytes(StandardCharsets.UTF_8));
		// A second server on its own free port, so the shared one keeps version 15.
		DeviceServerStub old = DeviceServerStub.start(0, json);
		try {
			SeeTestIOSDriver<WebElement> d = ios(old, "bundleId", LOGIN);
			try {
				assertEquals(2, d.findElements(By.className("UIAButton")).size());
				WebElement login = d.findElement(By.xpath("//UIAWindow/UIAButton[@name='Login']"));
				assertEquals("UIAButton", login.getTagName());
				assertEquals("UIAButton", login.getAttribute("type"));
			} finally {
				d.quit();
			}
		} finally {
			old.stop();
		}
	}

	@Test
	public void elementsAnswerInIOSAttributeNames() throws Exception {
		SeeTestIOSDriver<WebElement> d = ios(stub, "bundleId", LOGIN);
		try {
			WebElement login = d.findElement(By.id("login"));
			assertEquals("Login", login.getAttribute("name"));
			assertEquals("XCUIElementTypeButton", login.getAttribute("type"));
			assertEquals("User name", d.findElement(By.id("username")).getAttribute("value"));
			assertEquals("true", d.findElement(By.id("item1")).getAttribute("visible"));
			assertTrue(login.isEnabled());
			WebElement remember = d.findElement(By.id("remember"));
			// The state is read first, so the test holds whichever way the dump starts; the server
			// flips selected only on elements marked checkable.
			boolean before = remember.isSelected();
			remember.click(); // a switch toggles
			assertEquals(!before, remember.isSelected());
		} finally {
			d.quit();
		}
	}

	@Test
	public void deviceLocksShakesTapsTellsTimeAndHidesTheKeyboard() throws Exception {
		SeeTestIOSDriver<WebElement> d = ios(stub, "bundleId", LOGIN, "reportDirectory", tmp.newFolder().getAbsolutePath());
		try {
			// lockDevice(1) must block for at least the second asked; the steps check later
			// expects it as a Power then an Unlock device action.
			long start = System.currentTimeMillis();
			d.lockDevice(1);
			assertTrue(System.currentTimeMillis() - start >= 1000);
			d.shake();
			// Each tap must reach the event log as one gesture of down, wait and up for its
			// finger; the tap on login lands at 585,895 in this dump.
			d.tap(2, 300, 400, 100);
			d.tap(1, d.findElement(By.id("login")), 50);
			String events = events(d);
			assertTrue(events, events.endsWith("shake\ngesture [tap, down 2@300,400, wait 2 100ms, up 2]\n"
					+ "gesture [tap, down 1@585,895, wait 1 50ms, up 1]"));
			String time = d.getDeviceTime();
			// The time must parse as Date.toString text in US English, or ParseException ends the
			// test, and it must lie within a minute of the host clock.
			long ms = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(time).getTime();
			assertTrue(time, Math.abs(ms - System.currentTimeMillis()) < 60000);
			// hideKeyboard("Done") must leave closeKeyboard as the last step of the report.
			d.hideKeyboard("Done");
		} finally {
			d.quit();
		}
		String steps = steps(d);
		assertTrue(steps, steps.contains("deviceAction(Power)\ndeviceAction(Unlock)\n"));
		assertTrue(steps, steps.endsWith("closeKeyboard()\n"));
	}

	@Test
	public void safariSessionOpensPagesInTheWebContext() throws Exception {
		SeeTestIOSDriver<WebElement> d = ios(stub, "browserName", "Safari");
		try {
			assertEquals("WEBVIEW_1", d.getContext());
			// Each get of a page the devices file knows adds it to the tab's history, so home.html
			// becomes the current url.
			d.get("http://example.test/form.html");
			assertEquals("Form Page", d.getTitle());
			d.get("http://example.test/home.html");
			assertEquals("http://example.test/home.html", d.getCurrentUrl());
			assertEquals("Home Page", d.getTitle());
			// in the web context @name stays and @visible becomes onScreen
			assertEquals("search", d.findElement(By.xpath("//input[@name='q' and @visible='true']")).getAttribute("id"));
		} finally {
			d.quit();
		}
	}

	@Test
	public void contextsSwitchBetweenTheAppAndTheWebview() throws Exception {
		SeeTestIOSDriver<WebElement> d = ios(stub, "bundleId", LOGIN);
		try {
			// A native app without a web view offers only NATIVE_APP; after get opens a page,
			// WEBVIEW_1 joins the set and becomes current.
			assertEquals(Collections.singleton("NATIVE_APP"), d.getContextHandles());
			d.get("http://example.test/home.html");
			assertEquals("WEBVIEW_1", d.getContext());
			assertEquals(new HashSet<>(Arrays.asList("NATIVE_APP", "WEBVIEW_1")), d.getContextHandles());
			d.context("NATIVE_APP");
			assertEquals("com.apple.mobilesafari", frontTitle(d)); // Safari's native screen
			d.context("WEBVIEW_1");
			assertEquals("Welcome home", d.findElement(By.id("heading")).getText());
			// A failed switch names the context in its message and leaves WEBVIEW_1 current.
			expect(NoSuchContextException.class, "NOPE", () -> d.context("NOPE"));
			assertEquals("WEBVIEW_1", d.getContext());
		} finally {
			d.quit();
		}
	}

	@Test
	public void badNetworkProfileAtStartIsRefusedAndReleasesTheIphone() {
		expect(RuntimeException.class, "Profile does not exist", () -> ios(stub, "nvProfile", "5G-dream").quit());
		// waitForDeviceTimeout 200 replaces the 3000 ms default because pairs are applied after
		// it, so this session locks the iPhone in time only if the failed start freed it.
		ios(stub, "waitForDeviceTimeout", 200).quit(); // released: locked at once
	}
}
