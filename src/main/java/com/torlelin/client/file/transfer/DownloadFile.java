/*
 * Downloads one device server file into a local file by filling in the request, path and response
 * steps of FileTransfer. The request is a GET whose connect and read timeouts both come from
 * timeoutMs. A success writes the whole response body to localPath and returns that path. A
 * failure status becomes an exception carrying the server's body text.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.InternalException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Downloads a server file to a local path: GET /remoting/download?path=P.
 */
public class DownloadFile extends FileTransfer {

    private final String remotePath;

    private final String localPath;

    private final int timeoutMs;

    public DownloadFile(ConnectionInfo connectionInfo, String remotePath, String localPath, int timeoutMs) {
        super(connectionInfo);
        this.remotePath = remotePath;
        this.localPath = localPath;
        this.timeoutMs = timeoutMs;
    }

    @Override
    protected HttpUriRequest buildRequest(String url) {
        // Both timeouts use the same value in milliseconds; in Apache HttpClient a value of 0
        // means no timeout at all.
        HttpGet request = new HttpGet(url);
        request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMs).setSocketTimeout(timeoutMs).build());
        return request;
    }

    @Override
    protected String getContext() {
        try {
            // Encodes the whole remote path as one query value, so "/sdcard/a b.txt" becomes
            // "%2Fsdcard%2Fa+b.txt".
            return "download?path=" + URLEncoder.encode(remotePath, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected String handleSuccessResponse(HttpResponse httpResponse) throws IOException {
        // Reads the entire body into memory before writing. Files.write creates the file or
        // truncates an existing one, and fails if the parent folder does not exist.
        Files.write(Paths.get(localPath), EntityUtils.toByteArray(httpResponse.getEntity()));
        return localPath;
    }

    @Override
    protected String handleFailureResponse(HttpResponse httpResponse) throws IOException {
        // Always throws, so a failure never returns a path; the body text becomes the message.
        throw new InternalException(null, EntityUtils.toString(httpResponse.getEntity()),
                InternalException.OPERATION_FAILURE);
    }

}
