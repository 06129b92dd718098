package com.torlelin.appium;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.util.Arrays;

import org.openqa.selenium.Capabilities;

/**
 * The driver's log: each line goes to the console when the capability consoleLog is true, and to
 * the ILogger given by setLogger.
 */
class STLogger {

	private final boolean mConsole;
	/**
	 * Empty until setSession, so earlier lines start with "[] ".
	 */
	private String mSession = "";
	private ILogger mLogger;

	STLogger(Capabilities caps) {
		mConsole = Boolean.TRUE.equals(STCapUtils.getBoolean(caps, "consoleLog"));
	}

	public void out(String line) {
		line = "[" + mSession + "] " + line;
		if (mConsole)
			System.out.println(line);
		if (mLogger != null)
			mLogger.log(Level.INFO, line, null);
	}

	/**
	 * The name is followed by name/value pairs, e.g. start("tap", "x", 1) logs "start tap(x=1)".
	 */
	public void start(String name, Object... pairs) {
		StringBuilder sb = new StringBuilder("start " + name + "(");
		// An odd trailing argument has no value and is dropped, e.g. start("tap", "x") logs "start
		// tap()".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			sb.append(i == 0 ? "" : ", ").append(pairs[i]).append("=").append(toString(pairs[i + 1]));
		}
		out(sb.append(")").toString());
	}

	public void end(String name) {
		out("end " + name);
	}

	public void startE(String name, Object... pairs) {
		start("element." + name, pairs);
	}

	public void endE(String name) {
		end("element." + name);
	}

	public void setSession(String session) {
		mSession = session;
	}

	public void setLogger(ILogger logger) {
		mLogger = logger;
	}

	private static String toString(Object o) {
		// Arrays print their elements rather than their identity hash.
		return o instanceof Object[] ? toString((Object[]) o) : String.valueOf(o);
	}

	public static String toString(Object[] arr) {
		return Arrays.toString(arr);
	}
}
