/*
 * Adapts the Appium AndroidDriver API to a SeeTest client. The HTTP WebDriver session that the
 * superclass would run is switched off: client start, session start and command execution are
 * overridden to do nothing or to return empty responses. Most public methods wrap a call to
 * STAndroidClientFacade between STLogger start and end calls, so every log entry is bracketed.
 * STAndroidState is shared by the driver, the facade and the navigation object, and holds the
 * adapted URL, the real capabilities, the current context and the app under test. Element lookups
 * turn each locator into an STAppiumBy and search from a root identity built for the current
 * context. Operations without a SeeTest counterpart log and then call
 * STExceptions.throwMethodNotSupportedException.
 */
package com.torlelin.appium;

import com.torlelin.client.Client;
import com.torlelin.client.log.ILogger;
import com.google.gson.JsonObject;

import io.appium.java_client.AppiumSetting;
import io.appium.java_client.DeviceActionShortcuts;
import io.appium.java_client.FindsByAccessibilityId;
import io.appium.java_client.FindsByAndroidUIAutomator;
import io.appium.java_client.HasAppStrings;
import io.appium.java_client.InteractsWithApps;
import io.appium.java_client.InteractsWithFiles;
import io.appium.java_client.MultiTouchAction;
import io.appium.java_client.PerformsTouchActions;
import io.appium.java_client.SwipeElementDirection;
import io.appium.java_client.TouchAction;
import io.appium.java_client.TouchShortcuts;
import io.appium.java_client.android.AndroidDeviceActionShortcuts;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.Connection;
import io.appium.java_client.android.HasNetworkConnection;
import io.appium.java_client.android.PushesFiles;
import io.appium.java_client.android.StartsActivity;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.ContextAware;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Rotatable;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.html5.Location;
import org.openqa.selenium.html5.LocationContext;
import org.openqa.selenium.interactions.HasInputDevices;
import org.openqa.selenium.interactions.Keyboard;
import org.openqa.selenium.interactions.Mouse;
import org.openqa.selenium.internal.FindsByClassName;
import org.openqa.selenium.internal.FindsByCssSelector;
import org.openqa.selenium.internal.FindsById;
import org.openqa.selenium.internal.FindsByLinkText;
import org.openqa.selenium.internal.FindsByName;
import org.openqa.selenium.internal.FindsByTagName;
import org.openqa.selenium.internal.FindsByXPath;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.ErrorHandler;
import org.openqa.selenium.remote.ExecuteMethod;
import org.openqa.selenium.remote.FileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;
import org.openqa.selenium.remote.internal.JsonToWebElementConverter;

/**
 *
 * {@link AndroidDriver} Implementation for SeeTest. To connect to a Cloud use
 * the getter method {@code getClient} to get the {@link Client} to manage cloud
 * devices.
 *
 */
