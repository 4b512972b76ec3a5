package com.draralio.agent.http;

import com.draralio.agent.utils.PathUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Downloads through the agent's HTTP client and its cache, from a server that answers 304 while
 * the client's ETag is current.
 */
class FileDownloaderTest {

  @Test
  void aCachedBodyThatIsGoneOrBrokenIsDownloadedInFullNextTime() throws Exception {
    // When set, the server answers 200 with no body but still sends the "v1" ETag, so a body that
    // comes back empty arrives with validators.
    AtomicBoolean emptyBody = new AtomicBoolean();
    // Port 0 binds a free port, which is read back through getAddress() when the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/helper.zip", exchange -> {
      exchange.getResponseHeaders().add("ETag", "\"v1\"");
      if (emptyBody.get()) {
        // A length of -1 sends the headers with no response body.
        exchange.sendResponseHeaders(200, -1);
      } else if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
        // A 304 is sent only when the client revalidates with the current ETag.
        exchange.sendResponseHeaders(304, -1);
      } else {
        exchange.sendResponseHeaders(200, 3);
        exchange.getResponseBody().write("abc".getBytes(StandardCharsets.UTF_8));
      }
      exchange.close();
    });
    server.start();
    HttpClient client = new HttpClient(new FileDownloader());
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/helper.zip";
    Path target = Files.createTempDirectory("download").resolve("helper.zip");
    try {
      client.downloadFile(url, target.toString());
      // The cached body is gone while its validators stay: the 304 has nothing to serve, and the
      // next call asks for the whole file.
      Files.delete(cachedBody(url));
      // The validators are still present, so the client revalidates and gets a 304, but there is
      // no cached body left to serve, so this call must fail.
      assertThrows(IOException.class, () -> client.downloadFile(url, target.toString()));
      Files.delete(target);
      client.downloadFile(url, target.toString());
      assertEquals("abc", Files.readString(target));

      // A new body that comes back empty leaves no validators that would pair with it.
      emptyBody.set(true);
      // A 200 with no body is expected to fail the download.
      assertThrows(IOException.class, () -> client.downloadFile(url, target.toString()));
      emptyBody.set(false);
      Files.delete(target);
      client.downloadFile(url, target.toString());
      assertEquals("abc", Files.readString(target));
    } finally {
      server.stop(0);
    }
  }

  /**
   * Files.delete throws if nothing is at this path, so the path must follow the cache's naming:
   * the hex SHA-256 of the URL with ".data", in the cache directory.
   */
  private static Path cachedBody(String url) throws Exception {
    byte[] key = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
    return Path.of(PathUtil.getInstance().getCacheDirPath(), HexFormat.of().formatHex(key) + ".data");
  }
}
