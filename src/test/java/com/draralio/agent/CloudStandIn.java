package com.draralio.agent;

import com.draralio.agent.utils.PathUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Runs stubs/cloud-server as the agent's cloud peer, once per test JVM.
 */
public final class CloudStandIn {
  public static final String KEY = "test-activation-key";
  private static CloudStandIn instance;

  public final String url;
  public final Path data;
  private final HttpClient http = HttpClient.newHttpClient();

  private CloudStandIn(String url, Path data) {
    this.url = url;
    this.data = data;
  }

  public static synchronized CloudStandIn get() throws Exception {
    if (instance == null) {
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      Path data = Files.createTempDirectory("cloud-stand-in");
      Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "stubs/cloud-server/CloudServer.java", "--port", String.valueOf(port), "--data", data.toString(),
          "--key", KEY).redirectErrorStream(true).redirectOutput(data.resolve("out.log").toFile()).start();
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      instance = new CloudStandIn("http://localhost:" + port, data);
      for (int i = 0; i < 100 && !instance.up(); i++) {
        Thread.sleep(200);
      }
    }
    return instance;
  }

  private boolean up() {
    try {
      return send("GET", "/", null).statusCode() == 200;
    } catch (IOException | InterruptedException e) {
      return false;
    }
  }

  /**
   * A new agent registered here and handed to the context under test, with the agent's folders
   * made as its start-up makes them and no saved settings; returns its id.
   */
  public String registeredAgent(DynamicPropertyRegistry registry) throws Exception {
    PathUtil.getInstance().setPathsFromContext();
    Files.deleteIfExists(Path.of(PathUtil.getInstance().getConfigPath(), "agent.properties"));
    String[] agent = register();
    registry.add("agent.serverUrl", () -> url);
    registry.add("agent.uniqueId", () -> agent[0]);
    registry.add("agent.jwtApiKey", () -> agent[1]);
    registry.add("agent.registered", () -> "true");
    return agent[0];
  }

  /** Registers a new agent; returns {uniqueId, jwtApiKey}. */
  public String[] register() throws Exception {
    String body = send("POST", "/api/agents/register", "{\"activationKey\":\"" + KEY + "\"}").body();
    return new String[]{field(body, "uniqueId"), field(body, "jwtApiKey")};
  }

  public String records(String pathPrefix) throws Exception {
    return send("GET", "/_stub/records?path=" + pathPrefix, null).body();
  }

  public HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
    HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
        : HttpRequest.BodyPublishers.ofString(body);
    return http.send(HttpRequest.newBuilder(URI.create(url + path)).method(method, publisher)
        .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }
}
