/*
 * Wraps an Android UI element that is located and driven through an STAndroidClientFacade instead
 * of a remote WebDriver session. Each element holds an identity, the facade that performs device
 * actions, the owning driver, shared state and a logger. The finder methods turn their locator
 * into an STAppiumBy and go through the static findElementBy or findElementsBy, which build
 * identities under this element's identity and wrap each match in a new element that shares the
 * same facade, state and logger. Most other methods log entry, delegate to the facade with this
 * element's identity, and log exit, while several inherited operations call
 * STExceptions.throwMethodNotSupportedException.
 */
package com.torlelin.appium;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.FindsByAndroidUIAutomator;
import io.appium.java_client.IllegalCoordinatesException;
import io.appium.java_client.MobileElement;
import io.appium.java_client.SwipeElementDirection;
import io.appium.java_client.TouchableElement;
import io.appium.java_client.android.AndroidElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.internal.Coordinates;
import org.openqa.selenium.internal.FindsByClassName;
import org.openqa.selenium.internal.FindsByCssSelector;
import org.openqa.selenium.internal.FindsById;
import org.openqa.selenium.internal.FindsByLinkText;
import org.openqa.selenium.internal.FindsByName;
import org.openqa.selenium.internal.FindsByTagName;
import org.openqa.selenium.internal.FindsByXPath;
import org.openqa.selenium.internal.HasIdentity;
import org.openqa.selenium.internal.Locatable;
import org.openqa.selenium.internal.WrapsDriver;
import org.openqa.selenium.remote.FileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;

/**
 * Final element type returned as MobileElement by every finder here; its state is fixed at
 * construction because all five injected fields are final.
 */
