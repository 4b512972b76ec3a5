/*
 * Checks the database connection-test endpoint against real local servers, one per supported
 * driver, through a standalone MockMvc controller. The request is multipart, with the connection
 * settings as a JSON part named databaseConnection. The answer reports success, or carries the
 * driver's own error text.
 */
package com.draralio.agent.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.nullValue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Test connections against the MariaDB and PostgreSQL servers that .ci/run starts on this machine,
 * each with user agent_test, password agent_test and database agent_test.
 */
class DatabaseStepControllerTest {
  private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new DatabaseStepController()).build();

  private ResultActions testConnection(String type, int port, String password) throws Exception {
    // Type, port and password are put into the JSON as they are, so a password must need no JSON
    // escaping.
    String json = """
      {"databaseType": "%s", "host": "127.0.0.1", "port": %d, "databaseName": "agent_test",
       "username": "agent_test", "password": "%s"}""".formatted(type, port, password);
    return mvc.perform(multipart("/api/v1/database_connection/test_connection")
      .file(new MockMultipartFile("databaseConnection", "", "application/json", json.getBytes())));
  }

  @ParameterizedTest
  @CsvSource({"MARIADB, 3306", "POSTGRESQL, 5432"})
  void connectsWithEachServedDriver(String type, int port) throws Exception {
    testConnection(type, port, "agent_test")
      .andExpect(status().isOk())
      .andExpect(jsonPath("$.success").value(true))
      .andExpect(jsonPath("$.errorMessage").value(nullValue()));
  }

  @Test
  void wrongPasswordComesBackAsTheDriversError() throws Exception {
    // A wrong password still answers 200; the failure shows in success false and in the driver's
    // message.
    testConnection("POSTGRESQL", 5432, "wrong")
      .andExpect(status().isOk())
      .andExpect(jsonPath("$.success").value(false))
      .andExpect(jsonPath("$.errorMessage").value(containsString("password authentication failed")));
  }
}
