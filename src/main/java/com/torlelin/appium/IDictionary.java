package com.torlelin.appium;

/**
 * Translates a test's locators and attribute names into those of a context on the device server.
 */
interface IDictionary {

	STSeeTestBy translate(STAppiumBy appiumBy);

	STSeeTestPropertyName translate(STAppiumPropertyName appiumName);

	/**
	 * The attribute holding an element's tag in this context.
	 */
	STSeeTestPropertyName getTagName();
}
