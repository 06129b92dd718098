/*
 * Output to System.out is copied into a shared buffer for the whole class, so a test notes the
 * buffer length as a mark and checks only the command lines printed after it. The stub's
 * stub.events property is read the same way, comparing the text after an earlier snapshot, for
 * gestures, taps and submits. Sessions are quit in finally blocks because the stub's devices are
 * shared by every test, and a device left locked would make the next session wait out
 * waitForDeviceTimeout and fail. The last tests build STAndroidState directly to check how
 * capabilities are read without opening any session.
 */
package com.torlelin.appium;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelin.client.InternalException;
import com.torlelin.stub.DeviceServerStub;

import io.appium.java_client.IllegalCoordinatesException;
import io.appium.java_client.MobileBy;
import io.appium.java_client.MobileElement;
import io.appium.java_client.NoSuchContextException;
import io.appium.java_client.SwipeElementDirection;
import io.appium.java_client.android.AndroidKeyCode;
import io.appium.java_client.android.Connection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.html5.Location;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Sessions, grid, locators, elements, gestures, apps, device, contexts, web, screenshots, network
 * conditions, quit and manage() through SeeTestAndroidDriver, against the stand-in device server run
 * in-process; the stand-in's printed lines are captured to check the commands the library sent.
 */
public class AndroidJobsTest {

	/**
	 * Serials the stub reports through device.serialnumber; the iPhone serial is used only to show
	 * an Android session refuses it.
	 */
	private static final String PIXEL = "PX6A-13-0001", GALAXY = "SM-G973-11-0002",
			IPHONE = "00008110-0001A2B3C4D5E6F7";
	private static final String HOME = "http://example.test/home.html", FORM = "http://example.test/form.html";
	private static final String LOGIN = "com.example.login", NOTES = "com.example.notes";
	/**
	 * Collects all text written to System.out since startServer; it is shared by every test, so a
	 * mark must be taken right before the steps whose lines are checked.
	 */
	private static final StringBuffer printed = new StringBuffer();
	/**
	 * The real System.out, still written to and restored when the class ends.
	 */
	private static PrintStream stdout;
	private static DeviceServerStub server;
	private static URL url;

