package com.torlelin.client.log;

/**
 * Log levels, lowest first.
 */
public enum Level {
    /**
     * Declaration order is severity order. Loggers compare levels by ordinal, so any new level
     * must be placed by rank.
     */
    INFO, WARN
}
