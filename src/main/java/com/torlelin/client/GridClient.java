package com.torlelin.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Locks devices on a grid and hands out Clients bound to them.
 */
public class GridClient {

    private final String  username;

    private final String  password;

    private final String  project;

    private final String  host;

    private final int     port;

    private final boolean secured;

    public GridClient(String username, String password, String project, String host, int port, boolean secured) {
        this.username = username;
        this.password = password;
        this.project = project;
        this.host = host;
        this.port = port;
        this.secured = secured;
    }

    /**
     * Locks a device matching query (POST /remoting/lock) and returns a Client on its session.
     */
    public Client lockDeviceForExecution(String testName, String query, int reservationMinutes, long timeoutMs) {
        // A LinkedHashMap keeps insertion order, so the request body lists the fields in the order
        // they are put here.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("password", password);
        body.put("project", project);
        body.put("testName", testName);
        body.put("query", query);
        body.put("reservationMinutes", reservationMinutes);
        body.put("timeoutMs", timeoutMs);
        // The lock reply's result is cast to String and used as the session of the new Client,
        // which uses the same host, port and scheme as the lock request.
        return new Client(host, port, secured, (String) Client.post(host, port, secured, "lock", null, body).result);
    }

}
