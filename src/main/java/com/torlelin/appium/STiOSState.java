/*
 * Builds the iOS session state. The capabilities are copied with platformName forced to iOS and
 * logged without the password, and the starting context and the app under test are derived from
 * them. Contexts are made for XCUITest until updateAutomationNameByPlatformVersion receives a
 * version below 10. That switches the flag and rebuilds the current context with the same type.
 */
package com.torlelin.appium;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * iOS session state: as on Android, and the contexts follow the automation in use, XCUITest or
 * UIAutomation.
 */
class STiOSState extends STState {

	public final STiOSApp aut;
	private boolean mIsUiAutomation = false;

	private STContext extractContext(Capabilities caps) {
		// A web view requested by autoWebview, or a Safari browser, starts in the web context;
		// otherwise instrumentApp picks between the instrumented and non-instrumented native
		// contexts.
		if (STCapUtils.getBoolean(caps, "autoWebview") || "Safari".equalsIgnoreCase(caps.getBrowserName())) {
			return STContext.newIOSWebContext(mIsUiAutomation);
		}
		return getContextFromType(STCapUtils.getBoolean(caps, "instrumentApp")
				? STContext.EContextType.NATIVE_INSTRUMENTED : STContext.EContextType.NATIVE_NON_INSTRUMENTED);
	}

	@Override
	public void useWebContext() {
		mContext = STContext.newIOSWebContext(mIsUiAutomation);
	}

	@Override
	protected STContext getContextFromType(STContext.EContextType type) {
		if (type == null)
			return null;
		switch (type) {
			case NATIVE_NON_INSTRUMENTED:
				return STContext.newIOSNativeNonInstrumentedContext(mIsUiAutomation);
			case NATIVE_INSTRUMENTED:
				return STContext.newIOSNativeInstrumentedContext(mIsUiAutomation);
			case WEB:
				return STContext.newIOSWebContext(mIsUiAutomation);
			default:
				return null;
		}
	}

	/**
	 * iOS 10 and above runs XCUITest, below it UIAutomation; the current context is rebuilt to
	 * match.
	 */
	public void updateAutomationNameByPlatformVersion(int version) {
		// E.g. version 9 selects UIAutomation and version 10 selects XCUITest.
		mIsUiAutomation = version < 10;
		mContext = getContextFromType(mContext.getType());
	}

	private static Capabilities newIOSCapabilities(Capabilities original) {
		final DesiredCapabilities dc = new DesiredCapabilities(original);
		dc.setCapability("platformName", "iOS");
		return dc;
	}

	STiOSState(URL url, Capabilities caps, STLogger log) {
		super(url, newIOSCapabilities(caps), log);
		Map<String, ?> loggedCaps = new HashMap<String, Object>(mCaps.asMap());
		loggedCaps.remove("password");
		// projectName stays in the log only for grid sessions.
		if (!isGrid())
			loggedCaps.remove("projectName");
		log.out(loggedCaps.toString());
		mContext = extractContext(mCaps);
		out(log);
		aut = new STiOSApp(mCaps);
		aut.out(log);
	}
}
