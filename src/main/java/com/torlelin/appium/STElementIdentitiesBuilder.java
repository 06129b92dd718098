package com.torlelin.appium;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds the elements under a parent: one identity for each xpath the server answers.
 */
class STElementIdentitiesBuilder {

	static List<STElementIdentity> build(STElementIdentity parent, STAppiumBy appiumBy, STClientFacade facade) {
		STSeeTestBy stBy = parent.context.translate(appiumBy);
		// Each identity shares the parent's context and keeps the test's locator beside the
		// server's.
		return facade.findElements(parent, stBy).stream()
				.map(x -> new STElementIdentity(parent.context, x, appiumBy))
				.collect(Collectors.toList());
	}
}
