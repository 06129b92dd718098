package com.torlelin.client;

import java.util.HashMap;

/**
 * A Client on a local agent at host:port.
 */
public class AppiumClient extends Client {

    /**
     * With useSessionID, first opens a session (POST /remoting/session) and sends its id on every request.
     */
    public AppiumClient(String host, int port, boolean useSessionID) {
        // The session is opened in a static call before super runs, since no instance exists yet;
        // its body is an empty map.
        super(host, port, false,
                useSessionID ? (String) post(host, port, false, "session", null, new HashMap<String, Object>()).result : null);
    }

}
