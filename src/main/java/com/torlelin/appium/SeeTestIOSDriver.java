/*
 * Puts the Appium iOS driver API on top of STIOSClientFacade. The constructor may rewrite the
 * capabilities from an adhoc.properties file. It then builds an STiOSState shared with the facade
 * and checks that the device reports an iOS platform. After that it wires up the navigation,
 * options, keyboard and mouse helpers and launches the app held in mState.aut. Most public calls
 * are bracketed by mLog.start and mLog.end and forward to the facade. Element lookups turn a
 * locator into an STAppiumBy and search from a root identity built for the current context in
 * mState. context() changes that shared context, and close() or quit() store the report folder the
 * facade returns.
 */
package com.torlelin.appium;

import com.torlelin.client.Client;
import com.torlelin.client.log.ILogger;
import com.google.gson.JsonObject;

import io.appium.java_client.AppiumSetting;
import io.appium.java_client.DeviceActionShortcuts;
import io.appium.java_client.FindsByAccessibilityId;
import io.appium.java_client.FindsByIosUIAutomation;
import io.appium.java_client.HasAppStrings;
import io.appium.java_client.InteractsWithApps;
import io.appium.java_client.InteractsWithFiles;
import io.appium.java_client.MultiTouchAction;
import io.appium.java_client.PerformsTouchActions;
import io.appium.java_client.SwipeElementDirection;
import io.appium.java_client.TouchAction;
import io.appium.java_client.TouchShortcuts;
import io.appium.java_client.ios.IOSDeviceActionShortcuts;
import io.appium.java_client.ios.IOSDriver;

import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
 * Appium iOS driver whose calls go through a SeeTest client facade rather than the remote
 * WebDriver command channel. The base class is built with empty capabilities, and its session,
 * client and command hooks are overridden as no-ops or as unsupported. Most public calls are
 * wrapped in mLog.start/end so the log shows each driver method.
 */
