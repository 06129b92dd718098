package com.torlelin.appium;

import org.openqa.selenium.Capabilities;

/**
 * The device under test: the query that selects it.
 */
class STDevice {

	private final String mXQuery;

	STDevice(Capabilities caps) {
		String query = STCapUtils.getString(caps, "deviceQuery");
		mXQuery = query != null ? query : STWaitForDeviceQueryBuilder.build(caps);
	}

	public String getXQuery() {
		return mXQuery;
	}

	/**
	 * The locked device's name is not kept: nothing reads it.
	 */
	public void setDeviceName(String deviceName) {
	}
}
