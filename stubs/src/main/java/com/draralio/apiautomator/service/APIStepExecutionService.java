// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.service;

import com.draralio.apiautomator.constants.ResultConstant;
import com.draralio.apiautomator.dto.APIStepResultDTO;
import com.draralio.apiautomator.dto.TestStepResultDTO;
import com.draralio.apiautomator.entity.APIStepEntity;
import com.draralio.apiautomator.entity.testdata.APIStepTestDataProfileDetailsEntity;
import com.draralio.apiautomator.entity.testdata.APIStepTestDataSetEntity;
import com.draralio.apiautomator.entity.testdata.APIVariableEntity;
import com.draralio.apiautomator.settings.APIStepExecutionSettings;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends the HTTP request of one API step from this machine and hands back the response.
 * A variable is written {{name}} in the URL, a header value or the body; its value comes from the
 * runtime variables first, then the test data profiles, then the environment variables. A name
 * none of them holds stays as written.
 */
@Log4j2
public class APIStepExecutionService {
  private static final Pattern VARIABLE = Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*}}");

  private final RequestConfig requestConfig = RequestConfig.custom()
    .setConnectTimeout(60000)
    .setConnectionRequestTimeout(60000)
    .setSocketTimeout(600000).build();

  public TestStepResultDTO run(APIStepEntity step, APIStepExecutionSettings settings) {
    TestStepResultDTO result = new TestStepResultDTO();
    String method = step.getMethod() == null ? "GET" : step.getMethod().toUpperCase();
    String url = fill(step.getUrl(), settings);
    // System properties carry the proxy the user set for the agent.
    try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().build()) {
      RequestBuilder request = RequestBuilder.create(method).setUri(url).setConfig(requestConfig);
      if (step.getHeaders() != null) {
        step.getHeaders().forEach((name, value) -> request.addHeader(name, fill(value, settings)));
      }
      if (step.getBody() != null && !step.getBody().isEmpty()) {
        request.setEntity(new StringEntity(fill(step.getBody(), settings), StandardCharsets.UTF_8));
      }
      long start = System.nanoTime();
      try (CloseableHttpResponse response = client.execute(request.build())) {
        String body = response.getEntity() == null ? null
          : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        APIStepResultDTO stepResult = new APIStepResultDTO();
        stepResult.setResponseTime((System.nanoTime() - start) / 1_000_000);
        stepResult.setStatusCode(response.getStatusLine().getStatusCode());
        Map<String, String> headers = new LinkedHashMap<>();
        for (Header header : response.getAllHeaders()) {
          headers.merge(header.getName(), header.getValue(), (first, next) -> first + ", " + next);
        }
        stepResult.setHeaders(headers);
        stepResult.setBody(body);
        result.setApiStepResultDTO(stepResult);
        result.setResult(ResultConstant.SUCCESS);
      }
    } catch (Exception e) {
      log.error("API step request {} {} failed", method, url, e);
      result.setResult(ResultConstant.FAILURE);
      result.setMessage("Could not send " + method + " " + url + ": "
        + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
    }
    return result;
  }

  private static String fill(String text, APIStepExecutionSettings settings) {
    if (text == null) {
      return null;
    }
    Matcher matcher = VARIABLE.matcher(text);
    StringBuilder filled = new StringBuilder();
    while (matcher.find()) {
      String value = valueOf(matcher.group(1), settings);
      matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    matcher.appendTail(filled);
    return filled.toString();
  }

  private static String valueOf(String name, APIStepExecutionSettings settings) {
    if (settings.getRuntimeTestData() != null && settings.getRuntimeTestData().containsKey(name)) {
      return settings.getRuntimeTestData().get(name);
    }
    // Every profile is searched: the agent gives each mock test data value its own profile.
    if (settings.getTestDataProfileEntityList() != null) {
      for (APIStepTestDataProfileDetailsEntity details : settings.getTestDataProfileEntityList()) {
        APIStepTestDataSetEntity dataSet = details.getTestDataProfileEntity().getTestDataSets()
          .get(details.getTestDataIndex());
        if (dataSet.getData() != null && dataSet.getData().containsKey(name)) {
          Object value = dataSet.getData().get(name);
          return value == null ? null : value.toString();
        }
      }
    }
    if (settings.getEnvironmentTestDataEntity() != null
      && settings.getEnvironmentTestDataEntity().getVariables() != null) {
      for (APIVariableEntity variable : settings.getEnvironmentTestDataEntity().getVariables()) {
        if (name.equals(variable.getKey())) {
          return variable.getValue();
        }
      }
    }
    return null;
  }
}