public final class SeeTestIOSDriver<T extends WebElement>
        extends IOSDriver<T> implements WebDriver,
        JavascriptExecutor,
        FindsById,
        FindsByClassName,
        FindsByLinkText,
        FindsByName,
        FindsByCssSelector,
        FindsByTagName,
        FindsByXPath,
        HasInputDevices,
        HasCapabilities,
        TakesScreenshot,
        FindsByAccessibilityId<T>,
        PerformsTouchActions,
        ContextAware,
        Rotatable,
        LocationContext,
        DeviceActionShortcuts, TouchShortcuts, InteractsWithFiles, InteractsWithApps,
        HasAppStrings, IOSDeviceActionShortcuts, FindsByIosUIAutomation<T> {

    /**
     * Shared with the facade, the navigation helper and every element lookup. It holds the current
     * context, the capabilities and the aut value used by the launch, reset, close and background
     * calls.
     */
    private final STiOSState mState;
    /**
     * Receives almost all device work; constructed with the same mState, so both see the same
     * context.
     */
    private final STIOSClientFacade mClientFacade;
    /**
     * Built by STNavigation.newIOSNavigation; navigate() returns this same instance, and get()
     * goes through its to() method.
     */
    private final WebDriver.Navigation mNavigation;
    private final Keyboard mKeyboard;
    private final Mouse mMouse;
    /**
     * Returned as is by every manage() call; built on the facade, not on the base class.
     */
    private final WebDriver.Options mOptions;
    /**
     * Separate from the STLogger handed to mState, so setLogger changes only this instance.
     */
    private final STLogger mLog;
    /**
     * Becomes true only when adhoc.properties holds keep=true. It is passed to the facade by
     * quit() but not by close().
     */
    private boolean keep = false;


    /**
     * Builds the driver against the facade instead of a remote session. Any failure of the
     * platform check or the nvProfile step closes the facade before the exception leaves the
     * constructor.
     */
    public SeeTestIOSDriver(URL url, Capabilities caps) {
        // Java requires the super call first, so the URL is adapted here and again just below for
        // the local copy.
        super(STUrl.adapt(url), new DesiredCapabilities());

        // The adapted URL is the one stored in mState, matching what the base class received.
        url = STUrl.adapt(url);
        // The file is looked up in the same data folder the Android driver uses, and shares its
        // capability helpers.
        File adhocProperties = new File(SeeTestAndroidDriver.getMobileDataFolder(), "adhoc.properties");
        // When the file is absent, the caller's capabilities are used unchanged and keep stays
        // false.
        if(adhocProperties.exists()) {
            // Copies the capabilities into a mutable map so entries can be removed and the device
            // query added.
            HashMap<String, Object> map = new HashMap<>();
            map.putAll(caps.asMap());
            try (FileReader fr = new FileReader(adhocProperties)) {
                Properties props = new Properties();
                props.load(fr);
                // Only the exact lowercase string "true" counts; "TRUE" or a missing key gives
                // false.
                keep = "true".equals(props.getProperty("keep"));
                // The shared helpers prune the copied map before the serial-based query is added.
                SeeTestAndroidDriver.removeDeviceSet(map);
                SeeTestAndroidDriver.removeAppSet(map);
                String serial = props.getProperty("serial");
                // For serial=ABC123 this puts deviceQuery @serialnumber='ABC123', replacing any
                // deviceQuery the caller supplied.
                map.put("deviceQuery","@serialnumber='" + serial + "'");
                // The capabilities are replaced only when the whole block succeeds; an earlier
                // exception leaves caps as passed in.
                caps = new DesiredCapabilities(map);
            } catch (Exception e) {
                // A read or parse failure is printed and swallowed, so construction goes on with
                // the original caps. keep may already be set if the failure came after it was
                // read.
                e.printStackTrace();
            }
        }
        mLog = new STLogger(caps);
        // mState gets its own STLogger instance built from the same caps, not mLog.
        mState = new STiOSState(url, caps, new STLogger(caps));
        mClientFacade = new STIOSClientFacade(mState, mLog);

        {   //Get platform name of the locked device
            // The facade is asked which platform the device runs before any helper is built.
            String os = mClientFacade.getPlatformName();
            // The comparison ignores case, so "iOS" or "IOS_APP" pass while "android" fails.
            if (!"ios".equalsIgnoreCase(os) && !"ios_app".equalsIgnoreCase(os)) {
                // No driver object reaches the caller on this path, so the facade is closed here
                // before the throw.
                mClientFacade.close(mState);
                throw new RuntimeException("The locked device is not ios device " +
                        "it is: " + os + ".Please set correct serial number");
            }
        }
        mNavigation = STNavigation.newIOSNavigation(mState, mClientFacade);
        mOptions = new STOptions(mClientFacade);
        mKeyboard = new STKeyboard(mClientFacade);
        mMouse = new STMouse();


        // The platform version from the facade updates the automation name in mState.
        int version = mClientFacade.getPlatformVersion();
        mState.updateAutomationNameByPlatformVersion(version);
        // Pushes whatever context mState holds after the version update to the facade; context()
        // repeats this on each switch.
        mClientFacade.setIsInstrumentedContextProperty(mState.getContext());
        // An optional orientation capability is applied at start-up. A value that is not a String,
        // or that matches no orientation, is silently ignored.
        Object rot = caps.getCapability("orientation");
        if (rot != null && rot instanceof String) {
            for (ScreenOrientation orientation : ScreenOrientation.values()) {
                // The match ignores case against ScreenOrientation.value(), so "LANDSCAPE" selects
                // LANDSCAPE, whose value is "landscape".
                if (orientation.value().equalsIgnoreCase((String) rot)) {
                    mClientFacade.rotate(orientation);
                    break;
                }
            }
        }
        // The profile is set only when the nvProfile capability exists; on failure the facade is
        // closed, the message logged, and the same RuntimeException rethrown.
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

        // The app is launched as the last step of construction, with the same call the no-argument
        // launchApp() makes later.
        mClientFacade.launchApp(mState.aut, mLog);
    }

    @Override
    public T findElementByIosUIAutomation(String using) {
        try {
            mLog.start("findElementByIosUIAutomation",
                    "using", using
            );

            // The unsupported-method helper is called inside try so the finally block still logs
            // the end; the null return is reached only if the helper returns normally.
            STExceptions.throwMethodNotSupportedException();

        } finally {
            mLog.end("findElementByIosUIAutomation");
        }
        return null;
    }

    @Override
    public List<T> findElementsByIosUIAutomation(String using) {
        try {
            mLog.start("findElementsByIosUIAutomation",
                    "using", using
            );
            STExceptions.throwMethodNotSupportedException();

        } finally {
            mLog.end("findElementsByIosUIAutomation");
        }
        return null;
    }

    @Override
    public void hideKeyboard(String keyName) {
        mLog.start("hideKeyboard", "keyName", keyName);
        mClientFacade.hideKeyboard();
        mLog.end("hideKeyboard");
    }

    @Override
    public void hideKeyboard(String strategy, String keyName) {
        mLog.start("hideKeyboard", "strategy", strategy, "keyName", keyName);
        mClientFacade.hideKeyboard();
        mLog.end("hideKeyboard");
    }

    @Override
    public void shake() {
        mLog.start("shake");
        mClientFacade.shake();
        mLog.end("shake");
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
            mLog.start("getAppStringMap",
                    "language", language,
                    "stringFile", stringFile
            );
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("getAppStringMap");
        }
        return null;
    }

    @Override
    public void launchApp() {
        mLog.start("launchApp");
        mClientFacade.launchApp(mState.aut, mLog);
        mLog.end("launchApp");
    }


    @Override
    public void installApp(final String appPath) {
        mLog.start("installApp", "appPath", appPath);
        mClientFacade.installApp(appPath);
        mLog.end("installApp");
    }

    @Override
    public boolean isAppInstalled(final String bundleId) {
        try {
            mLog.start("isAppInstalled",
                    "bundleId", bundleId
            );
            return mClientFacade.isAppInstalled(bundleId);

        } finally {
            mLog.end("isAppInstalled");
        }
    }

    @Override
    public void resetApp() {
        mLog.start("resetApp",
                "bundleId", mState.aut.bundleId);
        mClientFacade.resetApp(mState.aut);
        mLog.end("resetApp");
    }

    @Override
    public void runAppInBackground(int seconds) {
        mLog.start("runAppInBackground",
                "seconds", seconds
        );
        mClientFacade.runAppInBackgorund(mState.aut, seconds);
        mLog.end("runAppInBackground");
    }

    @Override
    public void removeApp(String bundleId) {
        mLog.start("removeApp",
                "bundleId", bundleId
        );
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
            mLog.start("pullFile",
                    "remotePath", remotePath
            );
            STExceptions.throwMethodNotSupportedException();

        } finally {
            mLog.end("pullFile");
        }
        return null;
    }

    @Override
    public byte[] pullFolder(String remotePath) {
        try {
            mLog.start("pullFolder",
                    "remotePath", remotePath
            );
            STExceptions.throwMethodNotSupportedException();

        } finally {
            mLog.end("pullFolder");
        }
        return null;
    }

    @Override
    public void zoom(final int x, final int y) {
        mLog.start("zoom", "x", x, "y", y);
        mClientFacade.zoomIn(x, y);
        mLog.end("zoom");
    }

    @Override
    public void zoom(WebElement element) {
        mLog.start("zoom", "webElement", element);
        mClientFacade.zoomIn(element);
        mLog.end("zoom");
    }

    @Override
    public void tap(final int fingers, final int x, final int y, final int duration) {
        try {
            mLog.start("tap",
                    "fingers", fingers,
                    "x", x,
                    "y", y,
                    "duration", duration
            );
            mClientFacade.tap(fingers, x, y, duration);
        } finally {
            mLog.end("tap");
        }
    }

    @Override
    public void tap(final int fingers, final WebElement element, final int duration) {
        try {
            mLog.start("tap",
                    "fingers", fingers,
                    "element", element,
                    "duration", duration
            );
            mClientFacade.tap(fingers, element, duration);
        } finally {
            mLog.end("tap");
        }
    }

    @Override
    public void swipe(final int startx, final int starty, final int endx, final int endy, final int duration) {
        mLog.start("swipe",
                "startx", startx,
                "starty", starty,
                "endx", endx,
                "endy", endy,
                "duration", duration
        );
        mClientFacade.swipe(startx, starty, endx, endy, duration);
        mLog.end("swipe");
    }

    /**
     * Protected hook from the base class; it reaches the same facade swipe as the public method
     * but writes no log entries.
     */
    @Override
    protected void doSwipe(final int startx, final int starty, final int endx, final int endy, final int duration) {
        mClientFacade.swipe(startx, starty, endx, endy, duration);

    }

    @Override
    public void pinch(final int x, final int y) {
        mLog.start("pinch",
                "x", x,
                "y", y
        );
        mClientFacade.pinch(x, y);
        mLog.end("pinch");

    }

    @Override
    public void pinch(WebElement element) {
        mLog.start("pinch",
                "element", element
        );
        mClientFacade.pinch(element);
        mLog.end("pinch");

    }

    @Override
    public void hideKeyboard() {
        mLog.start("hideKeyboard");
        mClientFacade.hideKeyboard();
        mLog.end("hideKeyboard");
    }

    @Override
    public String getDeviceTime() {
        try {
            mLog.start("getDeviceTime");
            return mClientFacade.getDeviceTime();
        } finally {
            mLog.end("getDeviceTime");
        }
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

    @Override
    public void setLocation(Location location) {
        mLog.start("setLocation",
                "location", location
        );
        mClientFacade.setLocation(location);
        mLog.end("setLocation");
    }

    @Override
    public void rotate(ScreenOrientation orientation) {
        mLog.start("rotate",
                "orientation", orientation
        );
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

    @Override
    public WebDriver context(String name) {
        try {
            mLog.start("context",
                    "name", name
            );
            // Every EContextType value is offered, and mState.setContext picks the one matching
            // name.
            final Set<STContext.EContextType> contextHandles =
                    Arrays.stream(STContext.EContextType.values()).collect(Collectors.toSet());
            STContext newContext = mState.setContext(contextHandles, name);
            // The facade is told about the new context right away, as the constructor does for the
            // first one.
            mClientFacade.setIsInstrumentedContextProperty(newContext);
            // Returns this driver so calls can be chained after the switch.
            return this;
        } finally {
            mLog.end("context");
        }

    }

    @Override
    public Set<String> getContextHandles() {
        try {
            mLog.start("getContextHandles");
            return mClientFacade.getContextHandles()
                    .stream()
                    .map(STContext.EContextType::getAppiumName)
                    .collect(Collectors.toSet());
        } finally {
            mLog.end("getContextHandles");
        }
    }

    @Override
    public String getContext() {
        try {
            mLog.start("getContext");
            return mState.getAppiumContextName();
        } finally {
            mLog.end("getContext");
        }
    }


    @Override
    public TouchAction performTouchAction(TouchAction touchAction) {
        mLog.start("performTouchAction",
                "touchAction", touchAction
        );
        super.performTouchAction(touchAction);
        mLog.end("performTouchAction");
        return touchAction;
    }

    @Override
    public void performMultiTouchAction(final MultiTouchAction multiAction) {
        mLog.start("performMultiTouchAction",
                "multiAction", multiAction
        );
        super.performMultiTouchAction(multiAction);
        mLog.end("performMultiTouchAction");
    }

    @Override
    public T findElementByAccessibilityId(final String using) {
        try {
            mLog.start("findElementByAccessibilityId",
                    "using", using
            );
            return findElementBy(STAppiumBy.accessibilityId(using));
        } finally {
            mLog.end("findElementByAccessibilityId");
        }
    }

    @Override
    public List<T> findElementsByAccessibilityId(final String using) {
        try {
            mLog.start("findElementsByAccessibilityId",
                    "using", using
            );
            return findElementsBy(STAppiumBy.accessibilityId(using));
        } finally {
            mLog.end("findElementsByAccessibilityId");
        }
    }

    @Override
    public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {
        try {
            mLog.start("getScreenshotAs",
                    "target", target
            );

            return mClientFacade.getScreenshotAs(target);

        } finally {
            mLog.end("getScreenshotAs");
        }
    }

    @Override
    public Capabilities getCapabilities() {
        try {
            mLog.start("getCapabilities");
            return mState.getCapabilities();
        } finally {
            mLog.end("getCapabilities");
        }
    }

    @Override
    public Keyboard getKeyboard() {
        try {
            mLog.start("getKeyboard");
            return mKeyboard;
        } finally {
            mLog.end("getKeyboard");
        }
    }

    @Override
    public Mouse getMouse() {
        try {
            mLog.start("getMouse");
            return mMouse;
        } finally {
            mLog.end("getMouse");
        }
    }

    /**
     * Common single-element path. A null locator returns null without a search; otherwise the
     * search starts at a root identity for the current context.
     */
    private T findElementBy(final STAppiumBy appiumBy) {
        if (appiumBy == null) {
            return null;
        }

        final STElementIdentity rootElm = STElementIdentity.newRootInstance(mState.getContext());
        // The unchecked cast to T holds because SeeTestIOSElement.class is the element class
        // requested.
        return (T) SeeTestIOSElement.findElementBy(this, rootElm, appiumBy, mClientFacade,
                SeeTestIOSElement.class, mLog);

    }

    /**
     * A null locator gives an empty mutable list rather than null, so callers can iterate safely.
     */
    private List<T> findElementsBy(final STAppiumBy appiumBy) {
        if (appiumBy == null) {
            return new ArrayList<>();
        }

        final STElementIdentity rootElm = STElementIdentity.newRootInstance(mState.getContext());
        return SeeTestIOSElement.findElementsBy(this, rootElm, appiumBy, mClientFacade,
                SeeTestIOSElement.class, mLog);
    }


    @Override
    public T findElementByXPath(String using) {
        try {
            mLog.start("findElementByXPath", "using", using);
            // Each By* finder below maps its strategy to the matching STAppiumBy factory and goes
            // through findElementBy or findElementsBy.
            return findElementBy(STAppiumBy.xpath(using));
        } finally {
            mLog.end("findElementByXPath");
        }
    }

    @Override
    public List<T> findElementsByXPath(String using) {
        try {
            mLog.start("findElementsByXPath", "using", using);
            return findElementsBy(STAppiumBy.xpath(using));
        } finally {
            mLog.end("findElementsByXPath");
        }
    }

    @Override
    public T findElementByTagName(String using) {
        try {
            mLog.start("findElementByTagName", "using", using);
            return findElementBy(STAppiumBy.tagName(using));
        } finally {
            mLog.end("findElementByTagName");
        }
    }

    @Override
    public List<T> findElementsByTagName(final String using) {
        try {
            mLog.start("findElementsByTagName",
                    "using", using);
            return findElementsBy(STAppiumBy.tagName(using));
        } finally {
            mLog.end("findElementsByTagName");
        }
    }

    @Override
    public T findElementByCssSelector(String using) {
        try {
            mLog.start("findElementByCssSelector",
                    "using", using);
            // CSS and link-text locators are passed through the same way; what they match depends
            // on STAppiumBy and the facade.
            return findElementBy(STAppiumBy.css(using));
        } finally {
            mLog.end("findElementByCssSelector");
        }
    }

    @Override
    public List<T> findElementsByCssSelector(final String using) {
        try {
            mLog.start("findElementsByCssSelector",
                    "using", using);
            return findElementsBy(STAppiumBy.css(using));
        } finally {
            mLog.end("findElementsByCssSelector");
        }
    }

    @Override
    public T findElementByName(String using) {
        try {
            mLog.start("findElementByName",
                    "using", using);
            return findElementBy(STAppiumBy.name(using));
        } finally {
            mLog.end("findElementByName");
        }
    }

    @Override
    public List<T> findElementsByName(final String using) {
        try {
            mLog.start("findElementsByName",
                    "using", using
            );
            return findElementsBy(STAppiumBy.name(using));
        } finally {
            mLog.end("findElementsByName");
        }
    }

    @Override
    public T findElementByLinkText(String using) {
        try {
            mLog.start("findElementByLinkText",
                    "using", using
            );
            return findElementBy(STAppiumBy.linkText(using));
        } finally {
            mLog.end("findElementByLinkText");
        }
    }

    @Override
    public List<T> findElementsByLinkText(final String using) {
        try {
            mLog.start("findElementsByLinkText",
                    "using", using
            );
            return findElementsBy(STAppiumBy.linkText(using));
        } finally {
            mLog.end("findElementsByLinkText");
        }
    }

    @Override
    public T findElementByPartialLinkText(String using) {
        try {
            mLog.start("findElementByPartialLinkText",
                    "using", using
            );
            return findElementBy(STAppiumBy.partialLinkText(using));
        } finally {
            mLog.end("findElementByPartialLinkText");
        }
    }

    @Override
    public List<T> findElementsByPartialLinkText(final String using) {
        try {
            mLog.start("findElementsByPartialLinkText",
                    "using", using);
            return findElementsBy(STAppiumBy.partialLinkText(using));
        } finally {
            mLog.end("findElementsByPartialLinkText");
        }
    }

    @Override
    public T findElementByClassName(String using) {
        try {
            mLog.start("findElementByClassName",
                    "using", using
            );
            return findElementBy(STAppiumBy.className(using));
        } finally {
            mLog.end("findElementByClassName");
        }
    }

    @Override
    public List<T> findElementsByClassName(final String using) {
        try {
            mLog.start("findElementsByClassName",
                    "using", using);
            return findElementsBy(STAppiumBy.className(using));
        } finally {
            mLog.end("findElementsByClassName");
        }
    }

    @Override
    public T findElementById(String using) {
        try {
            mLog.start("findElementById",
                    "using", using);
            return findElementBy(STAppiumBy.id(using));
        } finally {
            mLog.end("findElementById");
        }
    }

    @Override
    public List<T> findElementsById(final String using) {
        try {
            mLog.start("findElementsById",
                    "using", using
            );
            return findElementsBy(STAppiumBy.id(using));
        } finally {
            mLog.end("findElementsById");
        }
    }

    @Override
    public Object executeScript(final String script, final Object... args) {
        try {
            mLog.start("executeScript",
                    "script", script
            );
            return mClientFacade.executeJavaScript(script, args);
        } finally {
            mLog.end("executeScript");
        }
    }

    @Override
    public Object executeAsyncScript(String script, Object... args) {
        try {
            mLog.start("executeAsyncScript");
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("executeAsyncScript");
        }
        return null;
    }

    @Override
    public void get(String url) {
        try {
            mLog.start("get",
                    "url", url
            );
            // Routed through the same mNavigation instance that navigate() returns.
            mNavigation.to(url);
        } finally {
            mLog.end("get");
        }
    }

    @Override
    public String getCurrentUrl() {
        try {
            mLog.start("getCurrentUrl");
            // The URL and title below come from the facade, not from the base class.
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

    @Override
    public List<T> findElements(final By by) {
        try {
            mLog.start("findElements",
                    "by", by
            );
            return super.findElements(by);
        } finally {
            mLog.end("findElements");
        }
    }

    @Override
    public T findElement(By by) {
        try {
            mLog.start("findElement",
                    "by", by);
            return super.findElement(by);
        } finally {
            mLog.end("findElement");
        }
    }

    @Override
    public String getPageSource() {
        try {
            mLog.start("getPageSource");
            // The page source is fetched for the current context held in mState.
            return mClientFacade.getPageSource(mState.getContext());
        } finally {
            mLog.end("getPageSource");
        }
    }

    /**
     * Stays null until close() or quit() stores the facade's return value; both overwrite it.
     */
    String reportFolder = null;

    public String getReportFolder() {
        return reportFolder;
    }

    @Override
    public void close() {
        mLog.start("close");
        // close() ends the facade session without the keep flag.
        reportFolder = mClientFacade.close(mState);
        mLog.end("close");
    }

    @Override
    public void quit() {
        mLog.start("quit");
        // quit() passes keep. With keep=true from adhoc.properties the call is close(mState,
        // true), and the folder is appended to the end log label.
        reportFolder = mClientFacade.close(mState, keep);
        mLog.end("quit" + " " + reportFolder);
    }

    @Override
    public Set<String> getWindowHandles() {
        try {
            mLog.start("getWindowHandles");
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("getWindowHandles");
        }
        return null;
    }

    @Override
    public String getWindowHandle() {
        try {
            mLog.start("getWindowHandle");
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("getWindowHandle");
        }
        return null;
    }

    @Override
    public WebDriver.TargetLocator switchTo() {
        try {
            mLog.start("switchTo");
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("switchTo");
        }
        return null;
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

    @Override
    protected void setFoundBy(SearchContext context, WebElement element, String by, String using) {
        STExceptions.throwMethodNotSupportedException();
    }

    @Override
    protected void setElementConverter(JsonToWebElementConverter converter) {
        // not needed.
    }

    @Override
    protected JsonToWebElementConverter getElementConverter() {
        STExceptions.throwMethodNotSupportedException();
        return null;
    }

    @Override
    public void setLogLevel(Level level) {
        try {
            mLog.start("setLogLevel",
                    "level", level
            );
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("setLogLevel");
        }
    }

    @Override
    protected Response execute(String command) {
        Response r = new Response();
        r.setValue(new HashMap<String,Object>());
        return r;
    }

    @Override
    protected void log(SessionId sessionId, String commandName, Object toLog, RemoteWebDriver.When when) {
        STExceptions.throwMethodNotSupportedException();
    }

    @Override
    public FileDetector getFileDetector() {
        try {
            mLog.start("getFileDetector");
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("getFileDetector");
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
        try{
            mLog.start("getRemoteAddress");
            return mClientFacade.getRemoteAddress();
        }finally {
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


    @Override
    public Response execute(String driverCommand, Map<String, ?> parameters) {
        try {
            mLog.start("execute",
                    "driverCommand",driverCommand,
                    "parameters",parameters);
            Response r = new Response();
            r.setValue(new HashMap<String,Object>());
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
    public void lockDevice(int seconds) {
        mLog.start("lockDevice");
        mClientFacade.lock(seconds);
        mLog.end("lockDevice");
    }

    @Override
    public SessionId getSessionId() {
        try {
            mLog.start("getSessionId");
            return new SessionId(mClientFacade.getSessionID());
        } finally {
            mLog.end("getSessionId");
        }
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        try {
            mLog.start("setErrorHandler",
                    "handler", handler
            );
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("setErrorHandler");
        }
    }

    @Override
    public List<T> findElements(String by, String using) {
        try {
            mLog.start("findElements",
                    "by", by,
                    "using", using
            );
            return findElementsBy(STAppiumBy.by(by, using));
        } finally {
            mLog.end("findElements");
        }

    }

    @Override
    public T findElement(String by, String using) {
        try {
            mLog.start("findElement",
                    "by", by,
                    "using", using
            );
            return findElementBy(STAppiumBy.by(by, using));
        } finally {
            mLog.end("findElement");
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

    @Override
    public int getW3CStandardComplianceLevel() {
        try {
            // The 0 return is reached only if the helper returns normally.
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
            mLog.start("setCommandExecutor",
                    "commandExecutor", commandExecutor
            );
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("setCommandExecutor");
        }
    }

    @Override
    public void setFileDetector(FileDetector fileDetector) {
        try {
            mLog.start("setFileDetector",
                    "fileDetector", fileDetector
            );
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("setFileDetector");
        }
    }

    @Override
    protected void setSessionId(String sessionId) {
        try {
            mLog.start("setSessionId",
                    "sessionId", sessionId
            );
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.end("setSessionId");
        }
    }

    @Override
    protected void startClient() {
        // not needed.
    }

    @Override
    protected void startSession(Capabilities capabilities) {
        // not needed.
    }

    @Override
    protected void startSession(Capabilities desiredCapabilities, Capabilities requiredCapabilies) {
        // not needed.
    }

    @Override
    protected void stopClient() {
        // not needed.
    }

    @Override
    public String toString() {
        final Capabilities caps = getCapabilities();
        if (caps == null) {
            return super.toString();
        }

        return String.format("%s: %s on %s (%s)",
                getClass().getSimpleName(),
                caps.getBrowserName(),
                caps.getCapability("platformName"),
                getSessionId());
    }

    /**
     * Hands out the underlying Client; calls made on it directly bypass mLog.
     */
    public Client getClient() {
        try {
            mLog.start("getClient");
            return mClientFacade.getClient();
        } finally {
            mLog.end("getClient");
        }
    }

    /**
     * Changes the target of mLog only; the STLogger inside mState keeps its own setup.
     */
    public void setLogger(ILogger logger) {
        mLog.setLogger(logger);
    }


    /**
     * Launches any bundle through the facade's String overload, unlike launchApp(), which uses
     * mState.aut.
     */
    public void launchApp(String bundleId) {
        try {
            mLog.start("launchApp",
                    "bundleId", bundleId
            );
            mClientFacade.launchApp(bundleId);
        } finally {
            mLog.end("launchApp");
        }
    }

    /**
     * The action string is passed to the facade unchanged.
     */
    public void deviceAction(String action){
        mLog.start("deviceAction",
                "action", action
        );
        mClientFacade.deviceAction(action);
        mLog.end("deviceAction");
    }


    /**
     * The wait runs through the facade rather than a local Thread.sleep, so it is logged as a
     * driver step.
     */
    public void sleep(int ms){
        mLog.start("sleep",
                "ms", ms
        );
        mClientFacade.sleep(ms);
        mLog.end("sleep");
    }

    public void swipeWhileNotFound(By elementLocator, int offset, SwipeElementDirection direction,
                                   int duration, int delay, int maxSwipeRounds, boolean doClick) {
        mLog.start("swipeWhileNotFound",
                "elementLocator", elementLocator,
                "direction", direction,
                "duration", duration,
                "maxSwipeRounds", maxSwipeRounds,
                "doClick", doClick);
        // The Selenium By is turned into an STAppiumBy, and the search runs in the current context
        // of mState.
        final STAppiumBy elementAppiumBy = STWebDriverSpy.spyBy(elementLocator);
        mClientFacade.swipeWhileNotFound(mState.getContext(), offset, elementAppiumBy, direction,
                duration, delay, maxSwipeRounds, doClick);
        mLog.end("swipeWhileNotFound");
    }

    /**
     * Text goes to the facade's sendText for whatever has focus, not to a located element.
     */
    public void sendKeys(CharSequence... keysToSend) {
        mLog.start("sendKeys",
                "keysToSend", STLogger.toString(keysToSend)
        );
        mClientFacade.sendText(keysToSend);
        mLog.end("sendKeys");
    }

    public void drag(By elementLocator, int offsetX, int offsetY) {
        mLog.start("drag",
                "elementLocator", elementLocator,
                "offsetX", offsetX,
                "offsetY", offsetY
        );
        // The locator is converted the same way as in swipeWhileNotFound and dragged by the given
        // offsets in the current context.
        STAppiumBy appiumBy = STWebDriverSpy.spyBy(elementLocator);
        mClientFacade.dragElement(mState.getContext(), appiumBy, offsetX, offsetY);
        mLog.end("drag");
    }

    public void swipe(SwipeElementDirection direction, int offset, int duration){
        // This overload swipes by direction and offset, while the coordinate overload takes
        // explicit start and end points.
        mLog.start("swipe",
                "direction", direction,
                "offset", offset,
                "duration", duration
        );
        mClientFacade.swipe(direction, offset, duration);
        mLog.end("swipe");
    }

    public String getDevicesInformation() {
        try {
            mLog.start("getDevicesInformation");
            return mClientFacade.getDevicesInformation();
        }finally {
            mLog.end("getDevicesInformation");
        }
    }

    public void closeKeyboard() {
        // Uses the facade's closeKeyboard, a separate call from the hideKeyboard that all
        // hideKeyboard overloads share.
        try {
            mLog.start("closeKeyboard");
            mClientFacade.closeKeyboard();
        }finally {
            mLog.end("closeKeyboard");
        }

    }

    /**
     * The network methods write no log entries. This one uses the same setNvProfile call the
     * constructor makes for the nvProfile capability.
     */
    public void setNetworkConditions(String profileName) {
        mClientFacade.setNvProfile(profileName);
    }

    /**
     * Adds a duration in milliseconds to the profile call.
     */
    public void setNetworkConditions(String profileName, int durationMs) {
        mClientFacade.setNvProfile(profileName, durationMs);
    }

    /**
     * Clears whatever profile was set earlier, whether from the constructor or the methods above.
     */
    public void clearNetworkConditions() {
        mClientFacade.clearNvProfile();
    }


}
