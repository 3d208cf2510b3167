/*
 * Checks that HttpUtil.fetchUrl returns false for three cases: a non-200 answer, a refused
 * connection and a null URL. It also checks which failures RetryHandler retries, by calling
 * retryRequest with an exception, an attempt count and a context that holds the request under
 * "http.request".
 */
package com.xiaomi.migamechannel.net;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

import stubs.StatsServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
  @Test
  public void fetchUrlFailsWithoutAGoodAnswer() throws Exception {
    StatsServer server = new StatsServer(0);
    // The query has no "j", so StatsServer answers 400.
    assertFalse(HttpUtil.fetchUrl(server.url() + "?ac=gm_channel"));
    int closed;
    // Opens and then closes a socket only to get a free port, which nothing listens on afterwards.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    assertFalse(HttpUtil.fetchUrl("http://127.0.0.1:" + closed + "/1px.gif?ac=gm_channel&j=e30"));
    assertFalse(HttpUtil.fetchUrl(null));
  }

  @Test
  public void retriesOnceAndNeverARequestWithABody() {
    RetryHandler handler = new RetryHandler();
    BasicHttpContext get = new BasicHttpContext();
    get.setAttribute("http.request", new HttpGet("http://127.0.0.1/"));
    BasicHttpContext post = new BasicHttpContext();
    post.setAttribute("http.request", new HttpPost("http://127.0.0.1/"));
    // A NoHttpResponseException is retried on the first attempt even for a POST, but not on the
    // second attempt of a GET. A plain IOException is retried for the GET and refused for the
    // POST.
    assertTrue(handler.retryRequest(new NoHttpResponseException("none"), 1, post));
    assertFalse(handler.retryRequest(new NoHttpResponseException("none"), 2, get));
    assertTrue(handler.retryRequest(new IOException("reset"), 1, get));
    assertFalse(handler.retryRequest(new IOException("reset"), 1, post));
  }
}
