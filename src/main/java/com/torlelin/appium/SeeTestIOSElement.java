/*
 * Wraps an iOS UI element whose every lookup, gesture, query and action is sent through an
 * STIOSClientFacade instead of a remote WebDriver session, with the element known by an
 * STElementIdentity. The static factories build identities from a parent identity and an
 * STAppiumBy, report the lookup result to the facade, and wrap each match in a new element that
 * shares the same driver, facade and logger. The instance finders pass this element's own identity
 * as the parent, so their searches are scoped below it. Most public methods wrap their work
 * between mLog.startE and mLog.endE in try/finally, so the exit entry is logged even when the call
 * throws. Several WebDriver operations are rejected with a method-not-supported exception.
 */
package com.torlelin.appium;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.FindsByIosUIAutomation;
import io.appium.java_client.IllegalCoordinatesException;
import io.appium.java_client.MobileElement;
import io.appium.java_client.SwipeElementDirection;
import io.appium.java_client.TouchableElement;
import io.appium.java_client.ios.IOSElement;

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
 * Equality and hashing depend only on the identity's stBy. Two wrappers built from separate
 * lookups of the same locator therefore compare equal, whatever their driver or facade.
 */
public final class SeeTestIOSElement
		extends IOSElement
		implements WebElement ,
		FindsByLinkText,
		FindsById,
		FindsByName,
		FindsByTagName,
		FindsByClassName,
		FindsByCssSelector,
		FindsByXPath,
		WrapsDriver,
		Locatable,
		HasIdentity,
		TakesScreenshot,
		TouchableElement<MobileElement>,
		FindsByIosUIAutomation<MobileElement>
{
	
    /**
     * Builds all matching identities under the parent, then wraps only the first in iteration
     * order. If three identities match, the first becomes the result and the other two are
     * dropped. An empty list is reported to the facade as a failed find before the no-such-element
     * helper is called. The cast to T is unchecked, so a caller asking for a type that
     * SeeTestIOSElement does not extend gets a ClassCastException at its own assignment, not here.
     */
    static <T> T findElementBy(	
    		AppiumDriver<?> driver,
    		STElementIdentity parent,
			STAppiumBy appiumBy,
			STIOSClientFacade clientFacade,
			Class<T> retclazz,
			STLogger logger) {
    	
    	List<STElementIdentity> list = STElementIdentitiesBuilder.build(parent, appiumBy, clientFacade);
    	
    	if(list.isEmpty())
    	{
        	clientFacade.report("Find element by " + appiumBy, false);

    		STExceptions.throwNoSuchElementException();
    		
    	}
    	// The success report is sent only after the empty check, so each lookup is reported
    	// exactly once, as either a failure or a success.
    	clientFacade.report("Find element by " + appiumBy, true);
    	
    	return (T) new SeeTestIOSElement(driver, list.iterator().next(), clientFacade, logger);
    }
    
	
    /**
     * Unlike the single-element factory, this one reports success on every call, even when no
     * identity matches. In that case it returns an empty list and throws nothing. The result keeps
     * the order the identities builder returned.
     */
    static <T> List<T> findElementsBy(AppiumDriver<?> driver,
			STElementIdentity parent,
			STAppiumBy appiumBy,
			STIOSClientFacade clientFacade,
			Class<?> retclazz,
			STLogger logger)
    {
    	List<STElementIdentity> list = STElementIdentitiesBuilder.build(parent, appiumBy, clientFacade);
    	
    	//report
    	clientFacade.report("Find elements by " + appiumBy, true);
    	List<T> result = new ArrayList<T>();
    	
    	for(STElementIdentity curElm : list) {
        	result.add((T) new SeeTestIOSElement(driver, curElm, clientFacade, logger));
    	}
    	
		return result;
    	
    }
 

    
    /**
     * Serves as the parent for scoped searches and as the target of most facade calls; its stBy
     * alone decides equals and hashCode.
     */
    private final STElementIdentity mMyIdentity;
    private final STIOSClientFacade mClientFacade;
    private final AppiumDriver<?> mDriver;
    private final STLogger mLog;
    protected FileDetector fileDetector;
    
    
	/**
	 * Instance shortcut: the search starts from this element's identity, so results are
	 * descendants as decided by STElementIdentitiesBuilder.
	 */
	private MobileElement findElementBy(
			STAppiumBy appiumBy)
	{
		return findElementBy(
				mDriver,
				mMyIdentity,
				appiumBy,
				mClientFacade,
				MobileElement.class,
				mLog);
	};
	
	private List<MobileElement> findElementsBy(
			STAppiumBy appiumBy)
	{
		return findElementsBy(
				mDriver,
				mMyIdentity,
				appiumBy,
				mClientFacade,
				MobileElement.class,
				mLog);
	};

	
	/**
	 * Stores its collaborators without checking them. hashCode tolerates a null identity, but
	 * equals, toString and the facade calls read its fields directly.
	 */
	SeeTestIOSElement(
			AppiumDriver<?> driver,
			STElementIdentity elementIdentity,
			STIOSClientFacade clientFacade,
			STLogger logger)
	{

		mDriver = driver;
		mMyIdentity = elementIdentity;
		mClientFacade = clientFacade;
		mLog = logger;
	}

	/**
	 * Always rejected. The finally block still records the exit entry before the exception leaves
	 * the method.
	 */
	@Override
	public MobileElement findElementByIosUIAutomation(String using) {
		try {
			mLog.startE(
					"findElementByIosUIAutomation",
					"using",
					using);
			
			STExceptions.throwMethodNotSupportedException();
		}finally {
			mLog.endE("findElementByIosUIAutomation");
		}
		
		return null;
	}


	@Override
	public List<MobileElement> findElementsByIosUIAutomation(String using) {
		try {
			mLog.startE(
					"findElementByIosUIAutomation",
					"using",
					using);
			
			// Rejected in the same way as the single-element variant, and logged under the same
			// singular method name.
			STExceptions.throwMethodNotSupportedException();
		}finally {
			mLog.endE("findElementByIosUIAutomation");
		}
		
		return null;
	}
	

	@Override
	public List<MobileElement> findElements(By by) {
		try {
			mLog.startE("findElements", "by", by);
			
			// The superclass dispatches the By back to the findElementsBy overrides of this class.
			return super.findElements(by);
		}finally {
			mLog.endE("findElements");
			
		}
	}
	
	@Override
	public MobileElement findElement(By by) {
		try {
			mLog.startE("findElement", "by", by);
			
			// Like findElements, this goes through the superclass, which dispatches to the
			// matching findElementBy override here, so each call is logged twice: once here and
			// once in the override.
			return super.findElement(by);
			
		}finally {
			mLog.endE("findElement");
			
		}
	}
	

	@Override
	public MobileElement findElementByClassName(String className) {
		try {
			mLog.startE("findElementByClassName", "className", className);
			
			return findElementBy(STAppiumBy.className(className));
		}finally {
			mLog.endE("findElementByClassName");
			
		}
	}

	@Override
	public List<MobileElement> findElementsByClassName(String className) {
		try {
			mLog.startE("findElementsByClassName", "className", className);
			
			return findElementsBy(STAppiumBy.className(className));
		}finally {
			mLog.endE("findElementsByClassName");
			
		}
	}

	@Override
	public MobileElement findElementByCssSelector(String cssSelector) {
		try {
			mLog.startE("findElementByCssSelector", "cssSelector", cssSelector);
			
			// The CSS selector is not evaluated here; it is wrapped as an STAppiumBy and its
			// meaning on iOS is left to the identities builder.
			return findElementBy(STAppiumBy.css(cssSelector));
		}finally {
			mLog.endE("findElementByCssSelector");
			
		}
	}

	@Override
	public List<MobileElement> findElementsByCssSelector(String cssSelector) {
		try {
			mLog.startE("findElementsByCssSelector", "cssSelector", cssSelector);
			
			return findElementsBy(STAppiumBy.css(cssSelector));
		}finally {
			mLog.endE("findElementsByCssSelector");
			
		}
	}

	@Override
	public MobileElement findElementById(String id) {
		try {
			mLog.startE("findElementById", "id", id);
			
			return findElementBy(STAppiumBy.id(id));
		}finally {
			mLog.endE("findElementById");
			
		}
	}

	@Override
	public List<MobileElement> findElementsById(String id) {
		try {
			mLog.startE("findElementsById", "id", id);
			
			return findElementsBy(STAppiumBy.id(id));
		}finally {
			mLog.endE("findElementsById");
			
		}
	}

	@Override
	public MobileElement findElementByLinkText(String linkText) {
		try {
			mLog.startE("findElementByLinkText", "linkText", linkText);
			
			// Link-text and partial-link-text locators are only wrapped and passed on, the same as
			// every other locator kind.
			return findElementBy(STAppiumBy.linkText(linkText));
		}finally {
			mLog.endE("findElementByLinkText");
			
		}
	}

	@Override
	public List<MobileElement> findElementsByLinkText(String linkText) {
		try {
			mLog.startE("findElementsByLinkText", "linkText", linkText);
			
			return findElementsBy(STAppiumBy.linkText(linkText));
		}finally {
			mLog.endE("findElementsByLinkText");
			
		}
	}

	@Override
	public MobileElement findElementByPartialLinkText(String partialLinkText) {
		try {
			mLog.startE("findElementByPartialLinkText", "partialLinkText", partialLinkText);

			return findElementBy(STAppiumBy.partialLinkText(partialLinkText));
		} finally {
			mLog.endE("findElementByPartialLinkTexts");

		}
	}

	@Override
	public List<MobileElement> findElementsByPartialLinkText(String partialLinkText) {
		try {
			mLog.startE("findElementsByPartialLinkText", "partialLinkText", partialLinkText);
			
			return findElementsBy(STAppiumBy.partialLinkText(partialLinkText));
		}finally {
			mLog.endE("findElementsByPartialLinkText");

		}
	}

	@Override
	public MobileElement findElementByName(String name) {
		try {
			mLog.startE("findElementByName", "name", name);
			
			return findElementBy(STAppiumBy.name(name));
		}finally {
			mLog.endE("findElementByName");
		}
	}

	@Override
	public List<MobileElement> findElementsByName(String name) {
		try {
			mLog.startE("findElementsByName", "name", name);
			
			return findElementsBy(STAppiumBy.name(name));
		}finally {
			mLog.endE("findElementsByName");

		}
	}

	@Override
	public MobileElement findElementByTagName(String tagName) {
		try {
			mLog.startE("findElementByTagName", "tagName", tagName);
			
			return findElementBy(STAppiumBy.tagName(tagName));
		}finally {
			mLog.endE("findElementByTagName");

		}
	}

	@Override
	public List<MobileElement> findElementsByTagName(String tagName) {
		try {
			mLog.startE("findElementsByTagName", "tagName", tagName);
			
			return findElementsBy(STAppiumBy.tagName(tagName));
		}finally {
			mLog.endE("findElementsByTagName");

		}
	}

	@Override
	public MobileElement findElementByXPath(String xpath) {
		try {
			mLog.startE("findElementByXPath", "xpath", xpath);
			
			return findElementBy(STAppiumBy.xpath(xpath));
		}finally {
			mLog.endE("findElementByXPath");

		}
	}

	@Override
	public List<MobileElement> findElementsByXPath(String xpath) {
		try {
			mLog.startE("findElementsByXPath", "xpath", xpath);
			
			return findElementsBy(STAppiumBy.xpath(xpath));
		}finally {
			mLog.endE("findElementsByXPath");
		}
	}

	@Override
	public void pinch() {
		// Unlike most methods, pinch, zoom, sendKeys and clear do not use try/finally, so if the
		// facade throws, no exit entry is logged.
		mLog.startE("pinch");
		
		// Passes the element itself rather than its identity, so the facade decides how to locate
		// the element for the gesture.
		mClientFacade.pinch(this);
		
		mLog.endE("pinch");
	}

	@Override
	public void tap(int fingers, int duration) {
		try {
			mLog.startE("tap", "fingers", fingers, "duration", duration);

			// The argument order changes here: the facade takes fingers, then the element, then
			// duration.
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

	@Override
	public void swipe(SwipeElementDirection direction, int duration) {
		try {
			mLog.startE("swipe", "direction", direction, "duration", duration);
			
			// Zero offsets are passed for both borders, so this overload is the four-argument
			// swipe with no border offsets.
			mClientFacade.swipe(
					mDriver,
					mMyIdentity,
					direction,
					0,
					0,
					duration);
		} finally {
			mLog.endE("swipe");
		}
	}

	@Override
	public void swipe(SwipeElementDirection direction, int offsetFromStartBorder, int offsetFromEndBorder, int duration)
			throws IllegalCoordinatesException {
		try {
			mLog.startE("swipe",
					"direction", direction,
					"offsetFromStartBorder", offsetFromStartBorder,
					"offsetFromEndBorder", offsetFromEndBorder,
					"duration", duration);
			
			// Both offsets and the duration are passed to the facade unchanged; any range check on
			// them is left to the facade.
			mClientFacade.swipe(
					mDriver,
					mMyIdentity,
					direction,
					offsetFromStartBorder,
					offsetFromEndBorder,
					duration);
		} finally {
			mLog.endE("swipe");
		}
	}

	@Override
	public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {
		try {
			mLog.startE("getScreenshotAs", "target", target);
			
			// The facade receives this element, so it can capture the element's region rather than
			// the whole screen.
			return mClientFacade.getScreenshotAs(target, this);
		} finally {
			mLog.endE("getScreenshotAs");
		}
	}

	@Override
	public String getId() {
		try {
			mLog.startE("getId");
			
			STExceptions.throwMethodNotSupportedException();
		}finally {
			mLog.endE("getId");
		}
		
		return null;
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

	@Override
	public WebDriver getWrappedDriver() {
		try {
			mLog.startE("getWrappedDriver");
			
			// Returns the AppiumDriver given to the constructor, the same instance that was passed
			// to every element created from these lookups.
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

	@Override
	public void submit() {
		try {
			mLog.startE("submit");
			
			// The facade call carries no identity, so nothing in this call ties the submit to this
			// element.
			mClientFacade.submit();
		} finally {
			mLog.endE("submit");
		}
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		mLog.startE("sendKeys", "keysToSend", STLogger.toString(keysToSend));
		// The facade method is named for sending and closing, so the keyboard is not expected to
		// stay open after typing.
		mClientFacade.sendKeysAndClose(mMyIdentity, keysToSend);
		mLog.endE("sendKeys");
	}

	@Override
	public void clear() {
		mLog.startE("clear");
		mClientFacade.clear(mMyIdentity);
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

	@Override
	public String getAttribute(String name) {
		try {
			mLog.startE("getAttribute", "name", name);
			
			// The name is converted in two steps: from an Appium attribute name through the
			// identity's context, then to the SeeTest name used to read the property. Any
			// exception, including a name the context cannot translate, makes the method return
			// null rather than throw.
			name = mMyIdentity.context.translate(STAttributes.appiumName(name)).name;
			return mClientFacade.getElementProperty(mMyIdentity, STAttributes.stName(name));
		} catch (Exception ignored) { return null; }
		finally {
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
			
			// Location, size, rect and center are each a separate facade call, so a rect and a
			// later getSize can reflect different moments if the screen changes.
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

	// Unsupported setters: all of them throw a method-not-supported exception
	@Override
	protected void setFoundBy(SearchContext foundFrom, String locator, String term) {
		// Unlike the other unsupported setters, this one throws without any log entries.
		STExceptions.throwMethodNotSupportedException();
	}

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

	
	@Override
	public MobileElement findElement(String using, String value) {
		try {
			mLog.startE("findElement", "using", using, "value", value);
			// The raw strategy name and value are turned into an STAppiumBy, and the result goes
			// through the same identity-based lookup as the typed finders.
			return findElementBy(STAppiumBy.by(using, value));
		} finally {
			mLog.endE("findElement");
		}
	}

	@Override
	public List<MobileElement> findElements(String using, String value) {
		try {
			// Uses start and end instead of startE and endE, so this call is logged differently
			// from every other finder.
			mLog.start("findElements", "using", using, "value", value);
			
			return findElementsBy(STAppiumBy.by(using, value));
		} finally {
			mLog.end("findElements");
		}
	}
	
	

	@Override
	public boolean equals(Object obj) {
		// A null argument fails the instanceof test and returns false. Only the stBy values are
		// compared; the appiumBy that toString prints plays no part in equality.
		if(!(obj instanceof SeeTestIOSElement))
			return false;
		
		SeeTestIOSElement other = (SeeTestIOSElement) obj;
		return Objects.equals(mMyIdentity.stBy, other.mMyIdentity.stBy);
	}

	@Override
	public int hashCode() {
		// Each null along the chain gives hash 0, so wrappers without a locator value all share
		// one bucket. Elements equal by stBy hash the same as long as equal stBy objects have
		// equal values.
		if(mMyIdentity == null || mMyIdentity.stBy == null || mMyIdentity.stBy.value == null)
			return 0;
		
		return mMyIdentity.stBy.value.hashCode();
	}

	@Override
	public String toString() {
		// Builds the text from appiumBy, not the stBy used for equality. For example, a by name of
		// "id" and a value of "login" print as "id:login".
		String n = mMyIdentity.appiumBy.getNameOfBy();
		String val = mMyIdentity.appiumBy.value;
		return n + ":" +val;
	}

	@Override
	public Response execute(String driverCommand, Map<String, ?> parameters) {
		try {
			mLog.startE("execute", "driverCommand", driverCommand, "parameters", parameters);
			
			// Raw driver commands are rejected, so anything the superclass would send through
			// execute fails here unless it is overridden above.
			STExceptions.throwMethodNotSupportedException();
		}finally {
			mLog.endE("execute");
		}
		
		return null;
	}

	@Override
	public Point getCenter() {
		try {
			mLog.startE("getCenter");
			
			// The center comes straight from the facade and is not computed from getLocation and
			// getSize.
			return mClientFacade.getCenter(mMyIdentity);
			
		}finally {
			mLog.endE("getCenter");
		}
	}

	@Override
	public MobileElement findElementByAccessibilityId(String using) {
		try {
			mLog.startE("findElementByAccessibilityId", "using", using);
			
			// The accessibility id goes through the same scoped lookup, so a missing match is
			// reported to the facade and then raised as no-such-element.
			return findElementBy(STAppiumBy.accessibilityId(using));
		}finally {
			mLog.endE("findElementByAccessibilityId");
			
		}
	}

	@Override
	public List<MobileElement> findElementsByAccessibilityId(String using) {
		try {
			mLog.startE("findElementsByAccessibilityId", "using", using);
			
			return findElementsBy(STAppiumBy.accessibilityId(using));
		}finally {
			mLog.endE("findElementsByAccessibilityId");
			
		}
	}


	@Override
	public void setValue(String value) {
		try {
			mLog.startE("setValue", "value", value);
			// Setting a value is rejected even though sendKeys and clear are supported; text entry
			// goes through those methods instead.
			STExceptions.throwMethodNotSupportedException();
		}finally {
			mLog.endE("setValue");
		}
		
	}
}
