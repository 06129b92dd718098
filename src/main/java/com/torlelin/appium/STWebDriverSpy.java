/*
 * Converts a Selenium By into an STAppiumBy without searching for anything. When this driver's
 * findElement is handed a By, the locator calls back the FindsBy method that matches its strategy.
 * Each callback stores the equivalent STAppiumBy in mExposedAppiumBy and returns null. spyBy runs
 * findElement on one shared static instance and then reads that field. All spyBy calls therefore
 * share one field, and each result must be read before another call replaces it. The UIAutomator
 * and UIAutomation callbacks clear the field, so spyBy returns null for those strategies.
 */
package com.torlelin.appium;

import io.appium.java_client.FindsByAccessibilityId;
import io.appium.java_client.FindsByAndroidUIAutomator;
import io.appium.java_client.FindsByIosUIAutomation;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.internal.FindsByClassName;
import org.openqa.selenium.internal.FindsByCssSelector;
import org.openqa.selenium.internal.FindsById;
import org.openqa.selenium.internal.FindsByLinkText;
import org.openqa.selenium.internal.FindsByName;
import org.openqa.selenium.internal.FindsByTagName;
import org.openqa.selenium.internal.FindsByXPath;
import org.openqa.selenium.remote.RemoteWebDriver;

class STWebDriverSpy<T extends WebElement> extends RemoteWebDriver implements FindsByName,
		FindsByClassName,
		FindsByTagName,
		FindsByLinkText,
		FindsById,
		FindsByCssSelector,
		FindsByXPath,
		FindsByAccessibilityId<T>,
		FindsByAndroidUIAutomator<T>,
		FindsByIosUIAutomation<T> {

	/**
	 * One instance is created when the class loads and is reused by every spyBy call.
	 */
	private static final STWebDriverSpy<WebElement> mWebDriverSpy = new STWebDriverSpy<>();
	STAppiumBy mExposedAppiumBy;

	public STAppiumBy getExposedAppiumBy() {
		return mExposedAppiumBy;
	}

	/**
	 * The result is whatever the callback invoked by findElement last recorded, and it is null for
	 * strategies with no STAppiumBy equivalent.
	 */
	public static STAppiumBy spyBy(By by) {
		mWebDriverSpy.findElement(by);
		return mWebDriverSpy.getExposedAppiumBy();
	}

	@Override
	public T findElementByAccessibilityId(String using) {
		mExposedAppiumBy = STAppiumBy.accessibilityId(using);
		return null;
	}

	@Override
	public List<T> findElementsByAccessibilityId(String using) {
		mExposedAppiumBy = STAppiumBy.accessibilityId(using);
		return null;
	}

	@Override
	public T findElementByAndroidUIAutomator(String using) {
		// Clearing the field keeps a value from an earlier spyBy call from being returned for this
		// strategy.
		mExposedAppiumBy = null;
		return null;
	}

	@Override
	public List<T> findElementsByAndroidUIAutomator(String using) {
		mExposedAppiumBy = null;
		return null;
	}

	@Override
	public T findElementByIosUIAutomation(String using) {
		mExposedAppiumBy = null;
		return null;
	}

	@Override
	public List<T> findElementsByIosUIAutomation(String using) {
		mExposedAppiumBy = null;
		return null;
	}

	@Override
	public T findElementByClassName(String using) {
		mExposedAppiumBy = STAppiumBy.className(using);
		return null;
	}

	@Override
	public List<WebElement> findElementsByClassName(String using) {
		mExposedAppiumBy = STAppiumBy.className(using);
		return null;
	}

	@Override
	public T findElementByCssSelector(String using) {
		mExposedAppiumBy = STAppiumBy.css(using);
		return null;
	}

	@Override
	public List<WebElement> findElementsByCssSelector(String using) {
		mExposedAppiumBy = STAppiumBy.css(using);
		return null;
	}

	@Override
	public T findElementById(String using) {
		mExposedAppiumBy = STAppiumBy.id(using);
		return null;
	}

	@Override
	public List<WebElement> findElementsById(String using) {
		mExposedAppiumBy = STAppiumBy.id(using);
		return null;
	}

	@Override
	public T findElementByLinkText(String using) {
		mExposedAppiumBy = STAppiumBy.linkText(using);
		return null;
	}

	@Override
	public List<WebElement> findElementsByLinkText(String using) {
		mExposedAppiumBy = STAppiumBy.linkText(using);
		return null;
	}

	@Override
	public T findElementByPartialLinkText(String using) {
		mExposedAppiumBy = STAppiumBy.partialLinkText(using);
		return null;
	}

	@Override
	public List<WebElement> findElementsByPartialLinkText(String using) {
		mExposedAppiumBy = STAppiumBy.partialLinkText(using);
		return null;
	}

	@Override
	public T findElementByName(String using) {
		mExposedAppiumBy = STAppiumBy.name(using);
		return null;
	}

	@Override
	public List<WebElement> findElementsByName(String using) {
		mExposedAppiumBy = STAppiumBy.name(using);
		return null;
	}

	@Override
	public T findElementByTagName(String using) {
		mExposedAppiumBy = STAppiumBy.tagName(using);
		return null;
	}

	@Override
	public List<WebElement> findElementsByTagName(String using) {
		mExposedAppiumBy = STAppiumBy.tagName(using);
		return null;
	}

	@Override
	public T findElementByXPath(String using) {
		mExposedAppiumBy = STAppiumBy.xpath(using);
		return null;
	}

	@Override
	public List<WebElement> findElementsByXPath(String using) {
		mExposedAppiumBy = STAppiumBy.xpath(using);
		return null;
	}

}
