/*
 * Talks to a device server by sending each command method's name and arguments through execute.
 * execute wraps them as JSON and posts them to /remoting/command, adding the session id as a
 * header when there is one. A reply whose status is not "OK", or an I/O or JSON failure, becomes
 * InternalException. Otherwise the calling method casts the raw result, and the reply's resultMap
 * is kept for getLastCommandResultMap. File transfers bypass execute and go through the download
 * and upload helpers, which get the same host, port, security flag and session id.
 */
package com.torlelin.client;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.torlelin.client.file.transfer.ConnectionInfo;
import com.torlelin.client.file.transfer.DownloadFile;
import com.torlelin.client.file.transfer.UploadFile;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends commands to a device server session over /remoting/command.
 */
public class Client {

    /**
     * One Gson instance serves all clients; Gson is thread-safe once built.
     */
    private static final Gson   GSON       = new Gson();

    /**
     * Name of the request header that post uses to carry sessionId.
     */
    private static final String SESSION_ID = "headless-sessionid";

    private final String        host;

    private final int           port;

    /**
     * Chooses https over http in the request URL.
     */
    private final boolean       secure;

    /**
     * Null when no session was opened; requests then go without the session header.
     */
    private final String        sessionId;

    private ILogger             logger;

    /**
     * Replaced after every successful command, with an empty map when the reply has none. A
     * failing command leaves the previous map in place, because post throws before the assignment.
     */
    private Map<String, Object> lastResultMap = new HashMap<>();

    /**
     * Protected: AppiumClient supplies the session id, opening a session first when asked.
     */
    protected Client(String host, int port, boolean secure, String sessionId) {
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.sessionId = sessionId;
    }

    /**
     * The device server's reply to any /remoting request.
     */
    static class Reply {
        /**
         * Only the exact string "OK" counts as success.
         */
        String              status;
        Object              result;
        /**
         * Gson fills these fields by name from the reply JSON; fields missing from the reply stay
         * null.
         */
        Map<String, Object> resultMap;
        String              message;
    }

