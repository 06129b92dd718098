package com.torlelin.appium;

/**
 * An attribute name as the device server knows it.
 */
class STSeeTestPropertyName {

	/**
	 * Sent to the server as is, with no further translation.
	 */
	final String name;

	STSeeTestPropertyName(String name) {
		this.name = name;
	}
}
