package com.draralio.agent.http;

import com.draralio.testengine.http.HttpResponse;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.stereotype.Component;

/**
 * The one HTTP client bean, serving both the agent and the test engine: requests go out with the
 * agent's proxy and SSL settings, and downloads go through the agent's cache.
 */
@Component
public class HttpClient extends com.draralio.testengine.http.HttpClient {
  private final FileDownloader fileDownloader;

  public HttpClient(FileDownloader fileDownloader) {
    this.fileDownloader = fileDownloader;
  }

  /**
   * Overriding the builder sends the engine's own requests through the agent's proxy and SSL
   * settings too.
   */
  @Override
  protected HttpClientBuilder builder(RequestConfig requestConfig) {
    return DraralioHttpClientBuilder.createHttpClientBuilder(requestConfig);
  }

  /**
   * A failed download comes back from the downloader as an unchecked error; callers expect an
   * IOException.
   */
  @Override
  public <T> HttpResponse<T> downloadFile(String url, String filePath) throws IOException {
    // A client per download, closed when it ends: 60 s to connect, then up to 600000 ms (10 min)
    // without data.
    try (CloseableHttpClient client = builder(RequestConfig.custom().setConnectTimeout(60000)
        .setSocketTimeout(10 * 60 * 1000).build()).build()) {
      return fileDownloader.downloadFile(client, new HttpGet(url), Path.of(filePath));
    } catch (RuntimeException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
