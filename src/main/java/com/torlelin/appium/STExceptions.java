package com.torlelin.appium;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.UnsupportedCommandException;

/**
 * The exceptions the driver throws for unsupported calls and missing elements.
 */
class STExceptions {

	static void throwMethodNotSupportedException() {
		// Declared void but always throws, so callers add an unreachable return after it.
		throw new UnsupportedCommandException("This method is not supported");
	}

	static void throwNoSuchElementException() {
		throw new NoSuchElementException("No such element found");
	}
}
