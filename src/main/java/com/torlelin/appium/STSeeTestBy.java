package com.torlelin.appium;

import java.util.Objects;

/**
 * A locator as the device server takes it: name "xpath" or "css", and its value.
 */
class STSeeTestBy {

	final String name;
	final String value;

	STSeeTestBy(String name, String value) {
		this.name = name;
		this.value = value;
	}

	static STSeeTestBy xpath(String xpath) {
		return new STSeeTestBy("xpath", xpath);
	}

	/**
	 * The element argument of the client's commands, e.g. "xpath=/*[1]/*[2]".
	 */
	public String locator() {
		return name + "=" + value;
	}

	/**
	 * Equal name and value make equal locators; hashCode uses the same two fields, so both agree
	 * as map keys.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof STSeeTestBy))
			return false;
		STSeeTestBy other = (STSeeTestBy) obj;
		return Objects.equals(name, other.name) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}
}
