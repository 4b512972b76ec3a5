/*
 * Pulls this machine's paths and identity once at startup, then offers two actions. The first asks
 * the server, with a bearer key, whether logs are wanted, and if so zips the logs folder and
 * uploads it. The second writes a new log level into the agent properties file and mirrors it into
 * a system property. Both catch and log their file errors.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.AgentDTO;
import com.draralio.agent.enums.LogLevel;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.utils.PathUtil;
import com.draralio.agent.utils.SystemUtil;
import com.draralio.agent.utils.ZipUtil;
import com.draralio.testengine.http.HttpResponse;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Properties;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Log4j2
@Data
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class AgentLogService {
  /**
   * Joins path segments in remote object keys; the value is "/".
   */
  private static String S3_FILE_SEPARATOR = "/";
  
  /**
   * The %s takes the host label that setConfig builds from the host name and IP address.
   */
  private static String MSG_AGENT_UPGRADED =
          "The agent running on test machine \"%s\" is not up to date. Upgraded agent automatically.";
  private final HttpClient httpClient;
  private final AgentConfig agentConfig;

  private String upgradeFolderPath = null;

  private String serverLogPath = null;

  private String ipAddress = null;

  private String hostName = null;

  private String upgradeMsg = null;

  private Process upgradeProcess;

  private Timestamp upgradeJarDownloadStartedOn;

  @PostConstruct
  public void setConfig() {
    PathUtil pathUtil = PathUtil.getInstance();
    upgradeFolderPath = pathUtil.getUpgradePath();
    serverLogPath = pathUtil.getLogsPath();
    ipAddress = SystemUtil.getIpAddress();
    hostName = SystemUtil.getComputerName();
    upgradeMsg = String.format(MSG_AGENT_UPGRADED, hostName + "( " + ipAddress + " )");
  }

  public void sendEmail() throws IOException {
      log.debug("Send Email Function is Getting Called : ");
      String authHeader = "Bearer " + agentConfig.getJwtApiKey();
      // The agent record fetched by this config's UUID holds the sendLogs flag and the uniqueId
      // sent with the upload.
      HttpResponse<AgentDTO> response = httpClient.get(ServerURLBuilder.agentURL(agentConfig.getUUID()), new TypeReference<>() {}, authHeader);
		  // Nothing is zipped or uploaded unless the server returned a record whose sendLogs flag
		  // is set.
		  if (response.getResponseEntity() != null && response.getResponseEntity().getSendLogs()) {
          try {
          log.info("Server root paths for Active Agents {}", serverLogPath);
          Path tempZipFile = Files.createTempFile("logs", ".zip");
          Path logsFolderPath = Paths.get(serverLogPath);
          // Checks existence and directory type before zipping, so a missing or plain-file path
          // only logs an error.
          if (Files.exists(logsFolderPath) && Files.isDirectory(logsFolderPath)) {
            log.info("File exist at the path at {}", logsFolderPath);
              ZipUtil.zipDirectory(logsFolderPath, tempZipFile);
              int retries = 3;
              int waitingPeriod = 45;
              MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
              // The whole archive is read into memory so the temp file can be deleted before the
              // upload starts.
              byte[] fileContent = Files.readAllBytes(tempZipFile);
              Files.delete(tempZipFile);
              entityBuilder.addBinaryBody("file", fileContent, org.apache.http.entity.ContentType.APPLICATION_OCTET_STREAM, "file.zip");
              entityBuilder.addTextBody("agentId", response.getResponseEntity().getUniqueId());
              HttpEntity multipartEntity = entityBuilder.build();
              // Sends the bytes as the part "file" named "file.zip", plus an "agentId" text part.
              // The call passes 3 retries and a waiting period of 45.
              httpClient.post(ServerURLBuilder.agentSettingUrl(), new TypeReference<Object>() {
              }, authHeader, multipartEntity, retries, waitingPeriod);
              log.info("Send Email Request sent successfully from Agents {}", logsFolderPath);
          } else {
              log.error("Log folder does not exist or is not a directory");
          }
      } catch (IOException e) {
          log.error("Error occurred while sending email: " + e.getMessage());
      }
      }
  }

  /**
   * Reads agent.properties from the config folder, replaces agent.logLevel and writes the whole
   * file back.
   */
  public void setProperties(LogLevel logLevel) {
    FileOutputStream fileOut = null;
    try {
      log.debug("System Log Level : {}",System.getProperty("TS_LOGGING_LEVEL"));
      String propertiesPath = PathUtil.getInstance().getConfigPath() + File.separator + "agent.properties";
      Properties properties = AgentConfig.loadProperties(new FileInputStream(propertiesPath));
      properties.setProperty("agent.logLevel", logLevel.getLevel().toString());
      fileOut  = new FileOutputStream(propertiesPath);
      properties.store(fileOut , "Agent configuration");
      log.debug("Log  Level Changed to : {}",logLevel);
      // Set only after the store succeeds, so a failed write leaves the running level unchanged.
      System.setProperty("TS_LOGGING_LEVEL",logLevel.getLevel().toString());

    } catch (IOException | DraralioException e) {
      log.error("Failed to update agent configuration {}", e);
    } finally {
      // The output stream exists only once the read and update worked, so it is flushed and closed
      // here whether or not store failed.
      if (fileOut  != null) {
        try {
          fileOut.flush();
          fileOut.close();
        } catch (IOException e) {
          log.error("Failed to flush/close file out stream {}", e);
        }
      }
    }
  }

}
