/*
 * Runs APIStepController on its own in MockMvc against a local JDK HTTP server that echoes each
 * request. The tests check that a step's request is sent with its method, path, header and body,
 * and that the response comes back as JSON. They also check that mock data fills {{…}}
 * placeholders from each kind of source, and that a request to a port nobody listens on turns into
 * an exception. The server is started once for the class and stopped after all tests.
 */
package com.draralio.agent.controllers;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.draralio.apiautomator.exception.DraralioAPIException;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.ServletException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

class APIStepControllerTest {
  private static HttpServer server;
  private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new APIStepController()).build();

  /** Answers 201 with what it got: method, path, X-Token header and body. */
  @BeforeAll
  static void startServer() throws Exception {
    // Binding port 0 on loopback lets the system choose the port; the tests read it back from
    // getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // For the first test this builds "PUT /users token=t1 body={"a":1}", so the whole request
      // can be checked in one string.
      String seen = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " token="
        + exchange.getRequestHeaders().getFirst("X-Token") + " body="
        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] answer = seen.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("X-Answer", "echo");
      // The length is given in advance, so exactly the echoed bytes are written before the
      // exchange is closed.
      exchange.sendResponseHeaders(201, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  private ResultActions runStep(String json) throws Exception {
    return mvc.perform(post("/api/v1/api_step/run_step").contentType(MediaType.APPLICATION_JSON).content(json));
  }

  @Test
  void sendsTheStepsRequestAndAnswersTheResponse() throws Exception {
    // In the text block \\" becomes \" in the JSON, so the request body sent is {"a":1}.
    runStep("""
      {"url": "http://127.0.0.1:%d/users", "method": "PUT", "headers": {"X-Token": "t1"}, "body": "{\\"a\\":1}"}
      """.formatted(server.getAddress().getPort()))
      .andExpect(status().isOk())
      .andExpect(jsonPath("$.statusCode").value(201))
      .andExpect(jsonPath("$.headers.X-answer").value("echo"))
      .andExpect(jsonPath("$.body").value("PUT /users token=t1 body={\"a\":1}"))
      .andExpect(jsonPath("$.responseTime").isNumber());
  }

  /**
   * Environment, runtime and plain test data entries each land in their own source; the later of
   * two runtime entries wins, and a plain entry in the second test data profile is found too.
   */
  @Test
  void mockDataFillsVariablesFromEachSource() throws Exception {
    // Traced: env gives e1 in the path and the token, plain with no dataType gives p1, other gives
    // o1, and of the two run entries r2 is used as the body.
    runStep("""
      {"url": "http://127.0.0.1:%d/{{env}}/{{plain}}/{{other}}", "method": "POST",
       "headers": {"X-Token": "{{env}}"}, "body": "{{run}}",
       "mockData": [
         {"variableName": "env", "variableValue": "e1", "dataType": "ENVIRONMENT_VARIABLE"},
         {"variableName": "run", "variableValue": "r1", "dataType": "RUNTIME_VARIABLE"},
         {"variableName": "run", "variableValue": "r2", "dataType": "RUNTIME_VARIABLE"},
         {"variableName": "plain", "variableValue": "p1"},
         {"variableName": "other", "variableValue": "o1", "dataType": "TEST_DATA"}]}
      """.formatted(server.getAddress().getPort()))
      .andExpect(jsonPath("$.body").value("POST /e1/p1/o1 token=e1 body=r2"));
  }

  @Test
  void requestThatCannotBeMadeBecomesAnError() throws Exception {
    int closedPort;
    // The port is bound and then released, so nothing listens on it and the connection is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    // MockMvc rethrows an exception the controller does not handle as a ServletException, whose
    // cause is checked next.
    ServletException error = assertThrows(ServletException.class,
      () -> runStep("{\"url\": \"http://127.0.0.1:%d/users\"}".formatted(closedPort)));
    assertInstanceOf(DraralioAPIException.class, error.getCause());
    assertThat(error.getCause().getMessage(), containsString("Connection refused"));
  }
}
