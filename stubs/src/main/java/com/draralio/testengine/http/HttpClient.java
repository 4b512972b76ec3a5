// Replaces the maker's test engine library, which cannot be had: the engine's HTTP client on
// Apache HttpClient 4, with JSON bodies through Jackson.
package com.draralio.testengine.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.draralio.testengine.exceptions.AgentDeletedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.log4j.Log4j2;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

@Log4j2
public class HttpClient {
  private static final int TIMEOUT_MS = 60000;

  public <T> HttpResponse<T> get(String url, TypeReference<T> type, String authHeader) throws IOException {
    return execute(new HttpGet(url), type, authHeader, TIMEOUT_MS);
  }

  public <T> HttpResponse<T> get(String url, TypeReference<T> type, String authHeader, int socketTimeoutMs)
      throws IOException {
    return execute(new HttpGet(url), type, authHeader, socketTimeoutMs);
  }

  /**
   * Retries only when the request cannot be made at all; the last failure is thrown.
   */
  public <T> HttpResponse<T> get(String url, TypeReference<T> type, int retryCount, int retryWaitMs)
      throws IOException {
    for (int attempt = 1; ; attempt++) {
      try {
        return execute(new HttpGet(url), type, null, TIMEOUT_MS);
      } catch (IOException e) {
        if (attempt >= retryCount) {
          throw e;
        }
        log.debug("GET {} failed ({}), retry {} of {}", url, e.getMessage(), attempt, retryCount);
        sleep(retryWaitMs);
      }
    }
  }

  public <T> HttpResponse<T> post(String url, Object body, TypeReference<T> type, String authHeader)
      throws IOException {
    return execute(withJson(new HttpPost(url), body), type, authHeader, TIMEOUT_MS);
  }

  public <T> HttpResponse<T> post(String url, Object body, TypeReference<T> type) throws IOException {
    return post(url, body, type, null);
  }

  /**
   * Sends the entity as it is (a multipart form, say); waitingPeriod is in seconds between tries.
   */
  public <T> HttpResponse<T> post(String url, TypeReference<T> type, String authHeader, HttpEntity entity,
                                  int retries, int waitingPeriod) throws IOException {
    for (int attempt = 1; ; attempt++) {
      HttpPost post = new HttpPost(url);
      post.setEntity(entity);
      try {
        return execute(post, type, authHeader, TIMEOUT_MS);
      } catch (IOException e) {
        if (attempt >= retries) {
          throw e;
        }
        log.debug("POST {} failed ({}), retry {} of {}", url, e.getMessage(), attempt, retries);
        sleep(waitingPeriod * 1000L);
      }
    }
  }

  public <T> HttpResponse<T> put(String url, Object body, TypeReference<T> type, String authHeader)
      throws IOException {
    return execute(withJson(new HttpPut(url), body), type, authHeader, TIMEOUT_MS);
  }

  public <T> HttpResponse<T> put(String url, TypeReference<T> type, String authHeader, HttpEntity entity)
      throws IOException {
    HttpPut put = new HttpPut(url);
    put.setEntity(entity);
    return execute(put, type, authHeader, TIMEOUT_MS);
  }

  public <T> HttpResponse<T> put(String url, File file, TypeReference<T> type) throws IOException {
    HttpPut put = new HttpPut(url);
    put.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
    return execute(put, type, null, TIMEOUT_MS);
  }

  public <T> HttpResponse<T> patch(String url, Object body, TypeReference<T> type, String authHeader)
      throws IOException {
    return execute(withJson(new HttpPatch(url), body), type, authHeader, TIMEOUT_MS);
  }

  /**
   * Any answer means the host is reachable; only a request that cannot be made throws.
   */
  public HttpResponse<Void> head(String url) throws IOException {
    return execute(new HttpHead(url), new TypeReference<Void>() {}, null, TIMEOUT_MS);
  }

  /**
   * Streams the body of a GET into filePath, creating its folder; anything but 200 fails.
   */
  public <T> HttpResponse<T> downloadFile(String url, String filePath) throws IOException {
    try (CloseableHttpClient client = builder(requestConfig(TIMEOUT_MS)).build();
         CloseableHttpResponse response = client.execute(new HttpGet(url))) {
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        throw new IOException("Failed to download " + url + ": " + response.getStatusLine());
      }
      Path target = Path.of(filePath);
      if (target.getParent() != null) {
        Files.createDirectories(target.getParent());
      }
      try (InputStream in = response.getEntity().getContent()) {
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
      }
      return new HttpResponse<>(response);
    }
  }

  /**
   * The Apache client every request goes through; the agent's subclass adds its proxy and SSL
   * settings here.
   */
  protected HttpClientBuilder builder(RequestConfig requestConfig) {
    return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(requestConfig);
  }

  private static RequestConfig requestConfig(int socketTimeoutMs) {
    return RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setConnectionRequestTimeout(TIMEOUT_MS)
        .setSocketTimeout(socketTimeoutMs).build();
  }

  private <T> HttpResponse<T> execute(HttpRequestBase request, TypeReference<T> type, String authHeader,
                                      int socketTimeoutMs) throws IOException {
    if (authHeader != null) {
      request.setHeader("Authorization", authHeader);
    }
    request.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
    try (CloseableHttpClient client = builder(requestConfig(socketTimeoutMs)).build();
         CloseableHttpResponse response = client.execute(request)) {
      HttpResponse<T> result = new HttpResponse<>(response, type);
      log.debug("{} {} answered {}", request.getMethod(), request.getURI(), result.getStatusCode());
      // Only an agent's own authenticated calls can tell that the agent is gone.
      if (authHeader != null && result.getStatusCode() == HttpStatus.SC_GONE) {
        throw new AgentDeletedException("Agent no longer exists on the server: " + request.getURI());
      }
      return result;
    }
  }

  // Callers send an empty Object as "no body"; it becomes {} rather than a Jackson error.
  private static <R extends HttpEntityEnclosingRequestBase> R withJson(R request, Object body)
      throws IOException {
    String json = HttpResponse.MAPPER.copy().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .writeValueAsString(body);
    request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
    return request;
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
