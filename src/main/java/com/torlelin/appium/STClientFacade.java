/*
 * Exposes a remote device-automation client through WebDriver-style calls: screenshots, element
 * queries, gestures, orientation, location, app install and launch, network-condition profiles and
 * CSS lookups. The constructor picks the client, either a direct AppiumClient or a device locked
 * through a grid. It then sets up reporting and timeouts, waits for the device and applies server
 * capabilities. Most element methods turn an element identity into a zone name and locator, always
 * at index 0, and forward to mClient. close reads mNvWasUsed to reset network conditions and is
 * the only place the client is released.
 */
package com.torlelin.appium;

import com.torlelin.client.AppiumClient;
import com.torlelin.client.Client;
import com.torlelin.client.GridClient;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.IllegalCoordinatesException;
import io.appium.java_client.SwipeElementDirection;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.aspectj.lang.annotation.SuppressAjWarnings;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.html5.Location;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base for the driver-facing classes. It holds one connected client from construction until close.
 */
abstract class STClientFacade {

	/**
	 * Used directly without a null check, except in logReturnValue, so the constructor needs a
	 * non-null logger.
	 */
	protected final STLogger mLog;
	protected Client mClient;
	private URL mRemoteAddress;
	/**
	 * Set only after a network-condition profile has been applied successfully. close then clears
	 * the profile. Nothing resets this flag.
	 */
	private boolean mNvWasUsed = false;

	/**
	 * SimpleDateFormat is not thread-safe, so each parse uses a clone of this shared instance.
	 */
	private static final SimpleDateFormat SEETEST_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Client property keys that setIsInstrumentedContextProperty sets to "true" or "false"
	 * depending on the context type.
	 */
	protected enum ESTOSProperty {
		IOS("ios.native.nonInstrumented"),
		ANDROID("android.native.nonInstrumented"),
		;

		final String key;

		ESTOSProperty(String key) {
			this.key = key;
		}
	}

	/**
	 * Entries with a null key or value are logged and skipped, not rejected. Every other value is
	 * passed as its toString().
	 */
	public void setServerCapabilities(Map<String, Object> serverCaps) {
		serverCaps.entrySet().forEach(e -> {
			if (e.getKey() == null) {
				mLog.out("Cannot set server-capability: '" + e + "', key of the capability is null");
			} else if (e.getValue() == null) {
				mLog.out("Cannot set server-capability: '" + e + "', value of the capability is null");
			} else {
				mClient.setProperty(e.getKey(), e.getValue().toString());
			}
		});
	}

	public String getPlatformName() {
		return mClient.getDeviceProperty("device.os");
	}

	/**
	 * Returns val unchanged, so callers can wrap a result in this call just to log it.
	 */
	protected String logReturnValue(String func, String val) {
		if (mLog != null)
			mLog.out("Call of " + func + " returned: " + val);
		return val;
	}

	/**
	 * Sends one empty string through sendKeys. Whether that empties the field depends on how the
	 * client handles empty text.
	 */
	public void clear(STElementIdentity elm) {
		sendKeys(elm, "");
	}

	/**
	 * A parent without a locator searches from the zone root with an empty parent locator. Each
	 * returned string becomes an xpath locator. Any failure goes through
	 * STExceptions.throwNoSuchElementException, and the empty list after it is reached only if
	 * that call returns normally.
	 */
	public List<STSeeTestBy> findElements(STElementIdentity parent, STSeeTestBy stBy) {

		String parentLocator = parent.stBy == null ? "" : parent.stBy.value;
		String zone = parent.context.getSeetestName();
		try {
			return Arrays.stream(mClient.findElements(zone, parentLocator, stBy.name, stBy.value))
					.map(x -> STSeeTestBy.xpath(x)).collect(Collectors.toList());
		} catch (Exception e) {
			STExceptions.throwNoSuchElementException();
			return new ArrayList<>();
		}
	}

