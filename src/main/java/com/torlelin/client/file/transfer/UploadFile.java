/*
 * Sends a byte array as a device file by filling in the request, path and response steps of
 * FileTransfer. The request is a POST whose body is the stored bytes, aimed at an encoded upload
 * path. A success returns the server's response body as text. A failure status becomes an
 * exception carrying that body.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.InternalException;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Uploads bytes as a device file: POST /remoting/upload?path=P.
 */
public class UploadFile extends FileTransfer {

    private final String remotePath;

    /**
     * Stored as the array passed in; it is sent as the whole request body.
     */
    private final byte[] bytes;

    public UploadFile(ConnectionInfo connectionInfo, String remotePath, byte[] bytes) {
        super(connectionInfo);
        this.remotePath = remotePath;
        this.bytes = bytes;
    }

    @Override
    protected HttpUriRequest buildRequest(String url) {
        HttpPost post = new HttpPost(url);
        // Each call builds a fresh POST carrying the same bytes, so the request can be built
        // again.
        post.setEntity(new ByteArrayEntity(bytes));
        return post;
    }

    @Override
    protected String getContext() {
        try {
            // The remote path is encoded as a single query value, so its slashes and spaces travel
            // as %2F and +.
            return "upload?path=" + URLEncoder.encode(remotePath, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected String handleSuccessResponse(HttpResponse httpResponse) throws IOException {
        // The server's reply text is handed back as the transfer result.
        return EntityUtils.toString(httpResponse.getEntity());
    }

    @Override
    protected String handleFailureResponse(HttpResponse httpResponse) throws IOException {
        // Always throws, so no value is returned on a failure status.
        throw new InternalException(null, EntityUtils.toString(httpResponse.getEntity()),
                InternalException.OPERATION_FAILURE);
    }

}
