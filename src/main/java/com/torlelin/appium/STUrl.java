package com.torlelin.appium;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The device server address: a null URL means the local agent.
 */
class STUrl {

	static final String LOCAL_AGENT = "http://localhost:8889";

	static URL adapt(URL url) {
		if (url != null)
			return url;
		try {
			return new URL(LOCAL_AGENT);
		} catch (MalformedURLException e) {
			// The constant parses, so this is never reached.
			throw new IllegalStateException(e);
		}
	}
}
