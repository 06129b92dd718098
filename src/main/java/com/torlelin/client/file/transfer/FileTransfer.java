/*
 * Sends one HTTP or HTTPS request to a remote server and turns the reply into a String, with
 * subclasses supplying the request type, the URL's last path segment and how each reply is read.
 * executeRequest drives a fixed order: build a client, build the URL, let the subclass build the
 * request, add every stored header, send, then pass the status code to parseResponse. The header
 * map is filled at construction with the session id and can grow through addAdditionalInfo before
 * a request is sent. Each call makes and closes its own client.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.InternalException;
import com.torlelin.client.Utils;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public abstract class FileTransfer {

    /**
     * One logger shared by this class and all subclasses, set to INFO when the class loads.
     */
    protected static ILogger    _log       = Utils.initDefaultLogger(Level.INFO);

    private static final String SESSION_ID = "headless-sessionid";

    /**
     * Read on every request for the scheme, host, port and path prefix, so it must not be null.
     */
    private ConnectionInfo      connectionInfo;

    /**
     * A HashMap, so a key added twice keeps only its last value and the header order on the
     * request is unspecified.
     */
    private Map<String, String> additionalInfo;

    public FileTransfer(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        this.additionalInfo = new HashMap<>();
        // A null connectionInfo fails here, since its session id is read at once.
        addAdditionalInfo(SESSION_ID, connectionInfo.getSessionId());
    }

    public String executeRequest() {
        CloseableHttpClient httpclient = null;
        try {

            // The same secure flag also picks "https" in buildURL, so scheme and client always
            // match.
            if (connectionInfo.isSecure()) {
                try {

                    // Trusts the certificates of the JVM's trust store and checks the host name
                    SSLContext sslContext = new SSLContextBuilder()
                            .loadTrustMaterial((KeyStore) null, null)
                            .build();
                    httpclient = HttpClients.custom()
                            .setSSLContext(sslContext)
                            .setSSLHostnameVerifier(new DefaultHostnameVerifier())
                            .build();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    // These InternalExceptions are thrown inside the outer try and are caught
                    // again below, so callers receive them wrapped as OPERATION_FAILURE.
                    throw new InternalException(e, "SSL connection to cloud server failed, NoSuchAlgorithmException",
                            InternalException.INTERNAL_ERROR);

                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    throw new InternalException(e, "SSL connection to cloud server failed, KeyManagementException",
                            InternalException.INTERNAL_ERROR);

                } catch (KeyStoreException e) {
                    e.printStackTrace();
                    throw new InternalException(e, "SSL connection to cloud server failed, KeyStoreException",
                            InternalException.INTERNAL_ERROR);

                }

            } else {
                httpclient = HttpClientBuilder.create().build();
            }

            // The subclass sees the full URL only after the client exists, so a failing getContext
            // still reaches the finally block.
            String url = buildURL();
            HttpUriRequest httpRequest = buildRequest(url);
            injectAdditionalInfo(httpRequest);
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            // The client is closed in the finally block right after this returns, so the handlers
            // must read the response entity before returning.
            return (parseResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse));

        } catch (Exception e) {
            _log.log(Level.WARN, e.getMessage(), e);
            // Every failure, checked or not, reaches the caller as an InternalException after a
            // WARN log.
            throw new InternalException(e, e.getMessage(), InternalException.OPERATION_FAILURE);
        } finally {
            closeHttpClient(httpclient);
        }
    }

    private void closeHttpClient(CloseableHttpClient httpclient) {
        try {
            if (httpclient != null) {
                httpclient.close();
            }
        } catch (IOException e) {
            // A failed close is only logged, so it cannot hide the result or the exception of the
            // request.
            _log.log(Level.WARN, e.getMessage(), e);
        }
    }

    protected void injectAdditionalInfo(HttpMessage httpMessage) {
        if (additionalInfo != null) {
            for (Map.Entry<String, String> header : additionalInfo.entrySet()) {
                // addHeader appends rather than replaces, so the request also keeps any header the
                // subclass set with the same name.
                injectAdditionalInfo(httpMessage, header.getKey(), header.getValue());
            }
        }
    }

    private void injectAdditionalInfo(HttpMessage httpMessage, String headerKey, String headerValue) {
        httpMessage.addHeader(headerKey, headerValue);
    }

    protected boolean isRequestSuccessful(int statusCode, HttpResponse httpResponse) {
        // Only exactly 200 counts; a 201 or 204 goes to handleFailureResponse.
        return (statusCode == 200 && httpResponse != null);
    }

    protected abstract HttpUriRequest buildRequest(String url);

    protected abstract String getContext() throws IllegalArgumentException;

    private String buildURL() throws IllegalArgumentException {

        String scheme = (!connectionInfo.isSecure()) ? "http" : "https";
        return (scheme + "://" + connectionInfo.getEhmHostOrIp() + ":" + connectionInfo.getEhmPort() +
                connectionInfo.getUrlPathPrefix() + "/remoting/" + getContext());
    }

    protected String parseResponse(int statusCode, HttpResponse httpResponse) throws IOException, IllegalArgumentException {

        if (isRequestSuccessful(statusCode, httpResponse)) {
            return handleSuccessResponse(httpResponse);

        }

        return handleFailureResponse(httpResponse);

    }

    protected abstract String handleFailureResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;

    protected abstract String handleSuccessResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;

    /**
     * Only affects requests built after this call, since headers are copied onto each request in
     * executeRequest.
     */
    protected void addAdditionalInfo(String key, String value) {
        additionalInfo.put(key, value);
    }

}
