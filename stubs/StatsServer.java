/*
 * Stand-in for the stats server, which can't be had here. It serves GET /1px.gif on 127.0.0.1,
 * decodes each report's "j" (URL-safe Base64) to its JSON text, prints it with "ac", keeps it for a
 * caller in the same process, and answers with a 1x1 GIF; a missing or undecodable "j" gets 400.
 * Run from the project's root: java stubs/StatsServer.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StatsServer {
  private static final byte[] GIF =
      Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

  /** The JSON text of each report received, in order. */
  public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
  private final HttpServer server;

  /** Starts serving on the given port; 0 takes a free one. */
  public StatsServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/1px.gif", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/1px.gif";
  }

  /** The next report's JSON text, or null when none comes within ten seconds. */
  public String next() throws InterruptedException {
    return reports.poll(10, TimeUnit.SECONDS);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    String json;
    try {
      json = new String(Base64.getUrlDecoder().decode(query.get("j")), StandardCharsets.UTF_8);
    } catch (RuntimeException e) {
      System.out.println("400 bad report: " + raw);
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
      return;
    }
    System.out.println("ac=" + query.get("ac") + " j=" + json);
    reports.add(json);
    exchange.getResponseHeaders().set("Content-Type", "image/gif");
    exchange.sendResponseHeaders(200, GIF.length);
    try (OutputStream body = exchange.getResponseBody()) {
      body.write(GIF);
    }
  }

  public static void main(String[] args) throws IOException {
    System.out.println("Stats server stand-in at " + new StatsServer(Integer.parseInt(args[0])).url());
  }
}
