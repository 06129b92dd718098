/*
 * Adapts the client's ILogger calls to a java.util.logging Logger.
 */
package com.torlelin.appium;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.util.logging.Logger;

/**
 * Writes the client's log to a java.util.logging Logger.
 */
class STClientLogger implements ILogger {

	private final Logger mLogger;

	STClientLogger(Logger logger) {
		mLogger = logger;
	}

	@Override
	public void log(Level level, String message, Throwable t) {
		// WARN maps to WARNING and every other level to INFO; the throwable is passed on
		// unchanged.
		mLogger.log(level == Level.WARN ? java.util.logging.Level.WARNING : java.util.logging.Level.INFO, message, t);
	}
}
