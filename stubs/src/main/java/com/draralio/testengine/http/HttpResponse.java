// Replaces the maker's test engine library, which cannot be had: one HTTP answer, with its body
// decoded into the type the caller asks for.
package com.draralio.testengine.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.util.EntityUtils;

@Getter
@ToString(exclude = "responseEntity")
public class HttpResponse<T> {
  static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final int statusCode;
  private final String statusMessage;
  private final Header[] responseHeaders;
  private String responseText;
  private T responseEntity;

  /**
   * Status and headers only: the body may be consumed already (a download) or absent (304).
   */
  public HttpResponse(org.apache.http.HttpResponse response) {
    statusCode = response.getStatusLine().getStatusCode();
    statusMessage = response.getStatusLine().getReasonPhrase();
    responseHeaders = response.getAllHeaders();
  }

  /**
   * Reads the body; a String type takes the text as it is, any other type is decoded from JSON.
   * A body that does not decode (an error page, say) leaves the entity null, since callers check
   * the status code before they read it.
   */
  @SuppressWarnings("unchecked")
  public HttpResponse(org.apache.http.HttpResponse response, TypeReference<T> type) throws IOException {
    this(response);
    responseText = response.getEntity() == null ? null
        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    if (StringUtils.isBlank(responseText)) {
      return;
    }
    if (type.getType() == String.class) {
      responseEntity = (T) responseText;
      return;
    }
    try {
      responseEntity = MAPPER.readValue(responseText, type);
    } catch (IOException e) {
      // A URL may come as plain text instead of a JSON string.
      if (type.getType() == java.net.URL.class) {
        responseEntity = (T) java.net.URI.create(responseText.trim()).toURL();
      }
    }
  }
}
