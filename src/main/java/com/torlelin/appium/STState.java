/*
 * Builds the per-session settings for a test run from Selenium capabilities. The constructor
 * copies the caller's capabilities, merges in GENERAL_DEFAULT_CAPABILITIES, and reads every
 * setting once into fields: credentials, project, reservation length, device wait time, grid flag,
 * reporting, command timeout and server capabilities. Subclasses map a context type to an
 * STContext and supply useWebContext. setContext checks a context name against the allowed types
 * before storing it in mContext. getAppiumContextName and out read mContext, so a successful
 * setContext must come first or they throw NullPointerException.
 */
package com.torlelin.appium;

import com.torlelin.client.log.ILogger;
import com.google.common.collect.ImmutableMap;

import io.appium.java_client.NoSuchContextException;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.DesiredCapabilities;

abstract class STState {
	/**
	 * Both spellings are passed together as one key, both when defaults are applied and when the
	 * flag is read in the constructor.
	 */
	static final List<String> ENABLE_CLIENT_LOG = Arrays.asList("enableclientlog", "enableclientlogger");
	private static final String DEFAULT_REPORT_FORMAT = "xml";
	private static final String DEFAULT_REPORT_DIRECTORY = "reports";
	private static final String DEFAULT_TEST_NAME = "Untitled";
	protected final URL mUrl;
	private final String mUsername;
	private final String mPassword;
	private final String mProject;
	private final int mReservationDurationMinutes;
	private final long mWaitForDeviceTimeoutMillis;
	private final Boolean mIsGrid;
	/**
	 * The wait timeout default is 120000 ms (two minutes) and the reservation default is 240
	 * minutes (four hours).
	 */
	protected static final Map<Object, Object> GENERAL_DEFAULT_CAPABILITIES = ImmutableMap.builder()
			.put("autoWebview", false)
			.put("noReset", false)
			.put("fullReset", false)
			.put("instrumentApp", false)
			.put("useRemoteGrid", false)
			.put("projectName", "")
			.put("waitForDeviceTimeout", TimeUnit.MINUTES.toMillis(2))
			.put("reservationDuration", TimeUnit.HOURS.toMinutes(4))
			.put(ENABLE_CLIENT_LOG, false)
			.put("dontGoHomeOnQuit", false)
			.put("dontStopAppOnReset", false)
			.build();
	private ILogger mClientLogger;
	protected DesiredCapabilities mCaps;
	private String mProjectBaseDirectory;
	private String mReporterFormat;
	private String mDir;
	private String mTestName = DEFAULT_TEST_NAME;
	private Integer mDefaultTimeoutMillis;
	private Map<String, Object> mServerCapabilities;

	public final boolean dontGoHomeOnQuit;
	public final STDevice dut;

	protected STContext mContext;

	/**
	 * A null name returns null and leaves the current context in place. An unparseable name, a
	 * type missing from availableContextHandlers, or a null result from the subclass each throw
	 * NoSuchContextException. mContext is replaced only when all three checks pass.
	 */
	public STContext setContext(Set<STContext.EContextType> availableContextHandlers, String name) {
		if (name == null) {
			return null;
		}
		Optional<STContext.EContextType> optContext = STContext.EContextType.fromString(name);
		if (!optContext.isPresent()) {
			throw new NoSuchContextException("No such context found: " + name);
		}

		if (!availableContextHandlers.contains(optContext.get())) {
			throw new NoSuchContextException("No such context found: " + name);
		}
		STContext newContext = getContextFromType(optContext.get());
		if (newContext == null) {
			throw new NoSuchContextException("No such context found");
		}

		mContext = newContext;
		return newContext;
	}

	protected abstract STContext getContextFromType(STContext.EContextType type);

	/**
	 * Reporting is switched on when at least one of reportFormat or reportDirectory is given, and
	 * the missing one takes its default. For example, only reportDirectory "out" gives format
	 * "xml" and directory "out". When neither is given, both fields stay null and generateReports
	 * returns false. A blank testName keeps "Untitled".
	 */
	private void initReporter(Capabilities caps) {
		Object reporterFormat = caps.getCapability("reportFormat");
		Object dir = caps.getCapability("reportDirectory");
		if (reporterFormat != null || dir != null) {
			mReporterFormat = (reporterFormat == null) ? DEFAULT_REPORT_FORMAT : reporterFormat.toString();
			mDir = (dir == null) ? DEFAULT_REPORT_DIRECTORY : dir.toString();
		}

		String testName = STCapUtils.getString(caps, "testName");
		if (!StringUtils.isBlank(testName)) {
			mTestName = testName;
		}
	}

	private String extractProjectBaseDirectory(Capabilities caps) {
		Object obj = caps.getCapability("projectBaseDirectory");
		return (obj == null) ? null : obj.toString();
	}

	/**
	 * newCommandTimeout is read in seconds and returned in milliseconds, so 60 becomes 60000. The
	 * result is null when the capability is absent, which makes useDefaultTimeout false.
	 */
	private Integer extractDefaultTimeout(Capabilities caps) {
		Integer val = STCapUtils.getInt(caps, "newCommandTimeout");
		Long timeout = null;
		if (val != null) {
			timeout = TimeUnit.SECONDS.toMillis(val);
		}
		return (timeout == null) ? null : timeout.intValue();
	}

