/*
 * Executes one HTTP request with the supplied client and returns the whole response body as UTF-8
 * text. A 404 status becomes NotFoundException, 502 becomes GatewayException, and any other status
 * of 300 or above becomes a RuntimeException. The response is closed on every path, and
 * logRetryWarning is the hook that logs a warning with the attempt number and exception message.
 */
package com.norravio.fydlox.common.callables;

import com.norravio.fydlox.common.exceptions.GatewayException;
import com.norravio.fydlox.common.exceptions.NotFoundException;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A callable which will execute a given HTTP request
 *
 */
public class ExecuteHttpRequest extends LoggingCallable<String> {

    private static final Logger LOGGER = LogManager.getLogger(ExecuteHttpRequest.class);

    private final CloseableHttpClient httpClient;
    private final HttpUriRequest request;

    public ExecuteHttpRequest(final CloseableHttpClient httpClient, final HttpUriRequest request) {
        this.httpClient = httpClient;
        this.request = request;
    }

    @Override
    public void logRetryWarning(final int retryCount, final Exception ex) {
        LOGGER.warn("Retrying after exception during attempt " + retryCount + " of ExecuteHttpRequest: " + ex.getMessage());
    }

    @Override
    public String call() throws IOException {
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == 404) {
                throw new NotFoundException("Not Found Exception: " + response.getStatusLine().getReasonPhrase());
            } else if (response.getStatusLine().getStatusCode() == 502) {
                // Bad Gateway
                throw new GatewayException("Bad Gateway: " + response.getStatusLine().getReasonPhrase());
            } else if (response.getStatusLine().getStatusCode() >= 300) {
                // Only this generic branch drains the entity before throwing; the 404 and 502
                // branches rely on the close in the finally block alone.
                EntityUtils.consumeQuietly(response.getEntity());
                throw new RuntimeException("Http Response has status " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
            }
            // Reached only for statuses below 300; the full body is read into memory before the
            // response is closed.
            return new String(response.getEntity().getContent().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // The response stays null when execute itself threw, so there is nothing to close.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ex) {
                    LOGGER.error("Exception closing HTTP response ", ex);
                }
            }
        }
    }

}