public final class SeeTestAndroidElement extends AndroidElement implements WebElement, FindsByLinkText, FindsById, FindsByName,
        FindsByTagName, FindsByClassName, FindsByCssSelector, FindsByXPath, WrapsDriver, Locatable, HasIdentity, TakesScreenshot,
        TouchableElement<MobileElement>, FindsByAndroidUIAutomator<MobileElement> {

    /**
     * Identity passed to almost every facade call and used as the parent scope for child searches;
     * equals, hashCode and toString read its stBy and appiumBy parts.
     */
    private final STElementIdentity mMyIdentity;
    private final STAndroidClientFacade mClientFacade;
    private final AppiumDriver<?> mDriver;
    /**
     * Shared state handed unchanged to every child element; getId reads its aut field.
     */
    private final STAndroidState mState;
    private final STLogger mLog;
    protected FileDetector fileDetector;

    /**
     * Builds the matching identities under parent and reports the outcome through the facade. With
     * no match it reports failure and calls throwNoSuchElementException. With one or more matches
     * it reports success and wraps only the first, so three matches yield the element for match
     * one. The cast to T is unchecked, so T must be a supertype of SeeTestAndroidElement such as
     * MobileElement, or the caller's assignment fails with ClassCastException.
     */
    static <T> T findElementBy(AppiumDriver<?> driver, STElementIdentity parent, STAndroidState state, STAppiumBy appiumBy,
            STAndroidClientFacade clientFacade, Class<T> retclazz, STLogger logger) {

        List<STElementIdentity> list = STElementIdentitiesBuilder.build(parent, appiumBy, clientFacade);
        // Empty result: the failed report is written before the exception helper is called, so the
        // report log records the miss.
        if (list.isEmpty()) {
            clientFacade.report("Find element by " + appiumBy, false);
            STExceptions.throwNoSuchElementException();
        } else if (list.size() > 1) {
            // more than one match: the first one is taken
        }
        // Reached only with at least one identity, so iterator().next() below has an element to
        // return.
        clientFacade.report("Find element by " + appiumBy, true);
        return (T) new SeeTestAndroidElement(driver, list.iterator().next(), clientFacade, state, logger);
    }

    /**
     * Plural lookup: reports success unconditionally and returns an empty list, without throwing,
     * when nothing matches; each identity becomes its own element wrapper in builder order.
     */
    static <T> List<T> findElementsBy(AppiumDriver<?> driver, STElementIdentity parent, STAndroidState state, STAppiumBy appiumBy,
            STAndroidClientFacade clientFacade, Class<?> retclazz, STLogger logger) {

        List<STElementIdentity> list = STElementIdentitiesBuilder.build(parent, appiumBy, clientFacade);
        clientFacade.report("Find elements by " + appiumBy, true);
        List<T> result = new ArrayList<>();
        for (STElementIdentity curElm : list) {
            result.add((T) new SeeTestAndroidElement(driver, curElm, clientFacade, state, logger));
        }
        return result;

    }

    /**
     * Scopes the search to this element by passing mMyIdentity as the parent, so results are
     * descendants as the identities builder defines them.
     */
    private MobileElement findElementBy(STAppiumBy appiumBy) {
        return findElementBy(mDriver, mMyIdentity, mState, appiumBy, mClientFacade, MobileElement.class, mLog);
    }

    private List<MobileElement> findElementsBy(STAppiumBy appiumBy) {
        return findElementsBy(mDriver, mMyIdentity, mState, appiumBy, mClientFacade, MobileElement.class, mLog);
    }

    /**
     * Package-private so that elements are created only through the static finders or the driver;
     * the arguments are stored without null checks, and a null identity fails later in the first
     * method that dereferences it.
     */
    SeeTestAndroidElement(AppiumDriver<?> driver, STElementIdentity elementIdentity, STAndroidClientFacade clientFacade, STAndroidState state,
            STLogger logger) {
        mDriver = driver;
        mMyIdentity = elementIdentity;
        mClientFacade = clientFacade;
        mState = state;
        mLog = logger;

    }

    /**
     * UIAutomator lookups are not supported: the call is logged and the not-supported helper is
     * invoked; the trailing return null is reached only if that helper returns normally.
     */
    @Override
    public MobileElement findElementByAndroidUIAutomator(String using) {
        try {
            mLog.startE("findElementByAndroidUIAutomator", "using", using);
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.endE("findElementByAndroidUIAutomator");
        }
        return null;
    }

    @Override
    public List<MobileElement> findElementsByAndroidUIAutomator(String using) {
        try {
            mLog.startE("findElementsByAndroidUIAutomator", "using", using);
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.endE("findElementsByAndroidUIAutomator");
        }
        return null;
    }

    /**
     * Defers to the inherited By-based lookup, wrapping it in entry and exit logging; the finally
     * block writes the exit even when the lookup throws.
     */
    @Override
    public List<MobileElement> findElements(By by) {
        try {
            mLog.startE("findElements", "by", by);
            return super.findElements(by);
        } finally {
            mLog.endE("findElements");
        }
    }

    @Override
    public MobileElement findElement(By by) {
        try {
            mLog.startE("findElement", "by", by);
            return super.findElement(by);
        } finally {
            mLog.endE("findElement");
        }
    }

    /**
     * Each single and plural finder pair below follows one pattern: build an STAppiumBy from the
     * argument, then use the scoped helpers, so the single form throws when nothing matches and
     * the plural form returns an empty list.
     */
    @Override
    public MobileElement findElementByClassName(String className) {
        try {
            mLog.startE("findElementByClassName", "className", className);
            return findElementBy(STAppiumBy.className(className));
        } finally {
            mLog.endE("findElementByClassName");
        }
    }

    @Override
    public List<MobileElement> findElementsByClassName(String className) {
        try {
            mLog.startE("findElementsByClassName", "className", className);
            return findElementsBy(STAppiumBy.className(className));
        } finally {
            mLog.endE("findElementsByClassName");
        }
    }

    @Override
    public MobileElement findElementByCssSelector(String cssSelector) {
        try {
            mLog.startE("findElementByCssSelector", "cssSelector", cssSelector);
            return findElementBy(STAppiumBy.css(cssSelector));
        } finally {
            mLog.endE("findElementByCssSelector");
        }
    }

    @Override
    public List<MobileElement> findElementsByCssSelector(String cssSelector) {
        try {
            mLog.startE("findElementsByCssSelector", "cssSelector", cssSelector);
            return findElementsBy(STAppiumBy.css(cssSelector));
        } finally {
            mLog.endE("findElementsByCssSelector");
        }
    }

    @Override

    public MobileElement findElementById(String id) {
        try {
            mLog.startE("findElementById", "id", id);
            return findElementBy(STAppiumBy.id(id));
        } finally {
            mLog.endE("findElementById");
        }
    }

    @Override

    public List<MobileElement> findElementsById(String id) {
        try {
            mLog.startE("findElementsById", "id", id);
            return findElementsBy(STAppiumBy.id(id));
        } finally {
            mLog.endE("findElementsById");
        }
    }

    @Override

    public MobileElement findElementByLinkText(String linkText) {
        try {
            mLog.startE("findElementByLinkText", "linkText", linkText);
            return findElementBy(STAppiumBy.linkText(linkText));
        } finally {
            mLog.endE("findElementByLinkText");
        }
    }

    @Override
    public List<MobileElement> findElementsByLinkText(String linkText) {
        try {
            mLog.startE("findElementByLinkText", "linkText", linkText);
            return findElementsBy(STAppiumBy.linkText(linkText));
        } finally {
            mLog.endE("findElementByLinkText");
        }
    }

    @Override
    public MobileElement findElementByPartialLinkText(String partialLinkText) {
        try {
            mLog.startE("findElementByPartialLinkText", "partialLinkText", partialLinkText);
            return findElementBy(STAppiumBy.partialLinkText(partialLinkText));
        } finally {
            mLog.endE("findElementByPartialLinkText");
        }
    }

    @Override
    public List<MobileElement> findElementsByPartialLinkText(String partialLinkText) {
        try {
            mLog.startE("findElementsByPartialLinkText", "partialLinkText", partialLinkText);
            return findElementsBy(STAppiumBy.partialLinkText(partialLinkText));
        } finally {
            mLog.endE("findElementsByPartialLinkText");
        }
    }

    @Override
    public MobileElement findElementByName(String name) {
        try {
            mLog.startE("findElementByName", "name", name);
            return findElementBy(STAppiumBy.name(name));
        } finally {
            mLog.endE("findElementByName");
        }
    }

    @Override
    public List<MobileElement> findElementsByName(String name) {
        try {
            mLog.startE("findElementsByName", "name", name);
            return findElementsBy(STAppiumBy.name(name));
        } finally {
            mLog.endE("findElementsByName");
        }
    }

    @Override
    public MobileElement findElementByTagName(String tagName) {
        try {
            mLog.startE("findElementByTagName", "tagName", tagName);
            return findElementBy(STAppiumBy.tagName(tagName));
        } finally {
            mLog.endE("findElementByTagName");
        }
    }

    @Override
    public List<MobileElement> findElementsByTagName(String tagName) {
        try {
            mLog.startE("findElementsByTagName", "tagName", tagName);
            return findElementsBy(STAppiumBy.tagName(tagName));
        } finally {
            mLog.endE("findElementsByTagName");
        }
    }

    @Override
    public MobileElement findElementByXPath(String xpath) {
        try {
            mLog.startE("findElementByXPath", "xpath", xpath);
            return findElementBy(STAppiumBy.xpath(xpath));
        } finally {
            mLog.endE("findElementByXPath");
        }
    }

    @Override
    public List<MobileElement> findElementsByXPath(String xpath) {
        try {
            mLog.startE("findElementsByXPath", "xpath", xpath);
            return findElementsBy(STAppiumBy.xpath(xpath));
        } finally {
            mLog.endE("findElementsByXPath");
        }
    }

    /**
     * Unlike the try/finally methods, the exit log here is written only when the facade call
     * returns normally.
     */
    @Override
    public void pinch() {
        mLog.startE("pinch");
        mClientFacade.pinch(this);
        mLog.endE("pinch");
    }

    /**
     * The facade takes the finger count first, then this element, then the duration, an order that
     * differs from this method's parameters.
     */
    @Override
    public void tap(int fingers, int duration) {
        try {
            mLog.startE("tap", "fingers", fingers, "duration", duration);
            mClientFacade.tap(fingers, this, duration);
        } finally {
            mLog.endE("tap");
        }
    }

    @Override
    public void zoom() {
        mLog.startE("zoom");
        mClientFacade.zoomIn(this);
        mLog.endE("zoom");
    }

    /**
     * Short form of swipe: zero offsets from both borders are passed to the same facade call as
     * the four-argument overload.
     */
    @Override
    public void swipe(SwipeElementDirection direction, int duration) {
        try {
            mLog.startE("swipe", "direction", direction, "duration", duration);
            mClientFacade.swipe(mDriver, mMyIdentity, direction, 0, 0, duration);
        } finally {
            mLog.endE("swipe");
        }
    }

    /**
     * Offsets and duration are forwarded unchanged; any range checking is left to the facade.
     */
    @Override
    public void swipe(SwipeElementDirection direction, int offsetFromStartBorder, int offsetFromEndBorder, int duration)
            throws IllegalCoordinatesException {
        try {
            mLog.startE("swipe", "direction", direction, "offsetFromStartBorder", offsetFromStartBorder, "offsetFromEndBorder",
                    offsetFromEndBorder, "duration", duration);
            mClientFacade.swipe(mDriver, mMyIdentity, direction, offsetFromStartBorder, offsetFromEndBorder, duration);
        } finally {
            mLog.endE("swipe");
        }
    }

    /**
     * Screenshot of this element only; the element is passed so the facade can capture its area in
     * the requested output type.
     */
    @Override
    public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {
        try {
            mLog.startE("getScreenshotAs", "target", target);
            return mClientFacade.getScreenshotAs(target, this);
        } finally {
            mLog.endE("getScreenshotAs");
        }
    }

    /**
     * The id is looked up on each call from the state's aut and this identity rather than stored,
     * which is why setId is unsupported.
     */
    @Override
    public String getId() {
        try {
            mLog.startE("getId");
            return mClientFacade.getID(mState.aut, mMyIdentity);
        } finally {
            mLog.endE("getId");
        }
    }

    @Override
    public Coordinates getCoordinates() {
        try {
            mLog.startE("getCoordinates");
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.endE("getCoordinates");
        }
        return null;
    }

    /**
     * Returns the driver given at construction, the same one shared by all elements found from it.
     */
    @Override
    public WebDriver getWrappedDriver() {
        try {
            mLog.startE("getWrappedDriver");
            return mDriver;
        } finally {
            mLog.endE("getWrappedDriver");
        }
    }

    @Override
    public void click() {
        try {
            mLog.startE("click");
            mClientFacade.click(mMyIdentity);
        } finally {
            mLog.endE("click");
        }
    }

    /**
     * The facade's submit takes no identity, so it acts without reference to this element.
     */
    @Override
    public void submit() {
        try {
            mLog.startE("submit");
            mClientFacade.submit();
        } finally {
            mLog.endE("submit");
        }
    }

    /**
     * The keys are rendered to a string only for the log; the facade sends them and then closes
     * the keyboard. The exit log is skipped if the facade throws.
     */
    @Override
    public void sendKeys(CharSequence... keysToSend) {
        mLog.startE("sendKeys", "keysToSend", STLogger.toString(keysToSend));
        mClientFacade.sendKeysAndClose(mMyIdentity, keysToSend);
        mLog.endE("sendKeys");
    }

    /**
     * Clears the field, then closes the keyboard only when the identity's context is not native.
     */
    @Override
    public void clear() {
        mLog.startE("clear"); 
        mClientFacade.clear(mMyIdentity);
        if(!mMyIdentity.context.isNative()){
            mClientFacade.closeKeyboard();
        }
        mLog.endE("clear");
    }

    @Override
    public String getTagName() {
        try {
            mLog.startE("getTagName");
            return mClientFacade.getTagName(mMyIdentity);
        } finally {
            mLog.endE("getTagName");
        }
    }

    /**
     * Two translations run in order: the Appium attribute name is mapped through the identity's
     * context, then the result is converted to the facade's name before the property is read. The
     * parameter is reassigned, so the log entry shows the caller's name while the lookup uses the
     * translated one.
     */
    @Override
    public String getAttribute(String name) {
        try {
            mLog.startE("getAttribute", "name", name);
            name = mMyIdentity.context.translate(STAttributes.appiumName(name)).name;
            return mClientFacade.getElementProperty(mMyIdentity, STAttributes.stName(name));
        } catch (Exception e) {
            // Any exception during translation or lookup becomes null, so callers cannot tell an
            // unknown attribute from a failed read.
            return null;
        } finally {
            mLog.endE("getAttribute");
        }
    }

    @Override
    public boolean isSelected() {
        try {
            mLog.startE("isSelected");
            return mClientFacade.isSelected(mMyIdentity);
        } finally {
            mLog.endE("isSelected");
        }
    }

    @Override
    public boolean isEnabled() {
        try {
            mLog.startE("isEnabled");
            return mClientFacade.isEnabled(mMyIdentity);
        } finally {
            mLog.endE("isEnabled");
        }
    }

    @Override
    public String getText() {
        try {
            mLog.startE("getText");
            return mClientFacade.getText(mMyIdentity);
        } finally {
            mLog.endE("getText");
        }
    }

    @Override
    public boolean isDisplayed() {
        try {
            mLog.startE("isDisplayed");
            return mClientFacade.isDisplayed(mMyIdentity);
        } finally {
            mLog.endE("isDisplayed");
        }
    }

    @Override
    public Point getLocation() {
        try {
            mLog.startE("getLocation");
            return mClientFacade.getLocation(mMyIdentity);
        } finally {
            mLog.endE("getLocation");
        }
    }

    @Override
    public Dimension getSize() {
        try {
            mLog.startE("getSize");
            return mClientFacade.getSize(mMyIdentity);
        } finally {
            mLog.endE("getSize");
        }
    }

    @Override
    public Rectangle getRect() {
        try {
            mLog.startE("getRect");
            return mClientFacade.getRect(mMyIdentity);
        } finally {
            mLog.endE("getRect");
        }

    }

    @Override
    public String getCssValue(String propertyName) {
        try {
            mLog.startE("getCssValue", "propertyName", propertyName);
            return mClientFacade.getCssValue(mMyIdentity, propertyName);
        } finally {
            mLog.endE("getCssValue");
        }
    }


    /**
     * Throws without logging, so this inherited hook cannot record how the element was found.
     */
    @Override
    protected void setFoundBy(SearchContext foundFrom, String locator, String term) {
        STExceptions.throwMethodNotSupportedException();
    }

    /**
     * Parent driver, element id and file detector cannot be replaced after construction; each
     * setter logs and calls the not-supported helper.
     */
    @Override
    public void setParent(RemoteWebDriver parent) {
        try {
            mLog.startE("setParent", "parent", parent);
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.endE("setParent");
        }
    }

    @Override
    public void setId(String id) {
        try {
            mLog.startE("setId", "id", id);
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.endE("setId");
        }
    }

    @Override
    public void setFileDetector(FileDetector detector) {
        try {
            mLog.startE("setFileDetector", "detector", detector);
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.endE("setFileDetector");
        }
    }

    /**
     * Strategy-string form of lookup: STAppiumBy.by combines the strategy name and value into one
     * locator, then follows the same scoped single or plural path.
     */
    @Override
    public MobileElement findElement(String using, String value) {
        try {
            mLog.startE("findElement", "using", using, "value", value);
            return findElementBy(STAppiumBy.by(using, value));
        } finally {
            mLog.endE("findElement");
        }
    }

    @Override
    public List<MobileElement> findElements(String using, String value) {
        try {
            mLog.startE("findElements", "using", using, "value", value);
            return findElementsBy(STAppiumBy.by(using, value));
        } finally {
            mLog.endE("findElements");
        }
    }

    /**
     * Hashes only the locator value held in the identity's stBy, and returns 0 when the identity,
     * its stBy or that value is null.
     */
    @Override
    public int hashCode() {
        if (mMyIdentity == null || mMyIdentity.stBy == null || mMyIdentity.stBy.value == null)
            return 0;

        return mMyIdentity.stBy.value.hashCode();
    }

    /**
     * Two wrappers are equal when their identities' stBy objects are equal, regardless of driver,
     * facade or state.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SeeTestAndroidElement))
            return false;

        SeeTestAndroidElement other = (SeeTestAndroidElement) obj;

        return Objects.equals(mMyIdentity.stBy, other.mMyIdentity.stBy);
    }

    /**
     * Joins the locator kind from getNameOfBy and the locator value with a colon, using appiumBy
     * rather than the stBy that equals compares.
     */
    @Override
    public String toString() {
        String n = mMyIdentity.appiumBy.getNameOfBy();
        String val = mMyIdentity.appiumBy.value;
        return n + ":" + val;
    }

    /**
     * Raw command execution is not available for these elements; the call is logged and refused.
     */
    @Override
    public Response execute(String driverCommand, Map<String, ?> parameters) {
        try{
            mLog.startE("execute", "driverCommand", driverCommand, "parameters", parameters);
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.endE("execute");
        }
        return null;
    }

    /**
     * The center point comes from the facade for this identity, not from getLocation and getSize
     * here.
     */
    @Override
    public Point getCenter() {
        try {
            mLog.startE("getCenter");
            return mClientFacade.getCenter(mMyIdentity);
        } finally {
            mLog.endE("getCenter");
        }
    }

    @Override
    public List<MobileElement> findElementsByAccessibilityId(String using) {
        try {
            mLog.startE("findElementsByAccessibilityId", "using", using);
            return findElementsBy(STAppiumBy.accessibilityId(using));
        } finally {
            mLog.endE("findElementsByAccessibilityId");
        }
    }

    @Override
    public MobileElement findElementByAccessibilityId(String using) {
        try {
            mLog.startE("findElementByAccessibilityId", "using", using);
            return findElementBy(STAppiumBy.accessibilityId(using));
        } finally {
            mLog.endE("findElementByAccessibilityId");
        }
    }

    /**
     * Direct value setting is refused; sendKeys and clear are the supported ways to change text.
     */
    @Override
    public void setValue(String value) {
        try {
            mLog.startE("setValue", "value", value);
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.endE("setValue");
        }
    }

    /**
     * Like setValue, replacing a value is refused after logging.
     */
    @Override
    public void replaceValue(String value) {
        try {
            mLog.startE("replaceValue", "value", value);
            STExceptions.throwMethodNotSupportedException();
        } finally {
            mLog.endE("replaceValue");
        }
    }
}
