/*
 * Drives the custom-function compile endpoint through a standalone MockMvc controller. A small
 * local HTTP server stands in for the signed upload URLs. The server records every upload body by
 * path and answers 200, or 403 while refused is set, so tests can check both what was uploaded and
 * how a refused upload is reported. Each compile call points both signed URLs at that server,
 * under paths named after the class.
 */
package com.draralio.agent.controllers;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.draralio.agent.utils.PathUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

class CustomFunctionControllerTest {
  private static final String SOURCE = """
    package my.functions;

    public class Greeter {
      public String greet(String name, int times) {
        return ("hello " + name).repeat(times);
      }
    }
    """;

  /**
   * Bound to port 0 so the system picks a free port; compile reads the chosen port back.
   */
  private static HttpServer storage;
  // What the signed URLs received, by path.
  private static final Map<String, byte[]> stored = new ConcurrentHashMap<>();
  // Set while the signed URLs are refused, as expired ones are.
  private static volatile boolean refused;
  private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new CustomFunctionController()).build();

  @BeforeAll
  static void start() throws Exception {
    storage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    storage.createContext("/", exchange -> {
      // The body is stored even when the answer is 403, so stored shows every attempt, not only
      // accepted uploads.
      stored.put(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
      // A response length of -1 sends the status with no response body.
      exchange.sendResponseHeaders(refused ? 403 : 200, -1);
      exchange.close();
    });
    storage.start();
  }

  @AfterAll
  static void stop() {
    storage.stop(0);
  }

  private ResultActions compile(String name, String source) throws Exception {
    String url = "http://127.0.0.1:" + storage.getAddress().getPort();
    // The class and source URLs end in name.class and name.java, which are the keys the tests
    // later read from stored.
    String json = new ObjectMapper().writeValueAsString(Map.of("name", name, "javaStr", source,
      "hasToUpdate", true, "classS3SignedURL", url + "/" + name + ".class", "javaS3SignedURL", url + "/" + name + ".java"));
    return mvc.perform(post("/api/v1/custom_functions/compile").contentType(MediaType.APPLICATION_JSON).content(json));
  }

  @Test
  void compilesUploadsAndListsTheMethods() throws Exception {
    // Parameter types come back as an array per method name, so greet(String, int) gives
    // java.lang.String then int. Diagnostics and message stay null on success.
    compile("Greeter", SOURCE)
      .andExpect(status().isOk())
      .andExpect(jsonPath("$.diagnostics").value(nullValue()))
      .andExpect(jsonPath("$.message").value(nullValue()))
      .andExpect(jsonPath("$.methods.greet[0]").value("java.lang.String"))
      .andExpect(jsonPath("$.methods.greet[1]").value("int"));

    byte[] classFile = stored.get("/Greeter.class");
    // The first four bytes must be the class-file magic number 0xCAFEBABE, showing that a compiled
    // class was uploaded.
    assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE}, Arrays.copyOf(classFile, 4));
    assertEquals(SOURCE, new String(stored.get("/Greeter.java")));
    // The uploaded files are not kept.
    Path classesFolder = Path.of(PathUtil.getInstance().getCustomFunctionClassesPath(), "my", "functions");
    assertFalse(Files.exists(classesFolder.resolve("Greeter.class")));
    assertFalse(Files.exists(classesFolder.resolve("Greeter.java")));
  }

  @Test
  void aRefusedUploadComesBackAsTheMessage() throws Exception {
    refused = true;
    try {
      // A refused upload still answers 200, and the 403 status shows up inside message instead.
      compile("Greeter", SOURCE)
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.message").value(containsString("403")));
    } finally {
      refused = false;
    }
  }

  @Test
  void compileErrorComesBackAsMessagesAndNothingIsUploaded() throws Exception {
    compile("Broken", "public class Broken {\n  int x = ;\n}\n")
      .andExpect(status().isOk())
      .andExpect(jsonPath("$.diagnostics").value(containsString("line 2: illegal start of expression")))
      .andExpect(jsonPath("$.methods").value(nullValue()));
    assertTrue(stored.keySet().stream().noneMatch(path -> path.startsWith("/Broken")));
  }
}
