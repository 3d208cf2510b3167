/*
 * Decides, for clients built by HttpUtil, whether a failed request execution is sent again.
 */
package com.xiaomi.migamechannel.net;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

// Retries once: always when no response came, otherwise only for requests without a body.
final class RetryHandler implements HttpRequestRetryHandler {
	/**
	 * executionCount counts attempts so far, so 2 means the one retry already happened.
	 */
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		if (executionCount > 1) {
			return false;
		}

		if (exception instanceof NoHttpResponseException) {
			return true;
		}

		// Requests without an entity, such as GETs from fetchUrl, are retried.
		HttpRequest request = (HttpRequest)context.getAttribute("http.request");

		return !(request instanceof HttpEntityEnclosingRequest);
	}
}
