/*
 * Receives a multipart request to test a database connection and returns the service's result as
 * the response body. The connection settings part is required, while six key, certificate and
 * wallet file parts are optional. The parts go into a request entity, the service preprocesses
 * that entity together with the files, and then tests the connection. Exceptions are not caught
 * here.
 */
package com.draralio.agent.controllers;

import com.draralio.databaseengine.dto.ConnectionErrorMessageDTO;
import com.draralio.databaseengine.entity.DatabaseConnectionEntity;
import com.draralio.databaseengine.entity.TestConnectionRequestEntity;
import com.draralio.databaseengine.service.DatabaseStepExecutionService;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Log4j2
@RequestMapping(path = "/api/v1/database_connection")
@NoArgsConstructor(onConstructor = @__(@Autowired), access = AccessLevel.PUBLIC)
public class DatabaseStepController {

  /**
   * The service is created directly with new rather than injected, so each controller instance has
   * its own service.
   */
  private final DatabaseStepExecutionService databaseStepExecutionService = new DatabaseStepExecutionService();

  @PostMapping("/test_connection")
  @ResponseStatus(HttpStatus.OK)
  public ConnectionErrorMessageDTO testConnection(
    @RequestPart DatabaseConnectionEntity databaseConnection,
    @RequestPart(name = "sshKeyFile", required = false) MultipartFile sshKeyFile,
    @RequestPart(name = "sslKeyFile", required = false) MultipartFile sslKeyFile,
    @RequestPart(name = "sslCAFile", required = false) MultipartFile sslCAFile,
    @RequestPart(name = "sslCertFile", required = false) MultipartFile sslCertFile,
    @RequestPart(name = "cloudWalletConfFile", required = false) MultipartFile cloudWalletConfFile,
    @RequestPart(name = "oracleSSHKeyFile", required = false) MultipartFile oracleSSHKeyFile
  ) throws Exception {
    // The logged path names database_step, although the mapping is
    // /api/v1/database_connection/test_connection.
    log.info("Processing request /api/v1/database_step/test_connection for send preview request");
    TestConnectionRequestEntity testConnectionRequestEntity = new TestConnectionRequestEntity();
    testConnectionRequestEntity.setDatabaseConnection(databaseConnection);
    // The files are passed as SSH key, CA, cert, SSL key, wallet and Oracle SSH key, which differs
    // from the order the parameters are declared in. Any part the client omits arrives as null.
    databaseStepExecutionService.preprocessTestConnectionEntity(testConnectionRequestEntity, sshKeyFile, sslCAFile, sslCertFile, sslKeyFile, cloudWalletConfFile, oracleSSHKeyFile);
    // Preprocessing must run before this call so the entity already holds whatever the service
    // derives from the uploaded files.
    return databaseStepExecutionService.testConnection(testConnectionRequestEntity);
  }

}
