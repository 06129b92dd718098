package com.torlelin.client;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

/**
 * Client helpers.
 */
public class Utils {

    /**
     * A logger that prints lines at or above the given level to System.err.
     */
    public static ILogger initDefaultLogger(final Level min) {
        return new ILogger() {
            @Override
            public void log(Level level, String message, Throwable t) {
                // Enum order sets severity. With min WARN, INFO lines are dropped and WARN lines
                // are printed.
                if (level.compareTo(min) >= 0) {
                    // Only the throwable's message is printed, not its stack trace.
                    System.err.println(level + " " + message + (t != null ? " (" + t.getMessage() + ")" : ""));
                }
            }
        };
    }

}