	private void setRemoteAddress(URL url) {
		try {
			mRemoteAddress = url == null ? null
					: new URL("http://" + url.getHost() + ":" + url.getPort());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-grid state connects straight to host:port. A grid state needs a non-null user name and
	 * a non-blank password, otherwise a SessionNotCreatedException is thrown. The grid path then
	 * locks a device matching the query and returns that device's client.
	 */
	private Client getClient(STState state) {

		if (!state.isGrid()) {
			mLog.out("connecting " + state.getHost() + ":" + state.getPort());
			return new AppiumClient(state.getHost(), state.getPort(), true);
		}

		if ((state.getUserName() == null)) {
			throw new SessionNotCreatedException("SeeTestCapabilityType.USERNAME is missing.");
		}

		if ((state.getPassword() == null || state.getPassword().trim().isEmpty())) {
			throw new SessionNotCreatedException("SeeTestCapabilityType.PASSWORD is missing.");
		}
		String address = (state.isSecured() ? "secured" : "not secured") + " " + state.getHost()
				+ ":" + state.getPort();
		String userDesc = String.format("username='%s' project='%s'",
				state.getUserName(), state.getProject());
		mLog.out("connecting " + address + " with " + userDesc);
		GridClient gridClient = new GridClient(state.getUserName(), state.getPassword(),
				state.getProject(),
				state.getHost(), state.getPort(), state.isSecured());
		mLog.out(String.format("locking device for execution [test-name='%s', query='%s', reservation-duration-minutes=%d, timeout-ms=%d]",
				state.getTestName(), state.dut.getXQuery(), state.getReservationDurationMin(), state.getWaitForDeviceTimeoutMs()));
		// Blocks for up to the wait timeout until a matching device can be reserved for the given
		// number of minutes.
		Client c = gridClient.lockDeviceForExecution(state.getTestName(), state.dut.getXQuery(),
				state.getReservationDurationMin(),
				state.getWaitForDeviceTimeoutMs());
		mLog.out("Device is ready");
		return c;
	}

	/**
	 * The order of steps matters. The client must exist before getSessionID can tag the log, and
	 * reporting and timeouts are set before any device command.
	 */
	STClientFacade(STState state, STLogger logger) {
		mLog = logger;
		mClient = getClient(state);
		mLog.setSession(getSessionID());
		mClient.setLogger(state.getClientLogger());
		setRemoteAddress(state.getUrl());
		if (state.hasProjectBaseDirectory()) {
			mLog.out("setting project base directory " + state.getProjectBaseDirectory());
			mClient.setProjectBaseDirectory(state.getProjectBaseDirectory());
		}
		// With reports off, report display and pass images are disabled and the speed is set to
		// "FAST". With reports on, only the reporter is configured.
		if (!state.generateReports()) {
			mClient.setShowReport(false);
			mClient.setShowPassImageInReport(false);
			mClient.setSpeed("FAST");
		} else {
			mLog.out("setting reporter directory: " + state.getDir());
			mLog.out("setting reporter format: " + state.getReporterFormat());
			mLog.out("setting test name: " + state.getTestName());
			mClient.setReporter(state.getReporterFormat(), state.getDir(), state.getTestName());
		}
		if (state.useDefaultTimeout()) {
			mLog.out("command default timeout [ms]: " + state.getDefaultTimeoutMillis());
			mClient.setDefaultTimeout(state.getDefaultTimeoutMillis());
		}

		// Only direct connections wait here, because the grid path already locked a device in
		// getClient. The device name found is stored back into the state.
		if (!state.isGrid()) {
			long t = state.getWaitForDeviceTimeoutMs();
			mLog.out(String.format("wait for device '%s' timeout-ms='%d'", state.dut.getXQuery(), t));
			// The long timeout is cast to int for this call.
			String deviceName = mClient.waitForDevice(state.dut.getXQuery(), (int) t);
			state.dut.setDeviceName(deviceName);
			mLog.out(String.format("Device '%s' ready", deviceName));
		}
		// Server capabilities are applied last, once the device is ready.
		setServerCapabilities(state.getServerCapabilities());
	}

	/**
	 * A null target returns null without capturing. Otherwise the capture's remote file path is
	 * read from the last command's result map under "outFile".
	 */
	public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {

		if (target == null)
			return null;

		mClient.capture("Get Screenshot");
		Object filePath = mClient.getLastCommandResultMap().get("outFile");

		return getScreenshotData(target, filePath);
	}

	/**
	 * Downloads the remote PNG into a temporary local file, passing 30000 as the transfer
	 * argument, then converts the bytes to the requested output type. A null path, a failed
	 * download or a failed read each log a message and return null, never throw.
	 */
	private <X> X getScreenshotData(OutputType<X> target, Object fileFullPath) {
		if (fileFullPath == null) {
			mLog.out("Failed to get screenshot. Remote file path is null");
			return null;
		}

		File localTempFile = null;

		try {
			localTempFile = File.createTempFile("screenshot_", ".png");
			// The temp file is only removed when the JVM exits, so each screenshot leaves a file
			// until then.
			localTempFile.deleteOnExit();
			mClient.getRemoteFile(fileFullPath.toString(), 30000,
					localTempFile.getAbsolutePath());

		} catch (Exception e) {

			mLog.out("Failed to get screenshot " + e.getStackTrace());
			return null;
		}

		try {
			byte[] arrFile = Files.readAllBytes(localTempFile.toPath());
			return target.convertFromPngBytes(arrFile);
		} catch (IOException e) {
			mLog.out("Failed to get screenshot, failed read from: " + localTempFile.getAbsolutePath() + " "
					+ e.getStackTrace());
			return null;
		}
	}

	/**
	 * Captures only the element's rectangle. The capture name is timestamped so its result can be
	 * found in the result map under that same name.
	 */
	public <X> X getScreenshotAs(OutputType<X> target, WebElement we) throws WebDriverException {

		if (target == null)
			return null;

		Rectangle r = we.getRect();
		String name = "temp_" + System.currentTimeMillis();
		mClient.captureElement(name, r.getX(), r.getY(), r.getWidth(), r.getHeight(), 100);

		Object filePath = mClient.getLastCommandResultMap().get(name);
		return getScreenshotData(target, filePath);
	}

	/**
	 * Same as close(state, false), so the device is sent Home unless the state forbids it.
	 */
	public String close(STState state) {
		return close(state, false);
	}

	/**
	 * The report is made before the device goes home or the client is released, because the
	 * released client can no longer produce it. keep=true leaves the device where it is. The client
	 * is released even when one of the steps before it throws.
	 */
	public String close(STState state, boolean keep) {
		String reportFolder = null;
		try {
			if (state.generateReports()) {
				reportFolder = mClient.generateReport(false);
			}
			// Both keep and the state's dontGoHomeOnQuit flag must be false for the Home action to
			// run.
			if (!keep && !state.dontGoHomeOnQuit) {
				mClient.deviceAction("Home");
			}
			if (mNvWasUsed) {
				clearNvProfile();
			}
		} finally {
			mClient.releaseClient();
		}
		// The result is null when reports are disabled.
		return logReturnValue("close", reportFolder);
	}

	public Client getClient() {
		return mClient;
	}

	public void lock() {
		mClient.deviceAction("Power");
	}

	/**
	 * Locks, sleeps the given seconds, then unlocks. If interrupted, the stack trace is printed
	 * and unlock still runs early.
	 */
	public void lock(int seconds) {
		lock();
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		unlock();
	}

	public void unlock() {
		mClient.deviceAction("Unlock");
	}

	/**
	 * The script stores its answer in a variable named result, the same convention used by
	 * getTitle and the CSS script.
	 */
	public String getCurrentUrl() {
		return logReturnValue("getCurrentUrl", mClient.hybridRunJavascript("", 0, "var result = document.URL"));
	}

	/**
	 * Parses the dump as XML and reports whether any element named html exists at any depth. The
	 * name match is case-sensitive. A null dump or any parse or XPath failure gives false.
	 */
	private static boolean hasHTML(String dump) {
		try {
			if (dump == null)
				return false;
			// external entities and DTDs of the dump are not resolved
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(dump));
			Document doc = db.parse(is);

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile("//html");
			NodeList nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

			if (nl.getLength() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Probes three dumps independently, and an exception in one probe only drops that context. The
	 * result can be empty.
	 */
	public Set<STContext.EContextType> getContextHandles() {
		Set<STContext.EContextType> availableContexts = new HashSet<STContext.EContextType>();
		String nonInstrumented = null;
		try {
			nonInstrumented = mClient.getVisualDump("Non-Instrumented");
			if (nonInstrumented != null)
				availableContexts.add(STContext.EContextType.NATIVE_NON_INSTRUMENTED);
		} catch (Exception e) {
		}
		try {
			String instrumented = mClient.getVisualDump("Native");
			// The instrumented context is added only when its dump differs from the
			// non-instrumented one. If the first probe failed, nonInstrumented is null and any
			// non-null Native dump counts.
			if (instrumented != null && !instrumented.equals(nonInstrumented))
				availableContexts.add(STContext.EContextType.NATIVE_INSTRUMENTED);
		} catch (Exception e) {
		}
		try {
			String dump = mClient.getVisualDump("Web");
			if (hasHTML(dump))
				availableContexts.add(STContext.EContextType.WEB);
		} catch (Exception e) {
		}
		return availableContexts;
	}

	/**
	 * Matches the "orientation" property case-insensitively. Any other value, including null,
	 * returns null.
	 */
	public ScreenOrientation getOrientation() {
		String o = mClient.getProperty("orientation");
		if ("PORTRAIT".equalsIgnoreCase(o))
			return ScreenOrientation.PORTRAIT;
		if ("LANDSCAPE".equalsIgnoreCase(o))
			return ScreenOrientation.LANDSCAPE;

		return null;
	}

	/**
	 * Only LANDSCAPE and PORTRAIT are mapped, by comparing value strings. A null orientation
	 * throws NullPointerException.
	 */
	public void rotate(ScreenOrientation orientation) {
		if (ScreenOrientation.LANDSCAPE.value().equalsIgnoreCase(orientation.value())) {
			mClient.deviceAction("Landscape");
		} else if (orientation.value().equalsIgnoreCase(ScreenOrientation.PORTRAIT.value())) {
			mClient.deviceAction("Portrait");
		}
	}

	public void setLocation(Location location) {
		mClient.setLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
	}

	public void clearLocation() {
		mClient.clearLocation();
	}

	public void hideKeyboard() {
		mClient.closeKeyboard();
	}

	public void swipe(int startx, int starty, int endx, int endy, int duration) {
		mClient.dragCoordinates(startx, starty, endx, endy, duration);
	}

	/**
	 * Starts with a radius of 100 and shrinks it to the distance from targetY to the nearer
	 * vertical screen edge when that edge is closer. On a 1920-high screen, y=50 gives 50, y=1900
	 * gives 20 and y=500 gives 100. Only the vertical position is checked.
	 */
	private int calcRadius(int targetY) {
		Dimension d = getScreenSize();
		int scrHeight = d.getHeight();
		int radius = 100;
		if ((targetY - 100 < 0)) {
			radius = targetY;
		} else if (targetY + 100 > scrHeight) {
			radius = scrHeight - targetY;
		}
		return radius;

	}

	/**
	 * pinch and zoomIn share the radius rule and pass the two boolean arguments in opposite
	 * settings.
	 */
	public void pinch(int x, int y) {
		int r = calcRadius(y);
		mClient.pinch(true, x, y, r, false);
	}

	public void pinch(WebElement el) {
		Rectangle r = el.getRect();
		// Integer division rounds the center down. For example, x=10 and width=101 give xCenter
		// 60.
		int xCenter = r.x + r.width / 2;
		int yCenter = r.y + r.height / 2;
		pinch(xCenter, yCenter);
	}

	/**
	 * Native contexts read the "Native" dump and every other context reads the "Web" dump.
	 */
	public String getPageSource(STContext context) {
		return logReturnValue("getPageSource",
				context.isNative() ? mClient.getVisualDump("Native") : mClient.getVisualDump("Web"));
	}

	public URL getRemoteAddress() {
		return mRemoteAddress;
	}

	public void submit() {
		mClient.sendText("{ENTER}");
	}

	/**
	 * Always targets the first match, index 0.
	 */
	public void click(STElementIdentity elm) {
		mClient.click(elm.context.getSeetestName(), elm.stBy.locator(), 0, 1);
	}

	/**
	 * True only for a "true" value in any letter case. Null or any other value gives false.
	 */
	public boolean isSelected(STElementIdentity id) {
		return "true".equalsIgnoreCase(getElementPropertyInt(id, STAttributes.stName("selected")));
	}

	public String getDeviceTime() {
		String ret;
		try {
			String t = mClient.getDeviceProperty("device.time");
			// Clones the shared format for each call, as its field comment requires. The property
			// must look like 2024-01-31 13:05:00. Only ParseException is turned into the failure
			// message.
			Date date = ((SimpleDateFormat) SEETEST_DATE_FORMAT.clone()).parse(t);
			// Date.toString formats the time in the JVM's default time zone.
			ret = date == null ? "empty date" : date.toString();
		} catch (ParseException e) {
			ret = "failed to return device time";
		}
		return logReturnValue("getDeviceTime", ret);
	}

	/**
	 * Builds a multi-touch gesture in a fixed order: start, touch down with the given finger
	 * count, wait, touch up. performMultiGesture then runs it.
	 */
	public void tap(int fingers, int x, int y, int duration) {
		mClient.startMultiGesture("tap");
		mClient.multiTouchDownCoordinate(x, y, fingers);
		mClient.multiWait(duration, fingers);
		mClient.multiTouchUp(fingers);
		mClient.performMultiGesture();
	}

	public void tap(int fingers, WebElement element, int duration) {
		Rectangle rect = element.getRect();
		int xCenter = rect.getX() + rect.getWidth() / 2;
		int yCenter = rect.getY() + rect.getHeight() / 2;
		tap(fingers, xCenter, yCenter, duration);
	}

	public void shake() {
		mClient.shake();
	}

	/**
	 * Each sequence goes to the first matching element in its own call. Sequences are not joined
	 * first.
	 */
	public void sendKeys(STElementIdentity elm, CharSequence... keysToSend) {
		for (CharSequence text : keysToSend) {
			mClient.elementSendText(elm.context.getSeetestName(), elm.stBy.locator(), 0, text.toString());
		}
	}

	public void sendKeysAndClose(STElementIdentity identity, CharSequence[] keysToSend) {
		sendKeys(identity, keysToSend);
		// In non-native contexts the keyboard is closed afterwards with report display off, then
		// display is set back to true.
		if (!identity.context.isNative()) {
			mClient.setShowReport(false);
			closeKeyboard();
			mClient.setShowReport(true);
		}
	}

	/**
	 * Sends each sequence to the device as typed text, without targeting an element. This behaves
	 * like sendText.
	 */
	public void sendKeys(CharSequence... keysToSend) {
		for (CharSequence text : keysToSend) {
			mClient.sendText(text.toString());
		}
	}

	public void closeKeyboard() {
		mClient.closeKeyboard();
	}

	public void installApp(String appPath) {
		mClient.install(appPath, false, false);
	}

	public void removeApp(String bundleId) {
		mClient.uninstall(bundleId);
	}

	/**
	 * The client returns installed apps as a semicolon-separated list. A match needs exact
	 * equality after trimming. For example, "com.a;com.b " contains "com.b". A null or blank list
	 * returns false.
	 */
	public boolean isAppInstalled(String bundleId) {
		String all = mClient.getInstalledApplications();
		if (all == null || all.trim().isEmpty()) {
			return false;
		}
		return Arrays.stream(all.split(";")).anyMatch(name -> name.trim().equals(bundleId));
	}

	public Object executeJavaScript(String script, Object[] args) {
		return mClient.hybridRunJavascript("", 0, script);
	}

	/**
	 * Uses the same radius rule as pinch.
	 */
	public void zoomIn(int x, int y) {
		int r = calcRadius(y);
		mClient.pinch(false, x, y, r, true);
	}

	public void zoomIn(WebElement el) {
		Rectangle r = el.getRect();
		int xCenter = r.x + r.width / 2;
		int yCenter = r.y + r.height / 2;
		zoomIn(xCenter, yCenter);
	}

	public String getTitle() {
		return logReturnValue("getTitle", mClient.hybridRunJavascript("", 0, "var result = document.title"));
	}

	/**
	 * Parses the element's "x" and "y" properties. A null or non-numeric value throws
	 * NumberFormatException.
	 */
	public Point getLocation(STElementIdentity elm) {
		int x = Integer.parseInt(getElementPropertyInt(elm, STAttributes.stName("x")));
		int y = Integer.parseInt(getElementPropertyInt(elm, STAttributes.stName("y")));
		return new Point(x, y);
	}

	/**
	 * Makes four property calls through getRect, then rounds the center down with integer
	 * division.
	 */
	public Point getCenter(STElementIdentity elm) {
		Rectangle r = getRect(elm);
		return new Point(r.getX() + r.getWidth() / 2, r.getY() + r.getHeight() / 2);
	}

	public Rectangle getRect(STElementIdentity elm) {
		int w = Integer.parseInt(getElementPropertyInt(elm, STAttributes.stName("width")));
		int h = Integer.parseInt(getElementPropertyInt(elm, STAttributes.stName("height")));
		int x = Integer.parseInt(getElementPropertyInt(elm, STAttributes.stName("x")));
		int y = Integer.parseInt(getElementPropertyInt(elm, STAttributes.stName("y")));
		// Selenium's Rectangle constructor takes (x, y, height, width), so h is passed before w.
		return new Rectangle(x, y, h, w);
	}

	public Dimension getSize(STElementIdentity elm) {
		int w = Integer.parseInt(getElementPropertyInt(elm, STAttributes.stName("width")));
		int h = Integer.parseInt(getElementPropertyInt(elm, STAttributes.stName("height")));
		return new Dimension(w, h);
	}

	/**
	 * Makes the same client call as getElementProperty. Element checks and geometry in this class
	 * use it internally.
	 */
	protected String getElementPropertyInt(STElementIdentity elm, STSeeTestPropertyName propertyName) {
		return mClient.elementGetProperty(elm.context.getSeetestName(), elm.stBy.locator(), 0,
				propertyName.name);
	}

	public String getElementProperty(STElementIdentity elm, STSeeTestPropertyName property) {
		return mClient.elementGetProperty(elm.context.getSeetestName(), elm.stBy.locator(), 0, property.name);
	}

	/**
	 * Never returns null. A null result or any exception becomes "".
	 */
	public String getText(String zone, STElementIdentity elm) {
		String ret;
		try {
			ret = mClient.elementGetText(zone, elm.stBy.locator(), 0);
			if (ret == null)
				ret = "";
		} catch (Exception e) {
			ret = "";
		}
		return logReturnValue("getText", ret);
	}

	public String getText(STElementIdentity elm) {
		return getText(elm.context.getSeetestName(), elm);
	}

	public boolean isEnabled(STElementIdentity elm) {
		return "true".equalsIgnoreCase(getElementPropertyInt(elm, STAttributes.stName("enabled")));
	}

	public boolean isDisplayed(STElementIdentity elm) {
		return "true".equalsIgnoreCase(getElementPropertyInt(elm, STAttributes.stName("onScreen")));
	}

	/**
	 * A null unit is treated as milliseconds. On interruption the stack trace is printed and the
	 * sleep ends early.
	 */
	private void sleep(long time, TimeUnit units) {
		units = (units == null) ? TimeUnit.MILLISECONDS : units;
		try {
			Thread.sleep(units.toMillis(time));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the device Home, waits the given seconds on this thread, then launches the app again.
	 */
	protected void runAppInBackground(String appIdentifier, int seconds) {
		mClient.deviceAction("Home");
		sleep(seconds, TimeUnit.SECONDS);
		mClient.launch(appIdentifier, false, false);
	}

	/**
	 * Runs a settings shell command on the device. An empty or null reply means no location
	 * providers are allowed, so both GPS and network are set to "true". Any other reply sets both
	 * to "false".
	 */
	public void toggleLocationServices() {
		String result = mClient.run("settings get secure location_providers_allowed");
		String newValue = (result == null || result.trim().isEmpty()) ? "true" : "false";
		mClient.setProperty("location.service.gps", newValue);
		mClient.setProperty("location.service.network", newValue);
	}

	/**
	 * Both bounds are inclusive. For a rectangle with y=100 and height=50, values from 100 to 150
	 * pass, while 151 and 99 throw.
	 */
	@SuppressAjWarnings("unused")
	private static void checkYCoordinate(int y, Rectangle r) throws IllegalCoordinatesException {
		int bottom = r.getY() + r.getHeight();
		int top = r.getY();
		if (y > bottom)
			throw new IllegalCoordinatesException(
					"The result Y " + y + " is lower than target element bottom " + bottom);
		if (y < top)
			throw new IllegalCoordinatesException("The result Y " + y + " is higher than target element top " + top);
	}

	/**
	 * Both bounds are inclusive, the same as the Y check: left to left+width passes.
	 */
	@SuppressAjWarnings("unused")
	private static void checkXCoordinate(int x, Rectangle r) throws IllegalCoordinatesException {
		int right = r.getX() + r.getWidth();
		int left = r.getX();
		if (x > right)
			throw new IllegalCoordinatesException(
					"The result X " + x + " is righter than target element right border " + right);
		if (x < left)
			throw new IllegalCoordinatesException(
					"The result X " + x + " is lefter than target element left border " + left);
	}

	/**
	 * Throws when the end point lies on the wrong side of the start for the direction. Equal
	 * coordinates pass, and a null direction is not checked.
	 */
	private void checkDirection(SwipeElementDirection direction, int x1, int y1, int x2, int y2) {
		if (direction == SwipeElementDirection.UP) {
			if (y1 < y2)
				throw new IllegalCoordinatesException("Y1 " + y1 + " and Y2 " + y2
						+ " are inconsistent. It looks like you are trying to perform the swiping down");
		} else if (direction == SwipeElementDirection.DOWN) {
			if (y1 > y2)
				throw new IllegalCoordinatesException("Y1 " + y1 + " and Y2 " + y2
						+ " are inconsistent. It looks like you are trying to perform the swiping up");
		} else if (direction == SwipeElementDirection.LEFT) {
			if (x1 < x2)
				throw new IllegalCoordinatesException("X1 " + x1 + " and X2 " + x2
						+ " are inconsistent. It looks like you are trying to perform the swiping right");
		} else if (direction == SwipeElementDirection.RIGHT) {
			if (x1 > x2)
				throw new IllegalCoordinatesException("X1 " + x1 + " and X2 " + x2
						+ " are inconsistent. It looks like you are trying to perform the swiping left");
		}
	}

	/**
	 * Swipes along the element's horizontal or vertical midline. The start and end points are
	 * inset by the two offsets and must stay inside the element, checked before the driver is
	 * called. For RIGHT with x=0, width=400, y=100, height=60 and offsets 20 and 30, the swipe
	 * runs from (20,130) to (370,130).
	 */
	public void swipe(AppiumDriver<?> driver, STElementIdentity elm, SwipeElementDirection direction,
			int offsetFromStartBorder, int offsetFromEndBorder, int duration) {

		int startx = 0;
		int starty = 0;
		int endx = 0;
		int endy = 0;

		Rectangle r = getRect(elm);

		if (direction == SwipeElementDirection.RIGHT) {

			startx = r.getX() + offsetFromStartBorder;
			checkXCoordinate(startx, r);

			starty = r.getY() + r.getHeight() / 2;

			endx = r.getX() + r.getWidth() - offsetFromEndBorder;
			checkXCoordinate(endx, r);

			endy = starty;
		} else if (direction == SwipeElementDirection.LEFT) {
			startx = r.getX() + r.getWidth() - offsetFromStartBorder;
			checkXCoordinate(startx, r);

			starty = r.getY() + r.getHeight() / 2;

			endx = r.getX() + offsetFromEndBorder;

			endy = starty;

			checkXCoordinate(endx, r);
		} else if (direction == SwipeElementDirection.DOWN) {
			startx = r.getX() + r.getWidth() / 2;

			starty = r.getY() + offsetFromStartBorder;
			checkYCoordinate(starty, r);

			endx = startx;

			endy = r.getY() + r.getHeight() - offsetFromEndBorder;
			checkYCoordinate(endy, r);

		} else { // up
			startx = r.getX() + r.getWidth() / 2;

			starty = r.getY() + r.getHeight() - offsetFromStartBorder;
			checkYCoordinate(starty, r);

			endx = startx;

			endy = r.getY() + offsetFromEndBorder;
			checkYCoordinate(endy, r);
		}

		// Catches offsets so large that the points cross. For example, RIGHT with width 400 and
		// offsets 300 and 300 starts at 300 and ends at 100, and this check throws.
		checkDirection(direction, startx, starty, endx, endy);
		driver.swipe(startx, starty, endx, endy, duration);
	}

	/**
	 * Keeps only the last four characters. For example, "abcdef12" becomes "ef12". Shorter IDs are
	 * kept whole and null becomes "".
	 */
	public String getSessionID() {
		String s = mClient.getSessionID();
		if (s == null)
			s = "";
		else if (s.length() > 4)
			s = s.substring(s.length() - 4, s.length());
		return logReturnValue("getSessionID", s);
	}

	/**
	 * Closes the app and clears its data. Only when fullReset is set and appPath is non-null does
	 * it uninstall and reinstall from appPath. It then launches the app, with its third launch
	 * argument true where launchApp passes false.
	 */
	protected void resetApp(STApp aut) {
		mClient.applicationClose(aut.getName());
		mClient.applicationClearData(aut.getName());
		if (aut.fullReset && aut.appPath != null) {
			mClient.uninstall(aut.getName());
			mClient.install(aut.appPath, false, false);
		}
		mClient.launch(aut.getName(), false, true);
	}

	protected void launchApp(String app) {
		mClient.launch(app, false, false);
	}

	public void sleep(int ms) {
		mClient.sleep(ms);
	}

	public void deviceAction(String action) {
		mClient.deviceAction(action);
	}

	/**
	 * Both Appium locators are translated through the context. No zone name is passed for this
	 * call.
	 */
	public void elementListSelect(STContext context, STAppiumBy list, STAppiumBy element, boolean click) {
		STSeeTestBy stList = context.translate(list);
		STSeeTestBy stElement = context.translate(element);
		mClient.elementListSelect(stList.locator(), stElement.locator(), 0, click);
	}

	/**
	 * Any value other than UP, DOWN or LEFT maps to "Right". A null direction throws
	 * NullPointerException in the switch.
	 */
	private static String convert(SwipeElementDirection dir) {
		switch (dir) {
			case UP:
				return "Up";
			case DOWN:
				return "Down";
			case LEFT:
				return "Left";
			default:
				return "Right";
		}
	}

	/**
	 * Swipes in the given direction, with delay between rounds, until the element is found or
	 * maxSwipeRounds is used up. The client does the work, and doClick is passed through to it.
	 */
	public void swipeWhileNotFound(STContext context, int offset, STAppiumBy element,
			SwipeElementDirection dir, int duration, int delay, int maxSwipeRounds, boolean doClick) {
		String strDirection = convert(dir);
		STSeeTestBy stElement = context.translate(element);
		mClient.swipeWhileNotFound(strDirection, offset, duration, context.getSeetestName(), stElement.locator(), 0,
				delay, maxSwipeRounds, doClick);
	}

	// Sends keys to the current application.
	public void sendText(CharSequence... keysToSend) {
		for (CharSequence text : keysToSend) {
			mClient.sendText(text.toString());
		}
	}

	/**
	 * Drags the first matching element by the given X and Y offsets.
	 */
	public void dragElement(STContext context, STAppiumBy appiumBy, int offsetX, int offsetY) {
		STSeeTestBy stLocator = context.translate(appiumBy);
		mClient.drag(context.getSeetestName(), stLocator.locator(), 0, offsetX, offsetY);
	}

	public void swipe(SwipeElementDirection direction, int offset, int duration) {
		mClient.swipe(convert(direction), offset, duration);
	}

	/**
	 * Expects the property in the form WIDTHxHEIGHT. For example, "1080x1920" gives (1080, 1920).
	 * Only a NumberFormatException is mapped to (0, 0).
	 */
	public Dimension getScreenSize() {
		try {
			final String widthAndHeight = mClient.getDeviceProperty("device.screensize");
			final String[] dimension = widthAndHeight.split("x");
			return new Dimension(Integer.valueOf(dimension[0]), Integer.valueOf(dimension[1]));
		} catch (NumberFormatException e) {
			return new Dimension(0, 0);
		}
	}

	/**
	 * Checks run in order: blank name, then a lookup of the server's profile list. The profile is
	 * applied with duration 0, which the duration overload itself rejects.
	 */
	public void setNvProfile(String requiredName) throws RuntimeException {

		checkIsBlank(requiredName);
		String actualName = checkNameExists(requiredName);
		setActualNvProfile(actualName, 0);
	}

	/**
	 * Validates the duration before contacting the server for the profile list, so a bad duration
	 * fails without a client call.
	 */
	public void setNvProfile(String requiredName, int durationMs) throws RuntimeException {
		checkIsBlank(requiredName);
		checkValidDuration(durationMs);
		String actualName = checkNameExists(requiredName);
		setActualNvProfile(actualName, durationMs);
	}

	/**
	 * Sets the flag only after the client call succeeds. A failure becomes a RuntimeException
	 * carrying only the original message.
	 */
	private void setActualNvProfile(String actualName, int duration) {
		try {
			mClient.setNetworkConditions(actualName, duration);
			mNvWasUsed = true;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private void checkValidDuration(int duration) throws RuntimeException {
		if (duration <= 0) {
			throw new RuntimeException("Invalid duration. Duration must be greater than zero");
		}
	}

	/**
	 * Matches the trimmed name case-insensitively and returns the server's own spelling of the
	 * first match. For example, " wifi " matching "WiFi" returns "WiFi". No match throws a
	 * RuntimeException.
	 */
	public String checkNameExists(String requiredName) throws RuntimeException {
		String[] availableProfiles = mClient.getNVProfiles();
		String requiredNameTrimmed = requiredName.trim();
		Optional<String> actualName = Arrays.stream(availableProfiles)
				.filter(profile -> profile.equalsIgnoreCase(requiredNameTrimmed))
				.findFirst();
		if (!actualName.isPresent()) {
			String msg = String.format("Failed to set network virtualization profile = %s. Profile does not exist",
					requiredName);
			throw new RuntimeException(msg);
		}
		return actualName.get();
	}

	/**
	 * Null, empty or whitespace-only names throw a RuntimeException.
	 */
	public void checkIsBlank(String requiredName) throws RuntimeException {
		if (StringUtils.isBlank(requiredName)) {
			String msg = String.format(
					"Failed to set network virtualization profile = '%s'. Empty profile is invalid", requiredName);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Applies an empty profile name with duration 0. close calls this when a profile was set.
	 */
	public void clearNvProfile() {
		mClient.setNetworkConditions("", 0);
	}

	/**
	 * The client's ignore-case flag is the inverse of isCaseSensitive.
	 */
	public void setOcrProperies(String filterColor, int filterSensitivity, boolean isCaseSensitive) {
		mClient.setOcrIgnoreCase(!isCaseSensitive);
		mClient.textFilter(filterColor, filterSensitivity);
	}

	/**
	 * A non-instrumented native context sets the key to "true". Instrumented native and web
	 * contexts set it to "false". Other types, or a null argument, leave it unchanged.
	 */
	protected void setIsInstrumentedContextProperty(STContext context, ESTOSProperty osPropertyKey) {
		if ((context == null) || (osPropertyKey == null))
			return;
		switch (context.getType()) {
			case NATIVE_NON_INSTRUMENTED:
				mClient.setProperty(osPropertyKey.key, "true");
				break;
			case NATIVE_INSTRUMENTED:
			case WEB:
				mClient.setProperty(osPropertyKey.key, "false");
				break;
			default:
				break;
		}

	}

	protected void setProperties(Map<String, ?> properties) {
		if (properties == null)
			return;
	}

	public String getTagName(STElementIdentity elm) {
		String ret = mClient.elementGetProperty(elm.context.getSeetestName(), elm.stBy.locator(), 0,
				elm.context.getTagName().name);
		// Tag names are lowercased only outside native contexts.
		return elm.context.isNative() ? ret : ret.toLowerCase();
	}

	public String getDevicesInformation() {
		return logReturnValue("getDevicesInformation", mClient.getDevicesInformation());
	}

	public void report(String msg, boolean status) {
		mClient.report(msg, status);
	}

	/**
	 * Converts a hyphenated CSS name to camelCase. For example, "border-top-width" becomes
	 * "borderTopWidth". Names starting with "-" keep their hyphens, and null is returned as is.
	 */
	private static String fixCamelCase(String cssProperty) {
		if (cssProperty == null)
			return cssProperty;

		String camelCase = cssProperty;

		if (!cssProperty.startsWith("-")) {
			String[] segments = cssProperty.split("-");

			if (segments.length > 1) {
				camelCase = Arrays.stream(segments)
						.skip(1)
						.map(str -> WordUtils.capitalize(str))
						.collect(Collectors.joining());

				camelCase = segments[0] + camelCase;
			}
		}

		// "float", "cssFloat" and "styleFloat", in any letter case, all become "cssFloat".
		if ("float".equalsIgnoreCase(camelCase) ||
				"cssFloat".equalsIgnoreCase(camelCase) ||
				"styleFloat".equalsIgnoreCase(camelCase)) {
			camelCase = "cssFloat";
		}

		return camelCase;
	}

	/**
	 * Script template with two %s slots, filled with the XPath and then the property name. It
	 * takes the first node the XPath finds, reads its computed style, and falls back to the
	 * cascaded style, walking up parents while the value is 'inherit'. If no node is found, result
	 * stays ''.
	 */
	private static final String GET_CSS_VALUE_BY_2_STRING_PARAMS_TEMPLATE =
			"var isElement1 = function(node, opt_tagName) {" +
					"    return !!node && node.nodeType == 1 && (!opt_tagName || node.tagName.toUpperCase() == opt_tagName);" +
					"};" +

					"var getParentElement1 = function(node) {" +
					"    var elem = node.parentNode;" +
					
					"    while (elem && elem.nodeType != 1 && elem.nodeType != 9 && elem.nodeType != 11) {" +
					"        elem = elem.parentNode;" +
					"    }" +

					"    return (isElement1(elem) ? elem : null);" +
					"};" +

					"var getOwnerDocument1 = function(node) {" +
					"    if (node == null) {" +
					"        return null;" +
					"    }" +
					"    return node.nodeType == 9 ? node : (node.ownerDocument || node.document);" +
					"};" +

					"var getCascadedStyle_1 = function(elem, styleName) {" +
					"    var style = elem.currentStyle || elem.style;" +
					"    var value = style[styleName];" +

					"    if (!(value !== void 0)) {" +
					"        value = style.getPropertyValue(styleName);" +
					"    }" +

					"    if (value != 'inherit') {" +
					"        return (value !== void 0) ? value : null;" +
					"    }" +

					"    var parent = getParentElement1(elem);" +
					"    return parent ? getCascadedStyle_1(parent, styleName) : null;" +
					"};" +

					"var getComputedStyle1 = function(element, property) {" +
					"    var doc = getOwnerDocument1(element);" +
					"    if (doc.defaultView && doc.defaultView.getComputedStyle) {" +
					"        var styles = doc.defaultView.getComputedStyle(element, null);" +
					"        if (styles) {" +
					"            return styles[property] || styles.getPropertyValue(property) || '';" +
					"        }" +
					"    }" +
					"    return '';" +
					"};" +

					"var getEffectiveStyle1 = function(elem, styleName) {" +
					"    var style = getComputedStyle1(elem, styleName) || getCascadedStyle_1(elem, styleName);" +
					"    if (style === null) {" +
					"        return null;" +
					"    }" +
					"    return style;" +
					"};" +

					"var found = document.evaluate(\"%s\", document, null, XPathResult.ANY_TYP, null);" +
					"var element = found.iterateNext();" +
					"var result = '';" +
					"if (element != null) {" +
					"    result = getEffectiveStyle1(element, \"%s\")" +
					"}";

	/**
	 * Builds the CSS lookup script. The property name is camel-cased first ("background-color"
	 * becomes "backgroundColor", any float variant becomes "cssFloat"), and the XPath is
	 * HTML4-escaped so its double quotes become &quot; and cannot end the JS string literal.
	 */
	private static String generateGetCssScript(String elmXpath, String cssPropertyName) {
		cssPropertyName = fixCamelCase(cssPropertyName);
		elmXpath = StringEscapeUtils.escapeHtml4(elmXpath);
		return String.format(GET_CSS_VALUE_BY_2_STRING_PARAMS_TEMPLATE, elmXpath, cssPropertyName);
	}

	/**
	 * The XPath is transformed for use inside a script. Unlike the other script calls, the locator
	 * value is passed as the first argument. Any exception prints its stack trace and returns "".
	 */
	public String getCssValue(STElementIdentity elm, String cssPropertyName) {
		try {
			String elmXpath = STXPathTransformers.transformScriptXpath(elm.stBy.value);

			final String script = generateGetCssScript(elmXpath, cssPropertyName);
			return mClient.hybridRunJavascript(elm.stBy.value, 0, script);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns the major version, the part before the first dot. For example, "14.2.1" gives 14.
	 * Any failure is logged and returns -1.
	 */
	public int getPlatformVersion() {

		try {
			final String version = mClient.getDeviceProperty("device.version");
			String[] numParts = version.split("\\.");
			String majorversion = numParts[0];
			return Integer.parseInt(majorversion.trim());
		} catch (Exception e) {
			mLog.out("Failed to get device platform version, " + e.getStackTrace());
			return -1;
		}
	}
}
