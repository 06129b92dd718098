/*
 * Holds the session id, secure flag, host and port a file transfer connects with; the values are
 * fixed at construction and the getters return them as given.
 */
package com.torlelin.client.file.transfer;

/**
 * Where a FileTransfer connects: device server address and session.
 */
public class ConnectionInfo {

    private final String  sessionId;

    private final boolean secure;

    private final String  host;

    private final int     port;

    public ConnectionInfo(String sessionId, boolean secure, String host, int port) {
        this.sessionId = sessionId;
        this.secure = secure;
        this.host = host;
        this.port = port;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Returns the host given to the constructor, whether a name or an IP address.
     */
    public String getEhmHostOrIp() {
        return host;
    }

    public int getEhmPort() {
        return port;
    }

    public String getUrlPathPrefix() {
        return "";
    }

}
