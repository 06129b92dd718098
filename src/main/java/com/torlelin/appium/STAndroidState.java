/*
 * Builds the Android session state. The caller's capabilities are copied with platformName forced
 * to Android and defaults applied, and a copy of them is logged with sensitive or noisy keys
 * dropped. The starting context and the app under test are then derived from them. extractContext
 * picks the context at construction; later, useWebContext replaces it, or getContextFromType
 * rebuilds one from a stored type.
 */
package com.torlelin.appium;

import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.DesiredCapabilities;

class STAndroidState extends STState {

	public final STAndroidApp aut;
	private static final ImmutableMap<Object, Object> ANDROID_DEFAULT_CAPABILITIES = ImmutableMap.builder()
			.build();

	/**
	 * Precedence: autoWebview wins, then a chrome, chromium or browser name in any case, and only
	 * then does instrumentApp choose between the two native contexts.
	 */
	private STContext extractContext(Capabilities caps) {

		if(STCapUtils.getBoolean(caps, "autoWebview")) {
			return STContext.newAndroidWebContext();
		}

		switch(caps.getBrowserName().toLowerCase()) {
			case "chrome":
			case "chromium":
			case "browser":
				return STContext.newAndroidWebContext();
			default:
				break;
		}

		if(STCapUtils.getBoolean(caps, "instrumentApp")) {
			return STContext.newAndroidNativeInstrumentedContext();
		} else {
			return STContext.newAndroidNativeNonInstrumentedContext();
		}
	}

	@Override
	public void useWebContext() {
		mContext = STContext.newAndroidWebContext();
	}

	private static Capabilities newAndroidCapabilities(Capabilities original) {
		final DesiredCapabilities dc = new DesiredCapabilities(original);
		dc.setCapability("platformName", "Android");
		STCapUtils.setDefaults(dc, ANDROID_DEFAULT_CAPABILITIES);
		return dc;
	}

	@Override
	protected STContext getContextFromType(STContext.EContextType type) {
		if(type == null)
			return null;
		else
			switch(type) {
				case NATIVE_NON_INSTRUMENTED:
					return STContext.newAndroidNativeNonInstrumentedContext();
				case NATIVE_INSTRUMENTED:
					return STContext.newAndroidNativeInstrumentedContext();
				case WEB:
					return STContext.newAndroidWebContext();
				default:
					return null;
			}
	}

	STAndroidState(URL url, Capabilities caps, STLogger log) {
		super(url, newAndroidCapabilities(caps), log);
		// Works on a copy, so removing keys affects only the log line and not mCaps. A client-log
		// key whose value is not "true" in any case, such as "false", is left out.
		Map<String, ?> loggedCaps = new HashMap<String, Object>(mCaps.asMap());
		loggedCaps.remove("password");
		if(!isGrid())
			loggedCaps.remove("projectName");
		if(loggedCaps.containsKey(ENABLE_CLIENT_LOG) && !Boolean.valueOf(loggedCaps.get(ENABLE_CLIENT_LOG).toString()))
			loggedCaps.remove(ENABLE_CLIENT_LOG);
		log.out(loggedCaps.toString());
		mContext = extractContext(mCaps);
		log.out("context: " + mContext.getAppiumName());
		aut = new STAndroidApp(mCaps, isGrid());
		aut.out(log);
	}
}
