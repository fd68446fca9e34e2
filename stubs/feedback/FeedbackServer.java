// Stand-in for the app's feedback server (rules.json's server_url + /v1/feedback), which can't be
// had here. It listens on 127.0.0.1, keeps each POSTed JSON body and answers 200. See README.
package feedback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FeedbackServer {
  private final HttpServer server;
  private final List<String> bodies = new CopyOnWriteArrayList<>();

  private FeedbackServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/v1/feedback", this::take);
  }

  /** Starts listening on 127.0.0.1 at the port. */
  public static FeedbackServer start(int port) throws IOException {
    FeedbackServer feedback = new FeedbackServer(port);
    feedback.server.start();
    return feedback;
  }

  /** The bodies received so far, oldest first. */
  public List<String> bodies() {
    return bodies;
  }

  public void stop() {
    server.stop(0);
  }

  private void take(HttpExchange exchange) throws IOException {
    int status = 405;
    if ("POST".equals(exchange.getRequestMethod())) {
      try (InputStream in = exchange.getRequestBody()) {
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        bodies.add(body);
        System.out.println(body);
      }
      status = 200;
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  /** Runs the stand-in until stopped, printing each report: {@code FeedbackServer [port]}. */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 47813;
    start(port);
    System.out.println("feedback stand-in on 127.0.0.1:" + port + "/v1/feedback");
  }
}
