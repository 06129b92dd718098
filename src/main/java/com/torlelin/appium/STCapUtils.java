package com.torlelin.appium;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Reads typed capability values. A key is one name, or a List of accepted spellings matched
 * without regard to case.
 */
class STCapUtils {

	private static Object get(Capabilities caps, Object key) {
		// A single key is looked up exactly, with the case it has.
		if (!(key instanceof List))
			return caps.getCapability(key.toString());
		// For a List key, the first capability in the map's order that matches any spelling and is
		// non-null wins.
		for (Map.Entry<String, ?> e : caps.asMap().entrySet()) {
			for (Object name : (List<?>) key) {
				if (name.toString().equalsIgnoreCase(e.getKey()) && e.getValue() != null)
					return e.getValue();
			}
		}
		return null;
	}

	static String getString(Capabilities caps, Object key) {
		Object v = get(caps, key);
		return v == null ? null : v.toString();
	}

	/**
	 * A Boolean, or the strings "true"/"false" in any case. Null when absent or anything else.
	 */
	static Boolean getBoolean(Capabilities caps, Object key) {
		Object v = get(caps, key);
		if (v instanceof Boolean)
			return (Boolean) v;
		// Any other string, e.g. "yes", gives null rather than false.
		if (v != null && ("true".equalsIgnoreCase(v.toString()) || "false".equalsIgnoreCase(v.toString())))
			return Boolean.valueOf(v.toString());
		return null;
	}

	static Integer getInt(Capabilities caps, Object key) {
		Long v = getLong(caps, key);
		// Values outside int range wrap, as intValue keeps the low 32 bits.
		return v == null ? null : v.intValue();
	}

	static Long getLong(Capabilities caps, Object key) {
		Object v = get(caps, key);
		if (v instanceof Number)
			return ((Number) v).longValue();
		// A string is trimmed and parsed, so " 30 " gives 30; a non-numeric string throws
		// NumberFormatException.
		return v == null ? null : Long.valueOf(v.toString().trim());
	}

	/**
	 * Adds only the keys that are absent; a List key is present when any of its spellings is, and
	 * is added under its first spelling.
	 */
	static void setDefaults(DesiredCapabilities caps, Map<Object, Object> defaults) {
		for (Map.Entry<Object, Object> e : defaults.entrySet()) {
			if (get(caps, e.getKey()) == null) {
				// E.g. a List ["a", "b"] with neither present is added as "a".
				Object key = e.getKey() instanceof List ? ((List<?>) e.getKey()).get(0) : e.getKey();
				caps.setCapability(key.toString(), e.getValue());
			}
		}
	}

	static boolean allExist(Capabilities caps, Object... keys) {
		for (Object key : keys) {
			if (get(caps, key) == null)
				return false;
		}
		return true;
	}
}