@SuppressWarnings("unchecked")
public final class SeeTestAndroidDriver<T extends WebElement> extends AndroidDriver<T>
		implements WebDriver, JavascriptExecutor, FindsById, FindsByClassName, FindsByLinkText, FindsByName,
		FindsByCssSelector, FindsByTagName, FindsByXPath, HasInputDevices, HasCapabilities, TakesScreenshot,
		FindsByAccessibilityId<T>, PerformsTouchActions, ContextAware, Rotatable, LocationContext,
		DeviceActionShortcuts, TouchShortcuts, InteractsWithFiles, InteractsWithApps, HasAppStrings,
		FindsByAndroidUIAutomator<T>, AndroidDeviceActionShortcuts, HasNetworkConnection, PushesFiles,
		StartsActivity {
	/**
	 * Shared state that must exist before the facade and navigation are built, because both
	 * receive it. context() changes the context held here, and every later lookup, page-source
	 * read and drag reads that context.
	 */
	private final STAndroidState mState;
	/**
	 * Gateway to the SeeTest client. Nearly every device, app, element and close operation goes
	 * through it, and close() and quit() return the report folder from it.
	 */
	private final STAndroidClientFacade mClientFacade;
	private final WebDriver.Navigation mNavigation;
	private final Keyboard mKeyboard;
	private final Mouse mMouse;
	private final WebDriver.Options mOptions;
	/**
	 * Built from the final capabilities, so a replaced capability set from the adhoc file shapes
	 * its configuration. setLogger can swap its output sink later.
	 */
	private final STLogger mLog;
	/**
	 * Set only in the constructor from the adhoc file's "keep" property. quit() passes it to the
	 * facade's close call, while close() does not.
	 */
	private boolean keep = false;

	public SeeTestAndroidDriver(URL url, Capabilities caps) {
		// The superclass gets empty capabilities and the adapted URL. The real capabilities go
		// only into mState, which is why getCapabilities reads them from there.
		super(STUrl.adapt(url), new DesiredCapabilities());
		// Reassigned so that STAndroidState receives the same adapted URL the superclass was
		// given, not the caller's original.
		url = STUrl.adapt(url);
		// An adhoc.properties file in the mobile data folder overrides device and app selection.
		// Without the file, the caller's capabilities are used unchanged.
		File adhocFile = new File(getMobileDataFolder(), "adhoc.properties");
		if (adhocFile.exists()) {
			// The capabilities are copied into a HashMap so entries can be removed and replaced
			// before a new DesiredCapabilities is built from them.
			HashMap<String, Object> map = new HashMap<>();
			map.putAll(caps.asMap());
			try (FileReader fr = new FileReader(adhocFile)) {
				Properties props = new Properties();
				props.load(fr);
				// Only the exact lowercase string "true" enables keep. "TRUE", "yes" or a missing
				// property all leave it false.
				keep = "true".equals(props.getProperty("keep"));
				removeDeviceSet(map);
				removeAppSet(map);
				// The device is pinned by serial after the other device selectors are removed, so
				// this query is the only device selector left. For example, serial=ABC123 gives
				// the query @serialnumber='ABC123'.
				map.put("deviceQuery", "@serialnumber='" + props.getProperty("serial") + "'");
				caps = new DesiredCapabilities(map);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// The order is fixed: the state needs the logger, and the facade needs both the state and
		// the logger.
		this.mLog = new STLogger(caps);
		this.mState = new STAndroidState(url, caps, mLog);
		this.mClientFacade = new STAndroidClientFacade(mState, mLog);
		// The platform reported by the connected device is checked before any further setup. A
		// non-Android device closes the session through the facade first, so the device is
		// released before the exception propagates.
		String os = this.mClientFacade.getPlatformName();
		if (!"android".equalsIgnoreCase(os)) {
			mClientFacade.close(mState);
			throw new RuntimeException(
					"The locked device is not android device it is: " + os + ".Please set correct serial number");
		}
		this.mNavigation = STNavigation.newAndroidNavigation(mState, mClientFacade);
		mOptions = new STOptions(mClientFacade);
		mKeyboard = new STKeyboard(mClientFacade);
		mMouse = new STMouse();
		// The context-dependent property on the client is set from the initial context. context()
		// repeats this each time the context changes.
		this.mClientFacade.setIsInstrumentedContextProperty(mState.getContext());
		// An optional "orientation" capability is matched against ScreenOrientation.value()
		// ignoring case, so "landscape" selects LANDSCAPE. Non-string or unmatched values are
		// silently ignored.
		Object rot = caps.getCapability("orientation");
		if (rot != null && rot instanceof String) {
			for (ScreenOrientation orientation : ScreenOrientation.values()) {
				if (orientation.value().equalsIgnoreCase((String) rot)) {
					this.mClientFacade.rotate(orientation);
					break;
				}

			}

		}

		// A network virtualization profile is applied only when the capability exists. If applying
		// it fails, the session is closed and the message logged before the same exception is
		// rethrown, so construction fails.
		if (STCapUtils.allExist(caps, "nvProfile")) {
			try {
				String nvp = STCapUtils.getString(caps, "nvProfile");
				mClientFacade.setNvProfile(nvp);
			} catch (RuntimeException e) {
				mClientFacade.close(mState);
				mLog.out("Cannot set nv profile " + e.getMessage());
				throw e;

			}
		}
		// The app under test is launched last, after orientation and network conditions are in
		// place. launchApp() repeats this same call later.
		this.mClientFacade.launchApp(mState.aut, mLog);
	}

	/**
	 * A null locator yields null rather than an exception. The search starts from a root identity
	 * for the current context, so the same locator can find different elements after context() is
	 * called.
	 */
	private T findElementBy(STAppiumBy appiumBy) {
		if (appiumBy == null) {
			return null;
		}
		STElementIdentity rootElm = STElementIdentity.newRootInstance(mState.getContext());
		return (T) SeeTestAndroidElement.findElementBy(this, rootElm, mState, appiumBy, mClientFacade,
				SeeTestAndroidElement.class, mLog);
	}

	/**
	 * Mirrors findElementBy, but a null locator yields an empty mutable list instead of null.
	 */
	private List<T> findElementsBy(STAppiumBy appiumBy) {
		if (appiumBy == null) {
			return new ArrayList<>();
		}
		STElementIdentity rootElm = STElementIdentity.newRootInstance(mState.getContext());
		return SeeTestAndroidElement.findElementsBy(this, rootElm, mState, appiumBy, mClientFacade,
				SeeTestAndroidElement.class, mLog);
	}

	/**
	 * Without intent parameters, the four intent fields are passed to the facade as null. stopApp
	 * is forwarded as given.
	 */
	@Override
	public void startActivity(String appPackage, String appActivity, String appWaitPackage, String appWaitActivity,
			boolean stopApp)
			throws IllegalArgumentException
	{
		mLog.start("startActivity", "appPackage", appPackage, "appActivity", appActivity, "appWaitPackage",
				appWaitPackage, "appWaitActivity", appWaitActivity, "stopApp", stopApp);
		mClientFacade.startActivity(appPackage, appActivity, appWaitPackage, appWaitActivity, null, null, null, null,
				stopApp);
		mLog.end("startActivity");

	}

	/**
	 * Same as the stopApp overload, but stopApp is fixed to false.
	 */
	@Override
	public void startActivity(String appPackage, String appActivity, String appWaitPackage, String appWaitActivity)
			throws IllegalArgumentException {
		mLog.start("startActivity", "appPackage", appPackage, "appActivity", appActivity, "appWaitPackage",
				appWaitPackage, "appWaitActivity", appWaitActivity);
		mClientFacade.startActivity(appPackage, appActivity, appWaitPackage, appWaitActivity, null, null, null, null,
				false);
		mLog.end("startActivity");
	}

	/**
	 * Only package and activity are forwarded. Wait package, wait activity and all intent fields
	 * go as null, with stopApp false.
	 */
	@Override
	public void startActivity(String appPackage, String appActivity) throws IllegalArgumentException {
		mLog.start("startActivity", "appPackage", appPackage, "appActivity", appActivity);
		mClientFacade.startActivity(appPackage, appActivity, null, null, null, null, null, null, false);
		mLog.end("startActivity");
	}

	/**
	 * All intent fields are forwarded, and stopApp is fixed to false.
	 */
	@Override
	public void startActivity(String appPackage, String appActivity, String appWaitPackage, String appWaitActivity,
			String intentAction, String intentCategory, String intentFlags, String intentOptionalArgs)
			throws IllegalArgumentException {
		mLog.start("startActivity", "appPackage", appPackage, "appActivity", appActivity, "appWaitPackage",
				appWaitPackage, "appWaitActivity", appWaitActivity, "intentAction", intentAction, "intentCategory",
				intentCategory, "intentFlags", intentFlags, "intentOptionalArgs", intentOptionalArgs);
		mClientFacade.startActivity(appPackage, appActivity, appWaitPackage, appWaitActivity, intentAction,
				intentCategory, intentFlags, intentOptionalArgs, false);
		mLog.end("startActivity");

	}

	@Override
	public void startActivity(String appPackage, String appActivity, String appWaitPackage, String appWaitActivity,
			String intentAction, String intentCategory, String intentFlags, String optionalIntentArguments,
			boolean stopApp) throws IllegalArgumentException {
		mLog.start("startActivity", "appPackage", appPackage, "appActivity", appActivity, "appWaitPackage",
				appWaitPackage, "appWaitActivity", appWaitActivity, "intentAction", intentAction, "intentCategory",
				intentCategory, "intentFlags", intentFlags, "optionalIntentArguments", optionalIntentArguments,
				"stopApp", stopApp);
		mClientFacade.startActivity(appPackage, appActivity, appWaitPackage, appWaitActivity, intentAction,
				intentCategory, intentFlags, optionalIntentArguments, stopApp);
		mLog.end("startActivity");

	}

	/**
	 * The byte array is handed to the facade as received; this method does no encoding.
	 */
	@Override
	public void pushFile(String remotePath, byte[] base64Data) {
		mLog.start("pushFile", "remotePath", remotePath, "base64Data", base64Data);
		mClientFacade.pushFile(remotePath, base64Data);
		mLog.end("pushFile");
	}

	@Override
	public void pushFile(String remotePath, File file) throws IOException {
		mLog.start("pushFile", "remotePath", remotePath, "file", file);
		mClientFacade.pushFile(remotePath, file);
		mLog.end("pushFile");
	}

	@Override
	public void setConnection(Connection connection) {
		mLog.start("setConnection", "connection", connection);
		mClientFacade.setConnection(connection);
		mLog.end("setConnection");
	}

	/**
	 * The return value is computed inside the try, so the finally block writes the end entry after
	 * the facade call, even when that call throws.
	 */
	@Override
	public Connection getConnection() {
		try {
			mLog.start("getConnection");
			return mClientFacade.getConnection();
		} finally {
			mLog.end("getConnection");
		}
	}

	@Override
	public void pressKeyCode(int key) {
		mLog.start("pressKeyCode", "key", key);
		mClientFacade.pressKeyCode(key);
		mLog.end("pressKeyCode");
	}

	@Override
	public void pressKeyCode(int key, Integer metastate) {
		mLog.start("pressKeyCode", "key", key, "metastate", metastate);
		mClientFacade.pressKeyCode(key);
		mLog.end("pressKeyCode");
	}

	/**
	 * The unsupported-operation pattern: the start entry is logged, the helper is called, and the
	 * finally block still logs the end entry when the helper throws.
	 */
	@Override
	public void longPressKeyCode(int key) {
		try {
			mLog.start("longPressKeyCode", "key", key);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("longPressKeyCode");
		}

	}

	@Override
	public void longPressKeyCode(int key, Integer metastate) {
		try {

			mLog.start("longPressKeyCode", "key", key, "metastate", metastate);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("longPressKeyCode");
		}
	}

	/**
	 * UIAutomator selectors have no mapping here and go through the unsupported helper. The null
	 * return is reached only if that helper returns normally.
	 */
	@Override
	public T findElementByAndroidUIAutomator(String using) {
		try {
			mLog.start("findElementByAndroidUIAutomator", "using", using);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("findElementByAndroidUIAutomator");
		}
		return null;
	}

	@Override
	public List<T> findElementsByAndroidUIAutomator(String using) {
		try {
			mLog.start("findElementsByAndroidUIAutomator", "using", using);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("findElementsByAndroidUIAutomator");
		}
		return null;
	}

	@Override
	public Map<String, String> getAppStringMap() {
		try {
			mLog.start("getAppStringMap");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("getAppStringMap");
		}
		return null;
	}

	@Override
	public Map<String, String> getAppStringMap(String language) {
		try {
			mLog.start("getAppStringMap", "language", language);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("getAppStringMap");
		}
		return null;
	}

	@Override
	public Map<String, String> getAppStringMap(String language, String stringFile) {
		try {
			mLog.start("getAppStringMap", "language", language, "stringFile", stringFile);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("getAppStringMap");
		}
		return null;
	}

	/**
	 * Relaunches the same app under test that the constructor launched, taken from mState.aut.
	 */
	@Override
	public void launchApp() {
		mLog.start("launchApp");
		mClientFacade.launchApp(mState.aut, mLog);
		mLog.end("launchApp");
	}

	@Override
	public void installApp(String appPath) {
		mLog.start("installApp", "appPath", appPath);
		mClientFacade.installApp(appPath);
		mLog.end("installApp");
	}

	@Override
	public boolean isAppInstalled(String bundleId) {
		try {
			mLog.start("isAppInstalled", "bundleId", bundleId);
			return mClientFacade.isAppInstalled(bundleId);
		} finally {
			mLog.end("isAppInstalled");
		}
	}

	/**
	 * The log entry names the full activity of the app under test, and the reset is applied to
	 * that app.
	 */
	@Override
	public void resetApp() {
		mLog.start("resetApp", "app name", mState.aut.getFullActivityName());
		mClientFacade.resetApp(mState.aut);
		mLog.end("resetApp");
	}

	/**
	 * The app under test and the duration are passed together. This driver does no conversion of
	 * the seconds value.
	 */
	@Override
	public void runAppInBackground(int seconds) {
		mLog.start("runAppInBackground", "seconds", seconds);
		mClientFacade.runAppInBackground(mState.aut, seconds);
		mLog.end("runAppInBackground");
	}

	@Override
	public void removeApp(String bundleId) {
		mLog.start("removeApp", "bundleId", bundleId);
		mClientFacade.removeApp(bundleId);
		mLog.end("removeApp");
	}

	@Override
	public void closeApp() {
		mLog.start("closeApp");
		mClientFacade.closeApp(mState.aut);
		mLog.end("closeApp");
	}

	@Override
	public byte[] pullFile(String remotePath) {
		try {
			mLog.start("pullFile", "remotePath", remotePath);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("pullFile");
		}
		return null;
	}

	@Override
	public byte[] pullFolder(String remotePath) {
		try {
			mLog.start("pullFolder", "remotePath", remotePath);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("pullFolder");
		}
		return null;
	}

	/**
	 * Both zoom overloads map to the facade's zoomIn, at a point or on an element.
	 */
	@Override
	public void zoom(int x, int y) {
		mLog.start("zoom", "x", x, "y", y);
		mClientFacade.zoomIn(x, y);
		mLog.end("zoom");
	}

	@Override
	public void zoom(WebElement webElement) {
		mLog.start("zoom", "webElement", webElement);
		mClientFacade.zoomIn(webElement);
		mLog.end("zoom");
	}

	/**
	 * The try/finally keeps the log bracket closed when the facade's tap throws.
	 */
	@Override
	public void tap(int fingers, int x, int y, int duration) {
		try {
			mLog.start("tap", "fingers", fingers, "x", x, "y", y, "duration", duration);
			mClientFacade.tap(fingers, x, y, duration);
		} finally {
			mLog.end("tap");
		}
	}

	@Override
	public void tap(int fingers, WebElement element, int duration) {
		try {
			mLog.start("tap", "fingers", fingers, "webElement", element, "duration", duration);
			mClientFacade.tap(fingers, element, duration);
		} finally {
			mLog.end("tap");
		}
	}

	/**
	 * Overridden so that the inherited swipe helpers reach the SeeTest client through the facade,
	 * not the disabled command executor.
	 */
	@Override
	protected void doSwipe(int startx, int starty, int endx, int endy, int duration) {
		mLog.start("doSwipe", "startx", startx, "starty", starty, "endx", endx, "endy", endy, "duration", duration);
		mClientFacade.swipe(startx, starty, endx, endy, duration);
		mLog.end("doSwipe");
	}

	@Override
	public void swipe(int startx, int starty, int endx, int endy, int duration) {
		mLog.start("swipe", "startx", startx, "starty", starty, "endx", endx, "endy", endy, "duration", duration);
		mClientFacade.swipe(startx, starty, endx, endy, duration);
		mLog.end("swipe");
	}

	@Override
	public void pinch(int x, int y) {
		mLog.start("pinch", "x", x, "y", y);
		mClientFacade.pinch(x, y);
		mLog.end("pinch");
	}

	@Override
	public void pinch(WebElement webElement) {
		mLog.start("pinch", "webElement", webElement);
		mClientFacade.pinch(webElement);
		mLog.end("pinch");
	}

	@Override
	public void hideKeyboard() {
		mLog.start("hideKeyboard");
		mClientFacade.hideKeyboard();
		mLog.end("hideKeyboard");
	}

	@Override
	public Location location() {
		try {
			mLog.start("location");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("location");
		}
		return null;
	}

	/**
	 * Only setting the location is supported; location() above goes through the unsupported
	 * helper.
	 */
	@Override
	public void setLocation(Location location) {
		mLog.start("setLocation", "location", location);
		mClientFacade.setLocation(location);
		mLog.end("setLocation");
	}

	@Override
	public void rotate(ScreenOrientation orientation) {
		mLog.start("rotate", "orientation", orientation);
		mClientFacade.rotate(orientation);
		mLog.end("rotate");
	}

	@Override
	public ScreenOrientation getOrientation() {
		try {
			mLog.start("getOrientation");
			return mClientFacade.getOrientation();
		} finally {
			mLog.end("getOrientation");
		}
	}

	/**
	 * Every EContextType value is offered as an allowed context, and the state resolves the name
	 * against that set. The returned context is then pushed to the client's context-dependent
	 * property. The driver itself is returned, so calls can be chained.
	 */
	@Override
	public WebDriver context(String name) {
		try {
			mLog.start("context", "name", name);
			Set<STContext.EContextType> contextHandles = Arrays.stream(STContext.EContextType.values())
					.collect(Collectors.toSet());
			STContext newContext = mState.setContext(contextHandles, name);
			mClientFacade.setIsInstrumentedContextProperty(newContext);
			return this;
		} finally {
			mLog.end("context");
		}

	}

	/**
	 * Client context types are mapped to their Appium names. Because they are collected into a
	 * Set, types that share an Appium name appear once.
	 */
	@Override
	public Set<String> getContextHandles() {
		try {
			mLog.start("getContextHandles");
			return mClientFacade.getContextHandles().stream().map(STContext.EContextType::getAppiumName)
					.collect(Collectors.toSet());
		} finally {
			mLog.end("getContextHandles");
		}
	}

	/**
	 * Answered from local state without querying the device, so it reflects the last value that
	 * context() set.
	 */
	@Override
	public String getContext() {
		try {
			mLog.start("getContext");
			return mState.getAppiumContextName();
		} finally {
			mLog.end("getContext");
		}
	}

	/**
	 * Runs through the inherited implementation and returns the same action object it was given.
	 */
	@Override
	public TouchAction performTouchAction(TouchAction touchAction) {
		mLog.start("performTouchAction", "touchAction", touchAction);
		super.performTouchAction(touchAction);
		mLog.end("performTouchAction");
		return touchAction;
	}

	@Override
	public void performMultiTouchAction(MultiTouchAction multiAction) {
		mLog.start("performMultiTouchAction", "touchAction", "multiAction", multiAction);
		super.performMultiTouchAction(multiAction);
		mLog.end("performMultiTouchAction");
	}

	@Override
	public T findElementByAccessibilityId(String using) {
		try {
			mLog.start("findElementByAccessibilityId", "using", using);
			return findElementBy(STAppiumBy.accessibilityId(using));
		} finally {
			mLog.end("findElementByAccessibilityId");
		}
	}

	@Override
	public List<T> findElementsByAccessibilityId(String using) {
		try {
			mLog.start("findElementsByAccessibilityId", "using", using);
			return findElementsBy(STAppiumBy.accessibilityId(using));
		} finally {
			mLog.end("findElementsByAccessibilityId");
		}
	}

	/**
	 * The output type is passed through to the facade, which decides how to produce, for example,
	 * bytes, a file or base64.
	 */
	@Override
	public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {
		try {
			mLog.start("getScreenshotAs", "target", target);
			return this.mClientFacade.getScreenshotAs(target);
		} finally {
			mLog.end("getScreenshotAs");
		}
	}

	/**
	 * Read from mState, because the superclass was constructed with empty capabilities.
	 */
	@Override
	public Capabilities getCapabilities() {
		try {
			mLog.start("getCapabilities");
			return this.mState.getCapabilities();
		} finally {
			mLog.end("getCapabilities");
		}
	}

	/**
	 * Returns the single keyboard built in the constructor on every call, not a new instance.
	 */
	@Override
	public Keyboard getKeyboard() {
		try {
			mLog.start("getKeyboard");
			return this.mKeyboard;
		} finally {
			mLog.end("getKeyboard");
		}
	}

	@Override
	public Mouse getMouse() {
		try {
			mLog.start("getMouse");
			return this.mMouse;
		} finally {
			mLog.end("getMouse");
		}
	}

	/**
	 * All findElement(s)ByX methods below follow one pattern: build the matching STAppiumBy,
	 * delegate to the private lookup helpers, and bracket the call with log entries.
	 */
	@Override
	public T findElementByXPath(String using) {
		try {
			mLog.start("findElementByXPath", "using", using);
			return findElementBy(STAppiumBy.xpath(using));
		} finally {
			mLog.end("findElementByXPath");
		}
	}

	@Override
	public List<T> findElementsByXPath(String using) {
		try {
			this.mLog.start("findElementsByXPath", "using", using);
			return findElementsBy(STAppiumBy.xpath(using));

		} finally {
			mLog.end("findElementsByXPath");
		}
	}

	@Override
	public T findElementByTagName(String using) {
		this.mLog.start("findElementByTagName", "using", using);
		try {
			return this.findElementBy(STAppiumBy.tagName(using));
		} finally {
			mLog.end("findElementByTagName");
		}
	}

	@Override
	public List<T> findElementsByTagName(String using) {
		try {
			this.mLog.start("findElementsByTagName", "using", using);
			return findElementsBy(STAppiumBy.tagName(using));

		} finally {
			mLog.end("findElementsByTagName");
		}
	}

	@Override
	public T findElementByCssSelector(String using) {
		try {
			this.mLog.start("findElementByCssSelector", "using", using);
			return this.findElementBy(STAppiumBy.css(using));
		} finally {
			mLog.end("findElementByCssSelector");
		}
	}

	@Override
	public List<T> findElementsByCssSelector(String using) {
		try {
			this.mLog.start("findElementsByCssSelector", "using", using);
			return this.findElementsBy(STAppiumBy.css(using));
		} finally {
			mLog.end("findElementsByCssSelector");
		}
	}

	@Override
	public T findElementByName(String using) {
		try {
			this.mLog.start("findElementByName", "using", using);
			return this.findElementBy(STAppiumBy.name(using));
		} finally {
			mLog.end("findElementByName");
		}
	}

	@Override
	public List<T> findElementsByName(String using) {
		try {
			mLog.start("findElementsByName", "using", using);
			return findElementsBy(STAppiumBy.name(using));
		} finally {
			mLog.end("findElementsByName");
		}
	}

	@Override
	public T findElementByLinkText(String using) {
		try {
			mLog.start("findElementByLinkText", "using", using);
			return this.findElementBy(STAppiumBy.linkText(using));
		} finally {
			mLog.end("findElementByLinkText");
		}
	}

	@Override
	public List<T> findElementsByLinkText(String using) {
		try {
			mLog.start("findElementsByLinkText", "using", using);
			return findElementsBy(STAppiumBy.linkText(using));
		} finally {
			mLog.end("findElementsByLinkText");
		}
	}

	@Override
	public T findElementByPartialLinkText(String using) {
		try {
			mLog.start("findElementByPartialLinkText", "using", using);
			return this.findElementBy(STAppiumBy.partialLinkText(using));
		} finally {
			mLog.end("findElementByPartialLinkText");
		}
	}

	@Override
	public List<T> findElementsByPartialLinkText(String using) {
		try {
			mLog.start("findElementsByPartialLinkText", "using", using);
			return findElementsBy(STAppiumBy.partialLinkText(using));
		} finally {
			mLog.end("findElementsByPartialLinkText");
		}
	}

	@Override
	public T findElementByClassName(String using) {
		try {
			mLog.start("findElementByClassName", "using", using);
			return findElementBy(STAppiumBy.className(using));
		} finally {
			mLog.end("findElementByClassName");
		}
	}

	@Override
	public List<T> findElementsByClassName(String using) {
		try {
			mLog.start("findElementsByClassName", "using", using);
			return findElementsBy(STAppiumBy.className(using));
		} finally {
			mLog.end("findElementsByClassName");
		}
	}

	@Override
	public T findElementById(String using) {
		try {
			mLog.start("findElementById", "using", using);
			return findElementBy(STAppiumBy.id(using));
		} finally {
			mLog.end("findElementById");
		}
	}

	@Override
	public List<T> findElementsById(String using) {
		try {
			mLog.start("findElementsById", "using", using);
			return findElementsBy(STAppiumBy.id(using));
		} finally {
			mLog.end("findElementsById");
		}
	}

	/**
	 * The script and its arguments go to the facade's JavaScript execution. Only the script text
	 * is logged, not the arguments.
	 */
	@Override
	public Object executeScript(String script, Object... args) {
		try {
			mLog.start("executeScript", "script", script);
			return mClientFacade.executeJavaScript(script, args);
		} finally {
			mLog.end("executeScript");
		}
	}

	@Override
	public Object executeAsyncScript(String script, Object... args) {
		try {
			mLog.start("executeAsyncScript", "script", script);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("executeAsyncScript");
		}
		return null;
	}

	/**
	 * Delegates to the shared navigation object, so get(url) and navigate().to(url) take the same
	 * path.
	 */
	@Override
	public void get(String url) {
		mLog.start("get", "url", url);
		mNavigation.to(url);
		mLog.end("get");
	}

	@Override
	public String getCurrentUrl() {
		try {
			mLog.start("getCurrentUrl");
			return mClientFacade.getCurrentUrl();
		} finally {
			mLog.end("getCurrentUrl");
		}

	}

	@Override
	public String getTitle() {
		try {
			mLog.start("getTitle");
			return mClientFacade.getTitle();
		} finally {
			mLog.end("getTitle");
		}

	}

	/**
	 * The superclass hands the By to Selenium's By, which calls back into this driver's FindsByX
	 * overrides. Lookups therefore still end in findElementsBy here, while this method adds its
	 * own outer log bracket.
	 */
	@Override
	public List<T> findElements(By by) {
		try {
			mLog.start("findElements", "by", by);
			return super.findElements(by);
		} finally {
			mLog.end("findElements");
		}
	}

	@Override
	public T findElement(By by) {
		try {
			mLog.start("findElement", "by", by);
			return super.findElement(by);
		} finally {
			mLog.end("findElement");
		}
	}

	@Override
	public String getPageSource() {
		try {
			mLog.start("getPageSource");
			return this.mClientFacade.getPageSource(this.mState.getContext());
		} finally {
			mLog.end("getPageSource");
		}
	}

	/**
	 * The string form of a locator is converted by STAppiumBy.by, so both the strategy name and
	 * the value reach the SeeTest lookup.
	 */
	@Override
	public T findElement(String by, String using) {
		try {
			mLog.start("findElement", "by", by, "using", using);
			return findElementBy(STAppiumBy.by(by, using));
		} finally {
			mLog.end("findElement");
		}
	}

	/**
	 * Null until close() or quit() stores the folder returned by the facade.
	 */
	private String reportFolder = null;

	public String getReportFolder() {
		return reportFolder;
	}

	/**
	 * close() closes the session through the facade without the keep flag. quit() passes it.
	 */
	@Override
	public void close() {
		mLog.start("close");
		reportFolder = this.mClientFacade.close(this.mState);
		mLog.end("close");
	}

	@Override
	public void quit() {
		mLog.start("quit");
		reportFolder = this.mClientFacade.close(this.mState, keep);
		mLog.end("quit");
	}

	@Override
	public String getDeviceTime() {
		try {
			mLog.start("getDeviceTime");
			return this.mClientFacade.getDeviceTime();
		} finally {
			mLog.end("getDeviceTime");
		}
	}

	/**
	 * Handles are made up from list positions, not the tab ids themselves: three tabs give
	 * CDwindow-0, CDwindow-1 and CDwindow-2. The handles are therefore positional and can shift
	 * when the tab list changes.
	 */
	@Override
	public Set<String> getWindowHandles() {
		try {
			mLog.start("getWindowHandles");
			String[] tabIds = this.mClientFacade.getClient().getBrowserTabIdList();
			Set<String> set = new HashSet<String>();
			for (int i = 0; i < tabIds.length; i++) {
				set.add("CDwindow-" + i);
			}

			return set;
		} finally {
			mLog.end("getWindowHandles");
		}
	}

	/**
	 * Finds the position of the current tab id and returns the matching positional handle, as
	 * getWindowHandles builds them. If the current id is not in the list, it returns an empty
	 * string.
	 */
	@Override
	public String getWindowHandle() {
		try {
			mLog.start("getWindowHandle");
			String[] tabIds = this.mClientFacade.getClient().getBrowserTabIdList();
			String currentId = this.mClientFacade.getClient().getCurrentBrowserTabId();
			for (int i = 0; i < tabIds.length; i++) {
				if (tabIds[i].equals(currentId)) {
					return "CDwindow-" + i;
				}
			}

			return "";
		} finally {
			mLog.end("getWindowHandle");
		}

	}

	/**
	 * Each call creates a new locator bound to the current client and this driver.
	 */
	@Override
	public WebDriver.TargetLocator switchTo() {
		try {
			mLog.start("switchTo");
			return new STTargetLocator(this.mClientFacade.getClient(), this);
		} finally {
			mLog.end("switchTo");
		}

	}

	@Override
	public WebDriver.Navigation navigate() {
		try {
			mLog.start("navigate");
			return mNavigation;
		} finally {
			mLog.end("navigate");
		}
	}

	@Override
	public WebDriver.Options manage() {
		try {
			mLog.start("manage");
			return mOptions;
		} finally {
			mLog.end("manage");
		}

	}

	/**
	 * Never used for SeeTest elements; it only logs and calls the unsupported helper.
	 */
	@Override
	protected void setFoundBy(SearchContext context, WebElement element, String by, String using) {
		try {
			mLog.start("setFoundBy");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("setFoundBy");
		}

	}

	/**
	 * Left empty, so no JSON-to-element converter is ever installed. Elements come from
	 * SeeTestAndroidElement instead.
	 */
	@Override
	protected void setElementConverter(JsonToWebElementConverter converter) {
		// No need for Converting
	}

	@Override
	protected JsonToWebElementConverter getElementConverter() {
		// No need for converting
		return null;
	}

	@Override
	public void setLogLevel(Level level) {

		try {
			mLog.start("setLogLevel");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("setLogLevel");
		}
	}

	/**
	 * Any command the inherited code issues without parameters gets an empty-map response instead
	 * of going over the wire.
	 */
	@Override
	protected Response execute(String command) {

		Response r = new Response();
		r.setValue(new HashMap<>());
		return r;
	}

	@Override
	protected void log(SessionId sessionId, String commandName, Object toLog, RemoteWebDriver.When when) {
		STExceptions.throwMethodNotSupportedException();
	}

	/**
	 * The log bracket is labelled "log" rather than the method's own name.
	 */
	@Override
	public FileDetector getFileDetector() {
		try {
			mLog.start("log");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("log");
		}
		return null;
	}

	@Override
	public JsonObject getSettings() {
		try {
			mLog.start("getSettings");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("getSettings");
		}
		return null;
	}

	@Override
	protected void setSetting(AppiumSetting setting, Object value) {
		STExceptions.throwMethodNotSupportedException();
	}

	@Override
	public URL getRemoteAddress() {
		try {
			mLog.start("getRemoteAddress");
			return this.mClientFacade.getRemoteAddress();
		} finally {
			mLog.end("getRemoteAddress");
		}
	}

	@Override
	public Map<String, Object> getSessionDetails() {
		try {
			mLog.start("getSessionDetails");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("getSessionDetails");
		}
		return null;
	}

	/**
	 * The command name is logged, but the parameters are ignored and an empty-map response is
	 * returned. Inherited code that relies on execute therefore receives no device data.
	 */
	@Override
	public Response execute(String driverCommand, Map<String, ?> parameters) {
		try {
			mLog.start("execute", "driverCommand", driverCommand);

			Response r = new Response();
			r.setValue(new HashMap<>());
			return r;
		} finally {
			mLog.end("execute");
		}
	}

	@Override
	public ExecuteMethod getExecuteMethod() {
		try {
			mLog.start("getExecuteMethod");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("getExecuteMethod");
		}
		return null;
	}

	@Override
	public void endTestCoverage(String intent, String path) {
		try {
			mLog.start("endTestCoverage", "intent", intent, "path", path);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("endTestCoverage");
		}

	}

	/**
	 * Answered by the facade's focused-activity lookup.
	 */
	@Override
	public String currentActivity() {
		try {
			mLog.start("currentActivity");
			return this.mClientFacade.getFocusedActivityName();
		} finally {
			mLog.end("currentActivity");
		}
	}

	@Override
	public void openNotifications() {
		try {
			mLog.start("openNotifications");
			this.mClientFacade.openNotifications();
		} finally {
			mLog.end("openNotifications");
		}
	}

	@Override
	public boolean isLocked() {
		try {
			mLog.start("isLocked");
			return this.mClientFacade.isLocked();
		} finally {
			mLog.end("isLocked");
		}
	}

	@Override
	public void toggleLocationServices() {
		try {
			mLog.start("toggleLocationServices");
			this.mClientFacade.toggleLocationServices();
		} finally {
			mLog.end("toggleLocationServices");
		}

	}

	@Override
	public void ignoreUnimportantViews(Boolean compress) {
		try {
			mLog.start("ignoreUnimportantViews", "compress", compress);
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("ignoreUnimportantViews");
		}
	}

	@Override
	public void lockDevice() {
		try {
			mLog.start("lockDevice");
			mClientFacade.lock();
		} finally {
			mLog.end("lockDevice");
		}

	}

	@Override
	public void unlockDevice() {
		mLog.start("unlockDevice");
		mClientFacade.unlock();
		mLog.end("unlockDevice");
	}

	/**
	 * A new SessionId is built from the facade's session string on each call. toString also calls
	 * this method.
	 */
	@Override
	public SessionId getSessionId() {
		try {
			mLog.start("getSessionId");
			return new SessionId(this.mClientFacade.getSessionID());
		} finally {
			mLog.end("getSessionId");
		}
	}

	@Override
	public void setErrorHandler(ErrorHandler eh) {
		try {
			mLog.start("setErrorHandler");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("setErrorHandler");
		}
	}

	@Override
	public List<T> findElements(String by, String using) {
		try {
			mLog.start("findElements", "by", by, "using", using);
			return findElementsBy(STAppiumBy.by(by, using));
		} finally {
			mLog.end("findElements");
		}
	}

	@Override
	public CommandExecutor getCommandExecutor() {
		try {
			mLog.start("getCommandExecutor");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("getCommandExecutor");
		}
		return null;
	}

	@Override
	public ErrorHandler getErrorHandler() {
		try {
			mLog.start("getErrorHandler");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("getErrorHandler");
		}
		return null;
	}

	/**
	 * The 0 return is reached only if the unsupported helper returns normally.
	 */
	@Override
	public int getW3CStandardComplianceLevel() {
		try {
			mLog.start("getW3CStandardComplianceLevel");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("getW3CStandardComplianceLevel");
		}
		return 0;
	}

	@Override
	protected void setCommandExecutor(CommandExecutor commandExecutor) {
		try {
			mLog.start("setCommandExecutor");
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("setCommandExecutor");
		}
	}

	@Override
	public void setFileDetector(FileDetector fileDetector) {
		mLog.start("setFileDetector");
		try {
			STExceptions.throwMethodNotSupportedException();
		} finally {
			mLog.end("setFileDetector");
		}
	}

	@Override
	protected void setSessionId(String sessionId) {
		STExceptions.throwMethodNotSupportedException();

	}

	/**
	 * Left empty so the superclass never creates its own HTTP client, and all traffic goes through
	 * the facade's existing client.
	 */
	@Override
	protected void startClient() {
		/*
		 * Do not start client as we want to work with our existing client.
		 */

	}

	/**
	 * Both startSession overloads are empty. Any session-start call the superclass makes does
	 * nothing, which matters because it may happen before this class's fields are assigned.
	 */
	@Override
	protected void startSession(Capabilities capabilities) {

	}

	@Override
	protected void startSession(Capabilities desiredCapabilities, Capabilities requiredCapabilies) {

	}

	@Override
	protected void stopClient() {

	}

	/**
	 * Falls back to the superclass form when no capabilities are available. The platform is the
	 * device's, from the capabilities.
	 */
	@Override
	public String toString() {
		// getCapabilities reads mState and adds its own log entries. If that yields null, the
		// superclass string is used.
		Capabilities caps = getCapabilities();
		if (caps == null) {
			return super.toString();
		}

		// Example form: "SeeTestAndroidDriver: X on Y (Z)", where X is the browser name, Y the
		// platformName capability and Z the session id. The session id comes from a facade call.
		return String.format("%s: %s on %s (%s)", getClass().getSimpleName(), caps.getBrowserName(),
				caps.getCapability("platformName"), getSessionId());

	}

	/**
	 * Provides an access to SeeTest Cloud.
	 * 
	 * @return The {@link Client} which is used by the Driver to access the cloud
	 */
	public Client getClient() {
		try {
			mLog.start("getClient");
			return this.mClientFacade.getClient();
		} finally {
			mLog.end("getClient");
		}
	}

	/**
	 * Replaces only the output sink of the existing STLogger, so logging continues through the
	 * same mLog instance.
	 */
	public void setLogger(ILogger logger) {
		mLog.setLogger(logger);
	}

	public void deviceAction(String action) {
		mLog.start("deviceAction", "action", action);
		mClientFacade.deviceAction(action);
		mLog.end("deviceAction");
	}

	public void sleep(int ms) {
		mLog.start("sleep", "ms", ms);
		mClientFacade.sleep(ms);
		mLog.end("sleep");
	}

	/**
	 * The Selenium By is converted to an STAppiumBy and searched in the current context. The
	 * facade repeats swipes in the given direction until the element is found or maxSwipeRounds is
	 * reached, clicking it when doClick is true. Offset and delay are passed on but not logged.
	 */
	public void swipeWhileNotFound(By elementLocator, int offset, SwipeElementDirection direction, int duration,
			int delay, int maxSwipeRounds, boolean doClick) {
		mLog.start("swipeWhileNotFound", "elementLocator", elementLocator, "direction", direction, "duration", duration,
				"maxSwipeRounds", maxSwipeRounds, "doClick", doClick);
		STAppiumBy elementAppiumBy = STWebDriverSpy.spyBy(elementLocator);
		this.mClientFacade.swipeWhileNotFound(this.mState.getContext(), offset, elementAppiumBy, direction, duration,
				delay, maxSwipeRounds, doClick);
		mLog.end("swipeWhileNotFound");
	}

	/**
	 * Directional swipe by offset, unlike the coordinate-based swipe above.
	 */
	public void swipe(SwipeElementDirection direction, int offset, int duration) {

		mLog.start("swipe", "direction", direction, "offset", offset, "duration", duration);
		this.mClientFacade.swipe(direction, offset, duration);
		mLog.end("swipe");
	}

	/**
	 * The keys are joined into one string by STLogger.toString for the log entry, and the raw
	 * sequence goes to the facade's sendText.
	 */
	public void sendKeys(CharSequence... keysToSend) {
		mLog.start("sendKeys", "keysToSend", STLogger.toString(keysToSend));
		mClientFacade.sendText(keysToSend);
		mLog.end("sendKeys");
	}

	/**
	 * The element is resolved in the current context from a converted locator, then dragged by the
	 * given offsets.
	 */
	public void drag(By elementLocator, int offsetX, int offsetY) {
		mLog.start("drag", "elementLocator", elementLocator, "offsetX", offsetX, "offsetY", offsetY);
		STAppiumBy appiumBy = STWebDriverSpy.spyBy(elementLocator);
		mClientFacade.dragElement(mState.getContext(), appiumBy, offsetX, offsetY);
		mLog.end("drag");
	}

	public String getDevicesInformation() {
		try {
			mLog.start("getDevicesInformation");
			return this.mClientFacade.getDevicesInformation();
		} finally {
			mLog.end("getDevicesInformation");
		}
	}

	public void closeKeyboard() {
		try {
			mLog.start("closeKeyboard");
			this.mClientFacade.closeKeyboard();
		} finally {
			mLog.end("closeKeyboard");
		}
	}

	/**
	 * Applies the given network virtualization profile to the device.
	 * 
	 * @param profileName name of the network profile
	 */
	public void setNetworkConditions(String profileName) {
		// No log bracket is written. A failure surfaces straight from the facade call, and the
		// session is not closed here, unlike the profile set in the constructor.
		mClientFacade.setNvProfile(profileName);
	}

	/**
	 * Applies the given network virtualization profile to the device.
	 * 
	 * @param profileName name of the network profile
	 * @param durationMs  -will set the profile change to be during duration ms
	 */
	public void setNetworkConditions(String profileName, int durationMs) {
		mClientFacade.setNvProfile(profileName, durationMs);
	}

	/**
	 * Clears the network virtualization profile.
	 */
	public void clearNetworkConditions() {
		mClientFacade.clearNvProfile();
	}

	/**
	 * On any OS whose upper-cased name contains "WIN" the folder is %APPDATA%\.mobiledata.
	 * Elsewhere it is <user.home>/Library/Application Support/.mobiledata. If APPDATA is unset,
	 * getenv returns null and the File resolves to ".mobiledata" relative to the working
	 * directory.
	 */
	public static File getMobileDataFolder() {
		String osName = (System.getProperty("os.name")).toUpperCase();
		File mobileDataFolder;
		if (osName.contains("WIN")) {
			mobileDataFolder = new File(System.getenv("APPDATA"), ".mobiledata");
		} else {
			mobileDataFolder = new File(System.getProperty("user.home") + "/Library/Application " + "Support",
					".mobiledata");
		}
		return mobileDataFolder;
	}

	/**
	 * Removes every device-selection key the constructor knows about, so the deviceQuery added
	 * afterwards is the only selector left. Keys that are absent are simply skipped.
	 */
	public static void removeDeviceSet(Map<String, ?> map) {
		map.remove("deviceCategory");
		map.remove("deviceLocation");
		map.remove("deviceManufacture");
		map.remove("deviceModel");
		map.remove("deviceQuery");
		map.remove("deviceName");
		map.remove("udid");
	}

	/**
	 * Removes the app-selection keys, so an app named in the caller's capabilities does not reach
	 * the state built from the adhoc override.
	 */
	public static void removeAppSet(Map<String, ?> map) {
		map.remove("appPackage");
		map.remove("appActivity");
		map.remove("bundleId");
		map.remove("app");
	}
}
