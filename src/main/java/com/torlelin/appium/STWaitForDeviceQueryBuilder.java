/*
 * Turns session capabilities into a device query string. Each known capability becomes an
 * @property='value' term, and the terms are joined with " and ". A udid, when present, reduces the
 * query to that one term, and "*" is returned when no known capability is set.
 */
package com.torlelin.appium;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.DesiredCapabilities;

class STWaitForDeviceQueryBuilder {

	private static final Map<Object, Object> capToProp = new ImmutableMap.Builder<Object, Object>()
			.put("platformName", "os")
			.put("stDeviceName", "name")
			.put("platformVersion", "version")
			.put("udid", "serialnumber")
			.put("deviceManufacture", "manufacture")
			.put("deviceModel", "model")
			.put("deviceLocation", "location")
			.put("deviceCategory", "category")
			.put("deviceWithAudio", "audio")
			.put("platformVersionNumber", "platformVersionNumber")
			.build();

	private static String make(String propName, String propValue) {
		String template = "platformVersionNumber".equals(propName) ? "@%s=%s" : "@%s='%s'";
		return String.format(template, propName, propValue);
	}

	public static String build(Capabilities caps) {
		if (caps == null)
			return null;
		Map<String, ?> map = new HashMap<>(caps.asMap());
		map = reduceToUdid(map); // a udid overrides all other capabilities
		caps = new DesiredCapabilities(map);
		Map<String, Object> queryParts = new HashMap<>();
		for (Map.Entry<Object, Object> e : capToProp.entrySet()) {
			String capName = e.getKey().toString();
			String seetestCapName = e.getValue().toString();
			Object capValue = caps.getCapability(capName);
			if (capValue != null) {
				if ("platformName".equals(capName)) {
					capValue = capValue.toString().toLowerCase();
				} else if ("stDeviceName".equals(capName)) {
					String deviceName = caps.getCapability("stDeviceName").toString();
					capValue = truncPrefix(deviceName);
				}
				queryParts.put(seetestCapName, capValue);
			}
		}

		if (queryParts.size() == 0) {
			return "*"; // means any device
		} else if (queryParts.size() == 1) {
			Map.Entry<String, Object> e = queryParts.entrySet().iterator().next();
			return make(e.getKey(), e.getValue().toString());
		} else {
			List<String> parts = queryParts.entrySet().stream()
					.map(x -> make(x.getKey(), x.getValue().toString()))
					.collect(Collectors.toList());
			return String.join(" and ", parts);
		}
	}

	/**
	 * The prefix check ignores case. "adb:Pixel 5" and "IOS_APP: Phone" become "Pixel 5" and
	 * "Phone", and any other name is returned unchanged.
	 */
	private static String truncPrefix(String deviceName) {
		if (deviceName.toLowerCase().startsWith("adb:")) {
			return deviceName.substring(deviceName.indexOf(":") + 1).trim();
		}

		if (deviceName.toLowerCase().startsWith("ios_app:")) {
			return deviceName.substring(deviceName.indexOf(":") + 1).trim();
		}

		return deviceName;
	}

	/**
	 * A new map holding only udid is returned. If udid is present with a null value, no term is
	 * produced and the query becomes "*".
	 */
	private static Map<String, ?> reduceToUdid(Map<String, ?> map) {
		if (map.containsKey("udid")) {
			Map<String, Object> m = new HashMap<>();
			m.put("udid", map.get("udid"));
			return m;
		}
		return map;
	}
}
