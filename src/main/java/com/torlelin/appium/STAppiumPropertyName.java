package com.torlelin.appium;

/**
 * An attribute name as a test asks for it.
 */
class STAppiumPropertyName {

	/**
	 * Kept as given; a context's translate maps it to a server name.
	 */
	final String name;

	STAppiumPropertyName(String name) {
		this.name = name;
	}
}
