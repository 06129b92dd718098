package com.torlelin.appium;

/**
 * Where an element was found: its context, its server locator and the locator the test gave.
 */
class STElementIdentity {

	final STContext context;
	/**
	 * Null only for a context root, as is appiumBy.
	 */
	final STSeeTestBy stBy;
	final STAppiumBy appiumBy;

	STElementIdentity(STContext context, STSeeTestBy stBy, STAppiumBy appiumBy) {
		this.context = context;
		this.stBy = stBy;
		this.appiumBy = appiumBy;
	}

	/**
	 * The root of the context: it has no locator, so a search under it starts at the zone root.
	 */
	static STElementIdentity newRootInstance(STContext context) {
		// Both locators are null, which is what marks the root.
		return new STElementIdentity(context, null, null);
	}
}