    /**
     * Posts body as JSON to /remoting/path; throws InternalException unless the reply is OK.
     */
    static Reply post(String host, int port, boolean secure, String path, String sessionId, Object body) {
        Reply reply;
        // A new HTTP client per request, closed by try-with-resources once the reply body has been
        // read.
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpPost request = new HttpPost((secure ? "https" : "http") + "://" + host + ":" + port + "/remoting/" + path);
            if (sessionId != null) {
                request.addHeader(SESSION_ID, sessionId);
            }
            request.setEntity(new StringEntity(GSON.toJson(body), ContentType.APPLICATION_JSON));
            reply = GSON.fromJson(EntityUtils.toString(http.execute(request).getEntity()), Reply.class);
        } catch (IOException | JsonParseException e) {
            // Network and parse errors both surface as OPERATION_FAILURE, keeping the cause.
            throw new InternalException(e, e.getMessage(), InternalException.OPERATION_FAILURE);
        }
        // An empty body parses to null and is treated like a non-OK status, with no message.
        if (reply == null || !"OK".equals(reply.status)) {
            throw new InternalException(null, reply == null ? null : reply.message, InternalException.OPERATION_FAILURE);
        }
        return reply;
    }

    private Object execute(String name, Object... args) {
        // Insertion order keeps "name" ahead of "args" in the JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("args", args);
        if (logger != null) {
            // Logged before sending, so a command that throws still appears in the log.
            logger.log(Level.INFO, name + Arrays.toString(args), null);
        }
        Reply reply = post(host, port, secure, "command", sessionId, body);
        lastResultMap = reply.resultMap != null ? reply.resultMap : new HashMap<String, Object>();
        if (logger != null) {
            logger.log(Level.INFO, name + " -> " + reply.result, null);
        }
        // The result is raw JSON data as Gson decoded it; each caller casts it to the type it
        // expects.
        return reply.result;
    }

    private static String[] toArray(Object result) {
        // A null result gives an empty array, so callers such as findElements never receive null.
        return result == null ? new String[0] : ((List<?>) result).toArray(new String[0]);
    }

    public String getSessionID() {
        return sessionId;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public Map<String, Object> getLastCommandResultMap() {
        return lastResultMap;
    }

    /**
     * Downloads server file remotePath to localPath, waiting up to timeoutMs to connect and to read.
     */
    public void getRemoteFile(String remotePath, int timeoutMs, String localPath) {
        // Runs outside execute, so it leaves lastResultMap untouched.
        new DownloadFile(new ConnectionInfo(sessionId, secure, host, port), remotePath, localPath, timeoutMs)
                .executeRequest();
    }

    /**
     * Stores bytes as device file remotePath.
     */
    public void pushFile(String remotePath, byte[] bytes) {
        // The bytes are sent as given; the Android facade decodes base64 or reads a file before
        // calling this.
        new UploadFile(new ConnectionInfo(sessionId, secure, host, port), remotePath, bytes).executeRequest();
    }

    /**
     * The returned array keeps the order of the server's list result.
     */
    public String[] findElements(String zone, String parent, String by, String value) {
        return toArray(execute("findElements", zone, parent, by, value));
    }

    public void click(String zone, String element, int index, int clickCount) {
        execute("click", zone, element, index, clickCount);
    }

    public String elementGetProperty(String zone, String element, int index, String property) {
        return (String) execute("elementGetProperty", zone, element, index, property);
    }

    public String elementGetText(String zone, String element, int index) {
        return (String) execute("elementGetText", zone, element, index);
    }

    public void elementSendText(String zone, String element, int index, String text) {
        execute("elementSendText", zone, element, index, text);
    }

    public void elementListSelect(String listLocator, String elementLocator, int index, boolean click) {
        execute("elementListSelect", listLocator, elementLocator, index, click);
    }

    public void drag(String zone, String element, int index, int xOffset, int yOffset) {
        execute("drag", zone, element, index, xOffset, yOffset);
    }

    public void dragCoordinates(int x1, int y1, int x2, int y2, int time) {
        execute("dragCoordinates", x1, y1, x2, y2, time);
    }

    public void swipe(String direction, int offset, int time) {
        execute("swipe", direction, offset, time);
    }

    public boolean swipeWhileNotFound(String direction, int offset, int time, String zone, String element, int index,
            int delay, int rounds, boolean click) {
        // Any result other than Boolean true, including null, counts as not found.
        return Boolean.TRUE.equals(execute("swipeWhileNotFound", direction, offset, time, zone, element, index, delay,
                rounds, click));
    }

    public void pinch(boolean inside, int x, int y, int radius, boolean horizontal) {
        execute("pinch", inside, x, y, radius, horizontal);
    }

    public void startMultiGesture(String name) {
        execute("startMultiGesture", name);
    }

    public void multiTouchDownCoordinate(int x, int y, int finger) {
        execute("multiTouchDownCoordinate", x, y, finger);
    }

    public void multiWait(int time, int finger) {
        execute("multiWait", time, finger);
    }

    public void multiTouchUp(int finger) {
        execute("multiTouchUp", finger);
    }

    public void performMultiGesture() {
        execute("performMultiGesture");
    }

    public String capture(String name) {
        return (String) execute("capture", name);
    }

    public void captureElement(String name, int x, int y, int width, int height, int similarity) {
        execute("captureElement", name, x, y, width, height, similarity);
    }

    public String getVisualDump(String type) {
        return (String) execute("getVisualDump", type);
    }

    public String getDeviceProperty(String key) {
        return (String) execute("getDeviceProperty", key);
    }

    public String getProperty(String key) {
        return (String) execute("getProperty", key);
    }

    public void setProperty(String key, String value) {
        execute("setProperty", key, value);
    }

    public void deviceAction(String action) {
        execute("deviceAction", action);
    }

    public void closeKeyboard() {
        execute("closeKeyboard");
    }

    public void shake() {
        execute("shake");
    }

    public void sendText(String text) {
        execute("sendText", text);
    }

    public void setLocation(String latitude, String longitude) {
        execute("setLocation", latitude, longitude);
    }

    public void clearLocation() {
        execute("clearLocation");
    }

    public String hybridRunJavascript(String webViewLocator, int index, String script) {
        return (String) execute("hybridRunJavascript", webViewLocator, index, script);
    }

    /**
     * After this call, getLastCommandResultMap holds the install's result, whose "Package" entry
     * the Android facade reads.
     */
    public void install(String path, boolean instrument, boolean keepData) {
        execute("install", path, instrument, keepData);
    }

    public void uninstall(String app) {
        execute("uninstall", app);
    }

    public void launch(String app, boolean instrument, boolean stopIfRunning) {
        execute("launch", app, instrument, stopIfRunning);
    }

    public void applicationClose(String app) {
        execute("applicationClose", app);
    }

    public void applicationClearData(String app) {
        execute("applicationClearData", app);
    }

    public String getInstalledApplications() {
        return (String) execute("getInstalledApplications");
    }

    /**
     * The string result is what the Android facade parses for its settings, lock-screen and
     * focused-window queries.
     */
    public String run(String command) {
        return (String) execute("run", command);
    }

    public void sleep(int ms) {
        execute("sleep", ms);
    }

    public void setProjectBaseDirectory(String dir) {
        execute("setProjectBaseDirectory", dir);
    }

    public void setShowReport(boolean b) {
        execute("setShowReport", b);
    }

    public void setShowPassImageInReport(boolean b) {
        execute("setShowPassImageInReport", b);
    }

    public void setSpeed(String speed) {
        execute("setSpeed", speed);
    }

    /**
     * Sends dir as an absolute path.
     */
    public void setReporter(String format, String dir, String testName) {
        // A relative dir is resolved against this JVM's working directory before it is sent, e.g.
        // "reports" becomes <working dir>/reports.
        execute("setReporter", format, new File(dir).getAbsolutePath(), testName);
    }

    public String generateReport(boolean releaseClient) {
        return (String) execute("generateReport", releaseClient);
    }

    public void report(String message, boolean status) {
        execute("report", message, status);
    }

    public void setDefaultTimeout(int ms) {
        execute("setDefaultTimeout", ms);
    }

    public String waitForDevice(String query, int timeoutMs) {
        return (String) execute("waitForDevice", query, timeoutMs);
    }

    public String getDevicesInformation() {
        return (String) execute("getDevicesInformation");
    }

    public String[] getNVProfiles() {
        return toArray(execute("getNVProfiles"));
    }

    public void setNetworkConditions(String profile, int ms) {
        execute("setNetworkConditions", profile, ms);
    }

    public void setOcrIgnoreCase(boolean b) {
        execute("setOcrIgnoreCase", b);
    }

    public void textFilter(String color, int sensitivity) {
        execute("textFilter", color, sensitivity);
    }

    public String[] getBrowserTabIdList() {
        return toArray(execute("getBrowserTabIdList"));
    }

    public String getCurrentBrowserTabId() {
        return (String) execute("getCurrentBrowserTabId");
    }

    public void switchToBrowserTab(String id) {
        execute("switchToBrowserTab", id);
    }

    /**
     * Like every command, this posts with the session header; nothing here clears sessionId
     * afterwards.
     */
    public void releaseClient() {
        execute("releaseClient");
    }

}
