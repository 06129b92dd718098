package com.torlelin.client.log;

/**
 * Receives the client's log lines.
 */
public interface ILogger {

    /**
     * t may be null when there is nothing to attach to the line.
     */
    void log(Level level, String message, Throwable t);

}
