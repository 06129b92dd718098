package com.torlelin.appium;

import org.openqa.selenium.Capabilities;

/**
 * The device under test: the query that selects it and, once locked, its name.
 */
class STDevice {

	private final String mXQuery;
	private String mDeviceName;

	STDevice(Capabilities caps) {
		String query = STCapUtils.getString(caps, "deviceQuery");
		// An explicit deviceQuery capability wins; otherwise the query is built from the other
		// capabilities.
		mXQuery = query != null ? query : STWaitForDeviceQueryBuilder.build(caps);
	}

	public String getXQuery() {
		return mXQuery;
	}

	public void setDeviceName(String deviceName) {
		mDeviceName = deviceName;
	}
}
