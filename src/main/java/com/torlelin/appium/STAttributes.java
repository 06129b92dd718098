package com.torlelin.appium;

/**
 * Factories of attribute names, in Appium's naming or in the device server's.
 */
class STAttributes {

	/**
	 * A server name used as is, with no context translation.
	 */
	static STSeeTestPropertyName stName(String name) {
		return new STSeeTestPropertyName(name);
	}

	static STAppiumPropertyName appiumName(String name) {
		return new STAppiumPropertyName(name);
	}
}