	/**
	 * A fresh folder per test, removed after it, for report folders, apk files and a fake user
	 * home.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Like Runnable but allowed to throw checked exceptions, so expect can wrap driver calls
	 * declared to throw Exception.
	 */
	private interface Job {
		void run() throws Exception;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// The original stream is saved first, because the tee below writes every byte to it.
		stdout = System.out;
		// The one-byte write is routed through the array write, so both paths reach the real
		// output and the buffer alike.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				stdout.write(b, off, len);
				printed.append(new String(b, off, len, UTF_8));
			}
		}, true));
		// Port 0 lets the stub take a free port, read back below to build the driver URL; the
		// device list path is relative to the working directory.
		server = DeviceServerStub.start(0, new File("stubs/devices/devices.json"));
		url = new URL("http://localhost:" + server.getPort());
	}

	@AfterClass
	public static void stopServer() {
		// The null check covers a startServer that failed before the stub was assigned, so stdout
		// is still restored.
		if (server != null)
			server.stop();
		System.setOut(stdout);
	}

	/** Capabilities from key/value pairs; a short device wait unless given, so a kept device fails fast. */
	private static DesiredCapabilities caps(Object... pairs) {
		DesiredCapabilities c = new DesiredCapabilities();
		// Set before the given pairs so a pair can override it, since a later setCapability on the
		// same key replaces the value.
		c.setCapability("waitForDeviceTimeout", 3000);
		// Reads keys and values in turns; an odd trailing key has no value and is skipped, so
		// ("udid", PIXEL, "x") sets only udid.
		for (int i = 0; i + 1 < pairs.length; i += 2)
			c.setCapability(pairs[i].toString(), pairs[i + 1]);
		return c;
	}

	private static <T extends WebElement> SeeTestAndroidDriver<T> open(Object... pairs) {
		return new SeeTestAndroidDriver<>(url, caps(pairs));
	}

	/** The login app on the pixel. */
	private static <T extends WebElement> SeeTestAndroidDriver<T> login(Object... more) {
		// The login pairs come first and the extras after them, so an extra with the same key
		// overrides, as in login("instrumentApp", true).
		List<Object> pairs = new ArrayList<>(Arrays.asList("udid", PIXEL, "appPackage", LOGIN, "appActivity", ".LoginActivity"));
		pairs.addAll(Arrays.asList(more));
		return open(pairs.toArray());
	}

	private static String serial(SeeTestAndroidDriver<?> d) {
		// Tells which device the session actually locked, whatever the capabilities asked for.
		return d.getClient().getDeviceProperty("device.serialnumber");
	}

	private static String events(SeeTestAndroidDriver<?> d) {
		// Returns the stub's whole event text; callers keep an earlier copy and check only the
		// suffix after its length.
		return d.getClient().getProperty("stub.events");
	}

	private static String printedSince(int mark) {
		return printed.substring(mark);
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts)
			assertTrue("'" + part + "' not in:\n" + text, text.contains(part));
	}

	/**
	 * The fail call sits after the try, so its AssertionError is not caught and judged as the
	 * expected type; a wrong type fails with the actual throwable in the message.
	 */
	private static <X extends Throwable> X expect(Class<X> type, Job job) {
		try {
			job.run();
		} catch (Throwable t) {
			assertTrue("expected " + type.getSimpleName() + " but got " + t, type.isInstance(t));
			// The cast throwable is returned so callers can check its message.
			return type.cast(t);
		}
		fail("expected " + type.getSimpleName());
		// Never reached because fail throws; the return only satisfies the compiler.
		return null;
	}

	private static List<String> texts(List<? extends WebElement> elements) {
		return elements.stream().map(WebElement::getText).collect(Collectors.toList());
	}

	@Test
	public void sessionLocksTheDeviceTheCapabilitiesChoose() {
		// Each row is the key/value pairs for one session, matched by position with the expected
		// serial below.
		Object[][] choices = { { "udid", GALAXY }, { "deviceQuery", "@serialnumber='" + GALAXY + "'" },
				{ "stDeviceName", "ADB: galaxy " }, { "platformVersionNumber", 13 },
				{ "platformName", "Android", "deviceModel", "Galaxy S10", "deviceLocation", "Lab-2" } };
		// Only the version row picks the pixel, so platformVersionNumber 13 is expected to match
		// it while every other row ends on the galaxy.
		String[] expected = { GALAXY, GALAXY, GALAXY, PIXEL, GALAXY };
		for (int i = 0; i < choices.length; i++) {
			SeeTestAndroidDriver<WebElement> d = open(choices[i]);
			try {
				assertEquals(Arrays.toString(choices[i]), expected[i], serial(d));
			} finally {
				// Quitting before the next row frees the galaxy; otherwise the next row would wait
				// 3000 ms and fail.
				d.quit();
			}
		}
		// the iPhone is refused and released: a second try is refused the same way, not left waiting
		for (int i = 0; i < 2; i++) {
			// The 500 ms wait keeps each refusal quick; a device left locked by the first try
			// would make the second one time out rather than fail with "not android".
			RuntimeException e = expect(RuntimeException.class, () -> open("udid", IPHONE, "waitForDeviceTimeout", 500));
			assertContains(e.getMessage(), "not android");
		}
	}

	@Test
	public void sessionSetsTimeoutReportsOrientationAndNetworkProfile() throws Exception {
		File reports = tmp.newFolder("reports");
		// Marked before the session opens, because the timeout and network profile commands are
		// sent while it starts.
		int mark = printed.length();
		SeeTestAndroidDriver<WebElement> d = open("udid", PIXEL, "newCommandTimeout", 30, "reportDirectory",
				reports.getPath(), "testName", "settings", "orientation", "landscape", "nvProfile", "3G-average");
		try {
			assertEquals(ScreenOrientation.LANDSCAPE, d.getOrientation());
			// Leaves the pixel in portrait for the sessions that follow.
			d.rotate(ScreenOrientation.PORTRAIT);
			// newCommandTimeout is given in seconds and sent in milliseconds, so 30 becomes 30000;
			// a profile from the capabilities is sent with 0 as the second argument.
			assertContains(printedSince(mark), "setDefaultTimeout(30000) -> OK", "setNetworkConditions(3G-average, 0) -> OK");
		} finally {
			d.quit();
		}
		// Read after quit, because the report folder is only known once the session ends; it sits
		// inside reportDirectory and holds report.xml.
		File folder = new File(d.getReportFolder());
		assertEquals(reports.getAbsoluteFile(), folder.getParentFile());
		assertTrue(new File(folder, "report.xml").isFile());

		// a bad profile at start is refused and the device released: the next session on it starts at once
		expect(RuntimeException.class, () -> open("udid", PIXEL, "nvProfile", "5G-dream"));
		// A 200 ms wait only succeeds if the failed start released the pixel.
		open("udid", PIXEL, "waitForDeviceTimeout", 200).quit();
	}

	@Test
	public void sessionInstallsAndLaunchesTheAppOrOpensTheBrowser() throws Exception {
		// An empty file named after the notes package; the session below is expected to install it
		// as NOTES.
		File apk = tmp.newFile(NOTES + ".apk");
		int mark = printed.length();
		SeeTestAndroidDriver<WebElement> d = open("udid", PIXEL, "app", apk.getPath(), "fullReset", true);
		try {
			// With fullReset and an app file, the package is uninstalled first.
			assertContains(printedSince(mark), "uninstall(" + NOTES + ") -> OK");
			assertTrue(d.isAppInstalled(NOTES));
			assertEquals(".NotesActivity", d.currentActivity());
		} finally {
			// The app is removed even when an assertion fails, and quit still runs if the removal
			// throws, so the pixel is neither left with the app nor kept locked.
			try {
				d.removeApp(NOTES);
			} finally {
				d.quit();
			}
		}
		d = open("udid", PIXEL, "appPackage", LOGIN); // no appActivity: the package alone is launched
		try {
			assertEquals(".LoginActivity", d.currentActivity());
			assertEquals("NATIVE_APP", d.getContext());
		} finally {
			d.quit();
		}
		d = login("instrumentApp", true);
		try {
			// instrumentApp puts the session in the instrumented context, where the version
			// element is readable.
			assertEquals("NATIVE_APP_INSTRUMENTED", d.getContext());
			assertEquals("v1.0 (instrumented)", d.findElement(By.id("version")).getText());
		} finally {
			d.quit();
		}
		d = open("udid", PIXEL, "browserName", "chrome");
		try {
			// A browser session starts in the web context, so get loads the page directly.
			assertEquals("WEBVIEW_1", d.getContext());
			d.get(FORM);
			assertEquals("Form Page", d.getTitle());
		} finally {
			d.quit();
		}
	}

	@Test
	public void adhocPropertiesPinTheDeviceBySerialAndKeepIt() throws Exception {
		String userHome = System.getProperty("user.home");
		File home = tmp.newFolder("home");
		// Mirrors where adhoc.properties is expected under user.home; mkdirs returns true here
		// only because the temp folder is new.
		File data = new File(home, "Library/Application Support/.mobiledata");
		assertTrue(data.mkdirs());
		// serial overrides the udid asked for, and keep=true stops the quit from going home.
		Files.write(new File(data, "adhoc.properties").toPath(), ("serial=" + GALAXY + "\nkeep=true\n").getBytes(UTF_8));
		// Only sessions opened while the property points here read the file; it is restored in the
		// finally block so later tests see the real home.
		System.setProperty("user.home", home.getPath());
		try {
			SeeTestAndroidDriver<WebElement> d = open("udid", PIXEL, "appPackage", LOGIN);
			try {
				assertEquals(GALAXY, serial(d));
				// Leaves the galaxy on the login activity, which the next session checks to prove
				// it was kept.
				d.startActivity(LOGIN, ".LoginActivity");
			} finally {
				d.quit();
			}
		} finally {
			System.setProperty("user.home", userHome);
		}
		SeeTestAndroidDriver<WebElement> d = open("udid", GALAXY);
		try {
			assertEquals(".LoginActivity", d.currentActivity()); // kept: the quit did not go home
		} finally {
			d.quit();
		}
	}

	@Test
	public void gridLocksADeviceForTheUserAndRefusesMissingCredentials() {
		int mark = printed.length();
		// The device name and waitForDeviceTimeout go into the lock request as the query and
		// timeoutMs, as the printed line below shows.
		SeeTestAndroidDriver<WebElement> d = open("useRemoteGrid", true, "username", "tester", "password", "secret",
				"projectName", "Default", "reservationDuration", 30, "waitForDeviceTimeout", 2000, "stDeviceName", "galaxy");
		try {
			assertEquals(GALAXY, serial(d));
			assertContains(printedSince(mark), "[lock] user=tester project=Default query=@os='android' and @name='galaxy'"
					+ " timeoutMs=2000 -> OK");
		} finally {
			d.quit();
		}
		// A blank password or a missing username is refused before any lock is sent.
		expect(SessionNotCreatedException.class, () -> open("useRemoteGrid", true, "username", "tester", "password", " "));
		expect(SessionNotCreatedException.class, () -> open("useRemoteGrid", true, "password", "secret"));
		// A wrong password does reach the stub's lock and comes back as an InternalException
		// carrying its message.
		assertTrue(expect(InternalException.class, () -> open("useRemoteGrid", true, "username", "tester",
				"password", "wrong")).getMessage().contains("bad credentials"));
	}

	@Test
	public void findElementsByEveryLocatorFromTheDriverAndFromAnElement() throws Exception {
		SeeTestAndroidDriver<WebElement> d = login();
		try {
			// A full resource id including the package prefix resolves to the same username field.
			assertEquals("username", d.findElement(By.id(LOGIN + ":id/username")).getAttribute("resourceId"));
			assertEquals("login", d.findElement(By.xpath("//android.widget.Button[@text='Login']")).getAttribute("id"));
			assertEquals(2, d.findElements(By.className("android.widget.EditText")).size());
			assertEquals(Arrays.asList("Login", "Register"), texts(d.findElements(By.tagName("android.widget.Button"))));
			assertEquals("remember", d.findElement(By.name("Remember me")).getAttribute("id"));
			assertEquals("Sign in", d.findElement("accessibility id", "Sign in title").getText());
			WebElement items = d.findElement(MobileBy.AccessibilityId("Fruit list"));
			assertEquals(Arrays.asList("Apples", "Bananas", "Cherries", "Dates", "Elderberries", "Figs"),
					texts(items.findElements(By.className("android.widget.TextView"))));
			assertEquals("Cherries", items.findElement(By.xpath(".//*[@text='Cherries']")).getText());
			assertEquals("items", d.findElement(By.xpath("//*[@text='Cherries']/..")).getAttribute("id"));
			// The By-less form takes the locator kind and value as plain strings.
			assertEquals("Bananas", ((MobileElement) items).findElement("id", "item2").getText());
			// Searching from an element looks only in its subtree, so the form's username field is
			// not found.
			assertTrue(items.findElements(By.id("username")).isEmpty()); // only under the element
			expect(NoSuchElementException.class, () -> d.findElement(By.id("nothing")));
			expect(NoSuchElementException.class, () -> items.findElement(By.name("Grapes")));
			// findElements returns an empty list where findElement would throw.
			assertTrue(d.findElements(By.xpath("//*[@text='Grapes']")).isEmpty());

			// After loading a page the same locator kinds match HTML, including CSS selectors and
			// link texts.
			d.get(HOME);
			assertEquals("A note", d.findElement(By.cssSelector("div.box > span")).getText());
			assertEquals(2, d.findElements(By.cssSelector("input, button")).size());
			assertEquals("more", d.findElement(By.linkText("More info")).getAttribute("id"));
			assertEquals(1, d.findElements(By.partialLinkText("More")).size());
			assertEquals("search", d.findElement(By.name("q")).getAttribute("id"));
			// The upper-case tag name still matches the page's h1 heading.
			assertEquals("Welcome home", d.findElement(By.tagName("H1")).getText());
			assertEquals("box", d.findElement(By.className("box")).getAttribute("id"));
			assertEquals("Go", d.findElement(By.id("go")).getText());
		} finally {
			d.quit();
		}
	}

	@Test
	public void workAnElement() throws Exception {
		SeeTestAndroidDriver<WebElement> d = login();
		try {
			WebElement user = d.findElement(By.id("username"));
			user.sendKeys("alice");
			assertEquals("alice", user.getText());
			user.clear();
			assertEquals("", user.getText());
			String before = events(d);
			user.submit();
			// The submit event names the username node by its index path in the tree.
			assertContains(events(d).substring(before.length()), "submit /*[1]/*[1]/*[2]");

			WebElement remember = d.findElement(By.id("remember"));
			boolean selected = remember.isSelected();
			remember.click();
			assertEquals(!selected, remember.isSelected());
			// The second click puts the checkbox back as it started.
			remember.click();

			SeeTestAndroidElement register = (SeeTestAndroidElement) d.findElement(By.id("register"));
			assertFalse(register.isEnabled());
			assertTrue(register.isDisplayed());
			assertEquals("Register", register.getAttribute("text"));
			assertEquals("android.widget.Button", register.getAttribute("className"));
			assertEquals("android.widget.Button", register.getTagName());
			assertEquals(new Point(90, 1000), register.getLocation());
			assertEquals(new Dimension(900, 150), register.getSize());
			Rectangle r = register.getRect();
			assertEquals(Arrays.asList(90, 1000, 900, 150), Arrays.asList(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
			// The centre is the top-left corner plus half the size: (90 + 900 / 2, 1000 + 150 / 2)
			// = (540, 1075).
			assertEquals(new Point(540, 1075), register.getCenter());
			assertEquals(LOGIN + ":id/register", register.getId());
			BufferedImage shot = ImageIO.read(new ByteArrayInputStream(register.getScreenshotAs(OutputType.BYTES)));
			// An element screenshot is cropped to the element's own 900 by 150 bounds.
			assertEquals(Arrays.asList(900, 150), Arrays.asList(shot.getWidth(), shot.getHeight()));
			WebElement again = d.findElement(By.name("Register"));
			// Finding the same node by another locator gives an equal element with the same hash
			// code.
			assertEquals(register, again);
			assertEquals(register.hashCode(), again.hashCode());
			assertNotEquals(register, remember);
			assertEquals("id:register", register.toString());

			d.get(HOME);
			WebElement heading = d.findElement(By.id("heading"));
			assertEquals("h1", heading.getTagName());
			assertEquals("red", heading.getCssValue("color"));
			assertEquals("yellow", d.findElement(By.id("box")).getCssValue("background-color"));
			// The note has no colour of its own and shows the one it inherits.
			assertEquals("green", d.findElement(By.id("note")).getCssValue("color")); // inherited
			WebElement search = d.findElement(By.name("q"));
			search.sendKeys("phones");
			assertEquals("phones", search.getText());
			// Clicking the link navigates, so the title changes to the form page.
			d.findElement(By.linkText("More info")).click();
			assertEquals("Form Page", d.getTitle());
		} finally {
			d.quit();
		}
	}

	@Test
	public void gesturesSwipeTapPinchZoomAndDrag() throws Exception {
		SeeTestAndroidDriver<MobileElement> d = login();
		try {
			String before = events(d);
			int mark = printed.length();
			// A coordinate swipe is sent as dragCoordinates with the same five numbers.
			d.swipe(540, 1800, 540, 600, 300);
			d.swipe(SwipeElementDirection.UP, 200, 300);
			MobileElement user = d.findElement(By.id("username"));
			// The offsets are measured in from the element's edges: the username field spans x 90
			// to 990, so the drag runs from 90 + 10 = 100 to 990 - 10 = 980 along its centre line
			// y = 400.
			user.swipe(SwipeElementDirection.RIGHT, 10, 10, 300);
			user.swipe(SwipeElementDirection.UP, 200);
			// An offset of 1000 does not fit inside the 900 pixel wide field, so the swipe is
			// refused before anything is sent.
			expect(IllegalCoordinatesException.class, () -> user.swipe(SwipeElementDirection.RIGHT, 1000, 0, 300));
			assertContains(printedSince(mark), "dragCoordinates(540, 1800, 540, 600, 300) -> OK", "swipe(Up, 200, 300) -> OK",
					"dragCoordinates(100, 400, 980, 400, 300) -> OK", "dragCoordinates(540, 470, 540, 330, 200) -> OK");
			// Two fingers down at one point, held 100 ms, then lifted.
			d.tap(2, 540, 1200, 100);
			// An element tap lands on its centre, (540, 400) for the username field.
			user.tap(1, 50);
			d.pinch(540, 1200);
			// The event shows a radius of 40 for a point 40 pixels below the top of the screen.
			d.zoom(540, 40);
			d.findElement(By.id("items")).zoom();
			// The id locator is sent as a relative xpath on the native side, with zero x offset
			// and the given y offset.
			d.drag(By.id("remember"), 0, 100);
			// Swipes up until item6 appears and then clicks it once, which shows as the click on
			// the list's sixth row.
			d.swipeWhileNotFound(By.id("item6"), 200, SwipeElementDirection.UP, 300, 100, 3, true);
			assertContains(events(d).substring(before.length()), "gesture [tap, down 2@540,1200, wait 2 100ms, up 2]",
					"gesture [tap, down 1@540,400, wait 1 50ms, up 1]", "pinch 540,1200 r=100", "zoom 540,40 r=40 horizontal",
					"zoom 540,1575 r=100 horizontal", "click /*[1]/*[1]/*[7]/*[6] x1");
			assertContains(printedSince(mark), "drag(NATIVE, xpath=.//*[@id='remember'], 0, 0, 100) -> OK");
		} finally {
			d.quit();
		}
	}

	@Test
	public void appsInstallRemoveLaunchAndClose() throws Exception {
		File apk = tmp.newFile(NOTES + ".apk");
		SeeTestAndroidDriver<WebElement> d = login();
		try {
			d.installApp(apk.getPath());
			assertTrue(d.isAppInstalled(NOTES));
			d.removeApp(NOTES);
			assertFalse(d.isAppInstalled(NOTES));
			d.closeApp();
			assertEquals(".Launcher", d.currentActivity());
			d.launchApp();
			assertEquals(".LoginActivity", d.currentActivity());
			WebElement remember = d.findElement(By.id("remember"));
			// The checkbox is made selected first so that resetApp has data to clear.
			if (!remember.isSelected())
				remember.click();
			d.resetApp();
			assertFalse(d.findElement(By.id("remember")).isSelected()); // its data cleared
			int mark = printed.length();
			d.runAppInBackground(1);
			// Backgrounding goes home and then relaunches the login activity.
			assertContains(printedSince(mark), "deviceAction(Home) -> OK", "launch(" + LOGIN + "/.LoginActivity, false, false) -> OK");
			assertEquals(".LoginActivity", d.currentActivity());
			d.startActivity("com.android.chrome", "com.google.android.apps.chrome.Main");
			assertEquals("com.google.android.apps.chrome.Main", d.currentActivity());
			d.startActivity(LOGIN, ".LoginActivity", null, null, true);
			assertEquals(".LoginActivity", d.currentActivity());
		} finally {
			d.quit();
		}
	}

	@Test
	public void deviceRotatesLocksAndAnswersItsState() throws Exception {
		SeeTestAndroidDriver<WebElement> d = login();
		try {
			int mark = printed.length();
			d.rotate(ScreenOrientation.LANDSCAPE);
			assertEquals(ScreenOrientation.LANDSCAPE, d.getOrientation());
			d.rotate(ScreenOrientation.PORTRAIT);
			assertEquals(ScreenOrientation.PORTRAIT, d.getOrientation());
			d.setLocation(new Location(32.08, 34.78, 10));
			d.lockDevice();
			assertTrue(d.isLocked());
			d.unlockDevice();
			assertFalse(d.isLocked());
			d.hideKeyboard();
			d.openNotifications();
			for (int i = 0; i < 2; i++) {
				// Each toggle flips whether the allowed providers list is empty; two passes leave
				// the setting as it began.
				String providers = d.getClient().run("settings get secure location_providers_allowed");
				d.toggleLocationServices();
				assertNotEquals(providers.isEmpty(), d.getClient().run("settings get secure location_providers_allowed").isEmpty());
			}
			for (Connection c : new Connection[] { Connection.WIFI, Connection.AIRPLANE, Connection.ALL }) {
				d.setConnection(c);
				assertEquals(c, d.getConnection());
			}
			// The content is Base64 encoded here and decoded on the device, so the file holds
			// "hello".
			d.pushFile("/sdcard/x.txt", Base64.getEncoder().encode("hello".getBytes(UTF_8)));
			assertEquals("hello", d.getClient().run("cat /sdcard/x.txt"));
			File f = tmp.newFile("y.txt");
			Files.write(f.toPath(), "from a file".getBytes(UTF_8));
			d.pushFile("/sdcard/y.txt", f);
			assertEquals("from a file", d.getClient().run("cat /sdcard/y.txt"));
			d.pressKeyCode(AndroidKeyCode.HOME);
			assertEquals(".Launcher", d.currentActivity());
			d.deviceAction("Home");
			d.sleep(20);
			// The device time is in the format of Date.toString, parsed in the US locale and
			// compared with the host clock within one minute.
			long time = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(d.getDeviceTime()).getTime();
			assertTrue(Math.abs(time - System.currentTimeMillis()) < 60000);
			d.getDevicesInformation();
			assertContains(printedSince(mark), "setLocation(32.08, 34.78) -> OK", "closeKeyboard() -> OK",
					"run(cmd statusbar expand-notifications) -> OK", "deviceAction(Home) -> OK", "sleep(20) -> OK",
					"getDevicesInformation() -> OK");
		} finally {
			d.quit();
		}
	}

	@Test
	public void contextsSwitchBetweenNativeAndInstrumented() throws Exception {
		SeeTestAndroidDriver<WebElement> d = login("instrumentApp", true);
		try {
			assertEquals(new HashSet<>(Arrays.asList("NATIVE_APP", "NATIVE_APP_INSTRUMENTED")), d.getContextHandles());
			d.context("NATIVE_APP");
			assertEquals("NATIVE_APP", d.getContext());
			// The version element exists only in the instrumented context, so the plain native
			// context finds none.
			assertTrue(d.findElements(By.id("version")).isEmpty());
			d.context("NATIVE_APP_INSTRUMENTED");
			assertEquals("NATIVE_APP_INSTRUMENTED", d.getContext());
			assertEquals(1, d.findElements(By.id("version")).size());
			expect(NoSuchContextException.class, () -> d.context("WEBVIEW_9"));
			// A failed switch leaves the current context as it was.
			assertEquals("NATIVE_APP_INSTRUMENTED", d.getContext());
			d.get(HOME);
			// Loading a page moves the session into the web context and adds its handle.
			assertEquals("WEBVIEW_1", d.getContext());
			assertTrue(d.getContextHandles().containsAll(Arrays.asList("NATIVE_APP", "WEBVIEW_1")));
			d.context("NATIVE_APP");
			// Back in the native context, the browser app's own UI is what is found.
			assertEquals("com.android.chrome", d.findElement(By.id("app_title")).getText());
			d.context("WEBVIEW_1");
			assertEquals("Go", d.findElement(By.id("go")).getText());
		} finally {
			d.quit();
		}
	}

	@Test
	public void webWindowsAndPagesInTheBrowser() throws Exception {
		SeeTestAndroidDriver<WebElement> d = open("udid", PIXEL, "browserName", "Chrome");
		try {
			// The browser session starts with two window handles.
			assertEquals(new HashSet<>(Arrays.asList("CDwindow-0", "CDwindow-1")), d.getWindowHandles());
			d.switchTo().window("CDwindow-1");
			assertEquals("CDwindow-1", d.getWindowHandle());
			d.get(FORM);
			d.switchTo().window("CDwindow-0");
			assertEquals("CDwindow-0", d.getWindowHandle());
			d.get(HOME);
			assertEquals("Home Page", d.getTitle());
			assertEquals(HOME, d.getCurrentUrl());
			d.navigate().to(new URL(FORM));
			assertEquals(FORM, d.getCurrentUrl());
			d.navigate().back();
			assertEquals("Home Page", d.getTitle());
			d.navigate().forward();
			assertEquals(FORM, d.getCurrentUrl());
			d.navigate().to(HOME);
			d.navigate().refresh();
			assertEquals(HOME, d.getCurrentUrl());
			// The value of the script's result variable is what comes back.
			assertEquals("Home Page", d.executeScript("var result = document.title"));
			d.switchTo().window("CDwindow-1");
			// Each window keeps its own page, so window 1 still shows the form page loaded
			// earlier.
			assertEquals("Form Page", d.getTitle());
			expect(NoSuchWindowException.class, () -> d.switchTo().window("CDwindow-7"));
			d.switchTo().window("CDwindow-0");
		} finally {
			d.quit();
		}
	}

	@Test
	public void screenshotAndPageSource() throws Exception {
		SeeTestAndroidDriver<WebElement> d = login("instrumentApp", true);
		try {
			BufferedImage shot = ImageIO.read(new ByteArrayInputStream(d.getScreenshotAs(OutputType.BYTES)));
			// A full screenshot has the portrait screen size, 1080 by 2400.
			assertEquals(Arrays.asList(1080, 2400), Arrays.asList(shot.getWidth(), shot.getHeight()));
			assertTrue(d.getScreenshotAs(OutputType.FILE).length() > 0);
			assertContains(d.getPageSource(), "id=\"username\"", "id=\"version\"");
			d.get(HOME);
			assertContains(d.getPageSource(), "Welcome home");
		} finally {
			d.quit();
		}
	}

	@Test
	public void networkConditions() {
		SeeTestAndroidDriver<WebElement> d = open("udid", PIXEL);
		try {
			int mark = printed.length();
			// Profile names are trimmed and normalised, so " 4g-GOOD " is sent as 4G-good with
			// latency 0.
			d.setNetworkConditions(" 4g-GOOD ");
			d.setNetworkConditions("3G-average", 1500);
			// Clearing sends an empty profile name.
			d.clearNetworkConditions();
			assertContains(printedSince(mark), "setNetworkConditions(4G-good, 0) -> OK",
					"setNetworkConditions(3G-average, 1500) -> OK", "setNetworkConditions(, 0) -> OK");
			assertContains(expect(RuntimeException.class, () -> d.setNetworkConditions(" ")).getMessage(), "Empty profile is invalid");
			assertContains(expect(RuntimeException.class, () -> d.setNetworkConditions("5G-dream")).getMessage(),
					"Profile does not exist");
			// Only the two-argument form demands a positive value; the one-argument form sends 0.
			assertContains(expect(RuntimeException.class, () -> d.setNetworkConditions("4G-good", 0)).getMessage(),
					"greater than zero");
		} finally {
			d.quit();
		}
	}

	@Test
	public void quitAndClose() throws Exception {
		File reports = tmp.newFolder("reports");
		SeeTestAndroidDriver<WebElement> d = login("reportDirectory", reports.getPath(), "testName", "quit", "nvProfile", "4G-good");
		// No report folder exists until the session has quit.
		assertNull(d.getReportFolder());
		int mark = printed.length();
		d.quit();
		// Because a profile was set at start, quit goes home, clears the profile and releases the
		// client, in that order of checks.
		assertContains(printedSince(mark), "deviceAction(Home) -> OK", "setNetworkConditions(, 0) -> OK", "releaseClient() -> OK");
		assertContains(new String(Files.readAllBytes(new File(d.getReportFolder(), "report.xml").toPath()), UTF_8),
				"testName=\"quit\"", "name=\"launch\"");

		// Opening with a 200 ms wait shows the previous quit released the pixel.
		d = open("udid", PIXEL, "waitForDeviceTimeout", 200, "dontGoHomeOnQuit", true); // released
		try {
			// The previous quit went home, so the launcher is showing.
			assertEquals(".Launcher", d.currentActivity()); // went home
			d.startActivity(LOGIN, ".LoginActivity");
		} finally {
			d.quit();
		}
		d = open("udid", PIXEL, "waitForDeviceTimeout", 200);
		try {
			// dontGoHomeOnQuit kept the pixel on the login activity after the last quit.
			assertEquals(".LoginActivity", d.currentActivity()); // dontGoHomeOnQuit stayed
		} finally {
			d.close();
		}
		assertNull(d.getReportFolder());
		d = open("udid", PIXEL, "waitForDeviceTimeout", 200);
		try {
			// close both went home and released the device, like quit.
			assertEquals(".Launcher", d.currentActivity()); // close() went home and released
		} finally {
			d.quit();
		}
	}

	@Test
	public void manageKeyboardAndSessionInformation() {
		List<String> lines = new ArrayList<>();
		SeeTestAndroidDriver<WebElement> d = login();
		try {
			// Logging goes to the list from here on, so only calls made after this point are
			// captured.
			d.setLogger((level, message, t) -> lines.add(message));
			int mark = printed.length();
			// implicitlyWait returns the same Timeouts object and is sent as a 4000 ms default
			// timeout.
			assertSame(d.manage().timeouts(), d.manage().timeouts().implicitlyWait(4, TimeUnit.SECONDS));
			assertContains(printedSince(mark), "setDefaultTimeout(4000) -> OK");
			d.rotate(ScreenOrientation.LANDSCAPE);
			// In landscape the window size swaps to 2400 by 1080.
			assertEquals(new Dimension(2400, 1080), d.manage().window().getSize());
			d.rotate(ScreenOrientation.PORTRAIT);
			WebElement user = d.findElement(By.id("username"));
			user.clear();
			user.click();
			d.getKeyboard().sendKeys("ann");
			// The text key and {ENTER} are sent together: the text completes "anna" and ENTER
			// submits the field.
			d.sendKeys("a", "{ENTER}");
			assertEquals("anna", user.getText());
			assertTrue(events(d).endsWith("submit /*[1]/*[1]/*[2]"));
			String session = d.getSessionId().toString();
			assertEquals(url.toString(), d.getRemoteAddress().toString());
			assertEquals("Android", d.getCapabilities().getCapability("platformName"));
			assertContains(d.toString(), "SeeTestAndroidDriver", session);
			// getSessionId is logged both when it starts and when it ends.
			assertContains(String.join("\n", lines), "start getSessionId", "end getSessionId");
		} finally {
			d.quit();
		}
	}

	@Test
	public void stateReadsReportsTimeoutsAndReservationFromCapabilities() throws Exception {
		// The logger is built from capabilities holding only the default device wait.
		STLogger log = new STLogger(caps());
		STAndroidState s = new STAndroidState(new URL("https://cloud.test/wd/hub"), caps("reportFormat", "pdf",
				"newCommandTimeout", "60", "testName", " "), log);
		assertTrue(s.generateReports());
		assertEquals("reports", s.getDir());
		// A string timeout in seconds is parsed and scaled, so "60" gives 60000 ms.
		assertEquals(Integer.valueOf(60000), s.getDefaultTimeoutMillis());
		// A blank test name falls back to "Untitled".
		assertEquals("Untitled", s.getTestName());
		// An https URL without a port takes 443 and marks the state secured.
		assertEquals(443, s.getPort());
		assertTrue(s.isSecured());
		s = new STAndroidState(new URL("http://localhost:8889"), new DesiredCapabilities(), log);
		assertFalse(s.generateReports());
		// With no capabilities there are no reports and no default timeout to set.
		assertFalse(s.useDefaultTimeout());
		Map<String, Object> server = new HashMap<>();
		server.put("location.service.gps", "false");
		// Only the location.service.gps key is kept for the server; "other" and the device wait
		// from caps are dropped.
		assertEquals(server, new STAndroidState(new URL("http://localhost:8889"),
				caps("location.service.gps", "false", "other", 1), log).getServerCapabilities());
	}

	private static STAndroidApp app(Object... pairs) throws Exception {
		// Builds a state against the stub URL and returns its app settings without opening a
		// session.
		return new STAndroidState(url, caps(pairs), new STLogger(caps())).aut;
	}

	@Test
	public void appUnderTestFollowsResetAndBrowserCapabilities() throws Exception {
		STAndroidApp app = app("app", "a.apk", "fullReset", true, "noReset", true, "dontStopAppOnReset", true);
		assertFalse(app.noReset); // a full reset of an app file always installs afresh
		// dontStopAppOnReset turns stopOnReset off.
		assertFalse(app.stopOnReset);
		// With an app file and no activity given, there is no full activity name.
		assertNull(app.getFullActivityName());
		assertTrue(app("noReset", true).noReset);
		assertTrue(app().stopOnReset);
		// A browserName of Safari leaves no browser app name.
		assertNull(app("browserName", "Safari").browserAppName);
	}
}
