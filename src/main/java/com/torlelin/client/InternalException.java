package com.torlelin.client;

/**
 * A failure of the client or of the device server (the code tells which kind).
 */
public class InternalException extends RuntimeException {

    /**
     * These are codes passed to the constructor. The file transfers pass OPERATION_FAILURE when
     * the server answers with a failure.
     */
    public static final int INTERNAL_ERROR = 1;

    public static final int OPERATION_FAILURE = 2;

    public InternalException(Throwable cause, String message, int code) {
        super(message, cause);
    }

}
