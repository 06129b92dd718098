/*
 * Holds a test's locator as a kind and a value, built either by one factory per kind or from
 * Selenium's "using" string. The kind's using string serves both that lookup and the text returned
 * by getNameOfBy and toString.
 */
package com.torlelin.appium;

/**
 * A locator as the test gave it: its kind, named by Selenium's "using" string, and its value.
 */
class STAppiumBy {

	enum Kind {
		ID("id"),
		XPATH("xpath"),
		CLASS_NAME("class name"),
		NAME("name"),
		TAG_NAME("tag name"),
		CSS("css selector"),
		LINK_TEXT("link text"),
		PARTIAL_LINK_TEXT("partial link text"),
		ACCESSIBILITY_ID("accessibility id");

		/**
		 * Exactly the string Selenium sends as "using" for this kind, e.g. "class name" for
		 * CLASS_NAME.
		 */
		final String using;

		Kind(String using) {
			this.using = using;
		}
	}

	final Kind kind;
	final String value;

	private STAppiumBy(Kind kind, String value) {
		this.kind = kind;
		this.value = value;
	}

	static STAppiumBy id(String value) {
		return new STAppiumBy(Kind.ID, value);
	}

	static STAppiumBy xpath(String value) {
		return new STAppiumBy(Kind.XPATH, value);
	}

	static STAppiumBy className(String value) {
		return new STAppiumBy(Kind.CLASS_NAME, value);
	}

	static STAppiumBy name(String value) {
		return new STAppiumBy(Kind.NAME, value);
	}

	static STAppiumBy tagName(String value) {
		return new STAppiumBy(Kind.TAG_NAME, value);
	}

	static STAppiumBy css(String value) {
		return new STAppiumBy(Kind.CSS, value);
	}

	static STAppiumBy linkText(String value) {
		return new STAppiumBy(Kind.LINK_TEXT, value);
	}

	static STAppiumBy partialLinkText(String value) {
		return new STAppiumBy(Kind.PARTIAL_LINK_TEXT, value);
	}

	static STAppiumBy accessibilityId(String value) {
		return new STAppiumBy(Kind.ACCESSIBILITY_ID, value);
	}

	/**
	 * Null for a "using" string of no known kind, such as "-android uiautomator".
	 */
	static STAppiumBy by(String using, String value) {
		// Compared ignoring case, so "ID" and "id" both give Kind.ID.
		for (Kind kind : Kind.values()) {
			if (kind.using.equalsIgnoreCase(using))
				return new STAppiumBy(kind, value);
		}
		return null;
	}

	public String getNameOfBy() {
		return kind.using;
	}

	@Override
	public String toString() {
		// E.g. a CLASS_NAME locator for "button" prints "By.class name: button".
		return "By." + kind.using + ": " + value;
	}
}
