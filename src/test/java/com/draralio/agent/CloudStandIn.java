/*
 * Starts a single-file Java cloud server as a child process on a free port, with a temporary data
 * folder and the test activation key, and shares that one instance across every test class in the
 * JVM. Tests reach it over plain HTTP to register agents, offer downloads, store files and read
 * back which requests an agent made. A shutdown hook destroys the process when the JVM exits.
 */
package com.draralio.agent;

import com.draralio.agent.utils.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Runs stubs/cloud-server as the agent's cloud peer, once per test JVM.
 */
public final class CloudStandIn {
  /**
   * Passed to the child server with --key; register() sends it, and AgentLifecycleTest hands it to
   * the agent as its activation key.
   */
  public static final String KEY = "test-activation-key";
  /**
   * Created on the first get() and reused after that.
   */
  private static CloudStandIn instance;

  public final String url;
  /**
   * Holds the server's out.log and the files it serves; GrpcActivationServiceTest swaps a keystore
   * inside it.
   */
  public final Path data;
  private final HttpClient http = HttpClient.newHttpClient();

  private CloudStandIn(String url, Path data) {
    this.url = url;
    this.data = data;
  }

  /**
   * Synchronized so that two test classes asking at once cannot start two servers.
   */
  public static synchronized CloudStandIn get() throws Exception {
    if (instance == null) {
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      Path data = Files.createTempDirectory("cloud-stand-in");
      // Uses the running JDK's java launcher on a source file path relative to the working
      // directory, with all output going to out.log in the data folder.
      Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "stubs/cloud-server/CloudServer.java", "--port", String.valueOf(port), "--data", data.toString(),
          "--key", KEY).redirectErrorStream(true).redirectOutput(data.resolve("out.log").toFile()).start();
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      instance = new CloudStandIn("http://localhost:" + port, data);
      // Waits up to 100 × 200 ms, about 20 seconds; if the server is still not up, the instance is
      // returned anyway and later calls fail.
      for (int i = 0; i < 100 && !instance.up(); i++) {
        Thread.sleep(200);
      }
    }
    return instance;
  }

  private boolean up() {
    try {
      // Before the server listens, send throws, which counts as not up just like a status other
      // than 200.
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
    // Removing saved settings leaves only the properties added below for the context under test.
    Files.deleteIfExists(Path.of(PathUtil.getInstance().getConfigPath(), "agent.properties"));
    String[] agent = register();
    // The registry takes suppliers, read when the context is built.
    registry.add("agent.serverUrl", () -> url);
    registry.add("agent.uniqueId", () -> agent[0]);
    registry.add("agent.jwtApiKey", () -> agent[1]);
    registry.add("agent.registered", () -> "true");
    return agent[0];
  }

  /** Registers a new agent; returns {uniqueId, jwtApiKey}. */
  public String[] register() throws Exception {
    // The request body is built by hand; each field is pulled out by field(), which gives null for
    // one that is missing.
    String body = send("POST", "/api/agents/register", "{\"activationKey\":\"" + KEY + "\"}").body();
    return new String[]{field(body, "uniqueId"), field(body, "jwtApiKey")};
  }

  public String records(String pathPrefix) throws Exception {
    // The prefix goes into the query string unencoded, so it must not hold characters that need
    // escaping.
    return send("GET", "/_stub/records?path=" + pathPrefix, null).body();
  }

  public HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
    // A null body sends a request with no body, but the JSON content type is set in both cases.
    HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
        : HttpRequest.BodyPublishers.ofString(body);
    return http.send(HttpRequest.newBuilder(URI.create(url + path)).method(method, publisher)
        .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Offers a download of this kind, stored here, as the cloud's download-details call answers it. */
  public void offer(String kind, String storagePath, byte[] file, String version) throws Exception {
    store(storagePath, file);
    // The accessibility extension's details name the link extensionUrl; every other kind uses url.
    String urlKey = kind.equals("accessibility_extension") ? "extensionUrl" : "url";
    offerJson(kind, Map.of(urlKey, url + "/storage/" + storagePath, "version", version));
  }

  public void offerJson(String kind, Map<String, String> details) throws Exception {
    StringBuilder json = new StringBuilder();
    // Builds a flat JSON object of string values with no escaping: the first entry opens with {
    // and later ones with a comma, so two entries give {"url":"…","version":"7"}.
    details.forEach((k, v) -> json.append(json.isEmpty() ? "{" : ",").append('"').append(k).append("\":\"")
        .append(v).append('"'));
    send("PUT", "/_stub/downloads/" + kind, json + "}");
  }

  public void store(String path, byte[] body) throws Exception {
    http.send(HttpRequest.newBuilder(URI.create(url + "/storage/" + path))
        .PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.discarding());
  }

  public static byte[] zip(String name, String content) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The stream is closed before toByteArray so the archive is finished and complete.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(content.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private static String field(String json, String name) {
    // Matches "name":"value" with no space after the colon and takes the first match; for
    // {"uniqueId":"a1"} and uniqueId it returns a1.
    Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }
}