	public String getAppiumContextName() {
		return mContext.getAppiumName();
	}

	/**
	 * The order matters here. Defaults are merged before any value is read. The test name is
	 * available to the log line only after initReporter runs. dut is built from the caller's caps,
	 * not from the merged copy.
	 */
	STState(URL url, Capabilities caps, STLogger log) {
		this.mCaps = new DesiredCapabilities(caps);
		mUrl = url;

		// This runs before every read below, so those reads see the general defaults.
		STCapUtils.setDefaults(mCaps, GENERAL_DEFAULT_CAPABILITIES);

		if (STCapUtils.getBoolean(mCaps, ENABLE_CLIENT_LOG)) {
			// A client logger is created only when the flag is true; otherwise getClientLogger
			// returns null.
			mClientLogger = new STClientLogger(Logger.getLogger(STState.class.getName()));
		}
		mProjectBaseDirectory = extractProjectBaseDirectory(mCaps);
		mDefaultTimeoutMillis = extractDefaultTimeout(mCaps);
		this.dut = new STDevice(caps);

		mUsername = STCapUtils.getString(mCaps, "username");
		mPassword = STCapUtils.getString(mCaps, "password");
		mProject = STCapUtils.getString(mCaps, "projectName");
		mReservationDurationMinutes = STCapUtils.getInt(mCaps, "reservationDuration");
		mWaitForDeviceTimeoutMillis = STCapUtils.getLong(mCaps, "waitForDeviceTimeout");
		mIsGrid = STCapUtils.getBoolean(mCaps, "useRemoteGrid");
		initReporter(mCaps);
		mServerCapabilities = extractServerCapabilities(mCaps);

		Boolean dontGoHome = STCapUtils.getBoolean(mCaps, "dontGoHomeOnQuit");
		// A missing value counts as false, so this public final field is always set.
		dontGoHomeOnQuit = (dontGoHome == null) ? false : dontGoHome;

		log.out("Starting test: '" + getTestName() + "'");
	}

	/**
	 * Each public field of SeeTestServerCapabilityType is read reflectively, and its value is used
	 * as a capability name. Only names that have a non-null value in caps are copied into the
	 * immutable result. A field that cannot be read is skipped.
	 */
	private static Map<String, Object> extractServerCapabilities(DesiredCapabilities caps) {
		ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
		for (Field f : SeeTestServerCapabilityType.class.getFields()) {
			try {
				Object objKey = f.get(null);
				if (objKey != null) {
					Object v = caps.getCapability(objKey.toString());
					if (v != null) {
						builder.put(objKey.toString(), v);
					}
				}
			} catch (IllegalAccessException e) {
				// continue
			}
		}
		return builder.build();
	}

	public ILogger getClientLogger() {
		return mClientLogger;
	}

	public String getProjectBaseDirectory() {
		return mProjectBaseDirectory;
	}

	public boolean hasProjectBaseDirectory() {
		if (getProjectBaseDirectory() != null) {
			return true;
		} else {
			return false;
		}
	}

	public String getReporterFormat() {
		return mReporterFormat;
	}

	public String getDir() {
		return mDir;
	}

	public String getTestName() {
		return mTestName;
	}

	public Integer getDefaultTimeoutMillis() {
		return mDefaultTimeoutMillis;
	}

	public boolean useDefaultTimeout() {
		if (getDefaultTimeoutMillis() != null) {
			return true;
		} else {
			return false;
		}
	}

	public Capabilities getCapabilities() {
		return mCaps;
	}

	public STContext getContext() {
		return mContext;
	}

	protected boolean isGrid() {
		return mIsGrid;
	}

	public String getUserName() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getProject() {
		return mProject;
	}

	public int getReservationDurationMin() {
		return mReservationDurationMinutes;
	}

	public long getWaitForDeviceTimeoutMs() {
		return mWaitForDeviceTimeoutMillis;
	}

	public String getHost() {
		return mUrl == null ? null : mUrl.getHost();
	}

	public int getPort() {
		if (mUrl == null) {
			return -1;
		}
		int port = mUrl.getPort();
		if (port != -1)
			return port;
		if ("https".equalsIgnoreCase(mUrl.getProtocol()))
			return 443;
		if ("http".equalsIgnoreCase(mUrl.getProtocol()))
			return 80;
		return -1;
	}

	public boolean isSecured() {
		if (mUrl != null && "https".equalsIgnoreCase(mUrl.getProtocol())) {
			return true;
		} else {
			return false;
		}
	}

	public URL getUrl() {
		return mUrl;
	}

	/**
	 * Both fields are set only together, in initReporter, so this reports whether reporting was
	 * requested.
	 */
	public boolean generateReports() {
		if ((mReporterFormat != null) && (mDir != null)) {
			return true;
		} else {
			return false;
		}
	}

	protected void out(STLogger log) {
		log.out("context: " + mContext.getAppiumName());
	}

	protected abstract void useWebContext();

	public Map<String, Object> getServerCapabilities() {
		return mServerCapabilities;
	}
}
