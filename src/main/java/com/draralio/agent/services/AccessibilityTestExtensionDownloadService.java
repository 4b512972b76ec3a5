/*
 * Keeps a local copy of the accessibility testing extension in step with the server's latest
 * version. syncAccessibilityExtensionAsync runs the sync on a one-off thread. The sync checks that
 * the agent is registered and not a lab agent, then fetches the latest version and download URL.
 * It compares that version with the one recorded in version.properties and, when they differ,
 * downloads and unpacks the zip, then records the new version. Because the version is written only
 * after download and validation succeed, a failed attempt is retried on the next sync.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.AccessibilityTestExtensionDetailsDTO;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.utilities.ZipUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccessibilityTestExtensionDownloadService {
  private static final Logger log = LogManager.getLogger(AccessibilityTestExtensionDownloadService.class);
  private final CommonUtil commonUtil;
  private final AgentConfig agentConfig;
  private final HttpClient httpClient;
  /**
   * Both the read and the write of the recorded version use this file under the agent root's
   * accessibility-testing folder.
   */
  private final String versionFilePathName = PathUtil.getInstance().getRootPath() + File.separator
      + "accessibility-testing" + File.separator + "version.properties";
  private final String VERSION = "version";

  public void syncAccessibilityExtensionAsync() {
    // Each call makes its own executor; shutdown still lets the already-submitted task run to the
    // end.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(this::syncAccessibilityExtension);
    // Release the worker thread once the task finishes without blocking the caller
    executor.shutdown();
  }

  private void syncAccessibilityExtension() {
    if(!canStartSync()){
      return;
    }
    AccessibilityTestExtensionDetailsDTO extensionDetailsDTO = getAccessibilityTestExtensionDetails();
    if (extensionDetailsDTO == null) {
      log.debug("Failed to fetch the accessibility extension latest version details");
      return;
    }
    log.debug("Accessibility extension download url: {}", extensionDetailsDTO.getExtensionUrl());
    String newVersion = extensionDetailsDTO.getVersion();
    // A download is needed when the version file is missing, unreadable or lacks the key, or holds
    // a different value; e.g. a recorded "1.2" against a server "1.3" triggers one.
    if (isAccessibilityExtensionDownloadRequired(newVersion)) {
      String s3DownloadURL = extensionDetailsDTO.getExtensionUrl();
      try {
        downloadAccessibilityExtension(s3DownloadURL);
        // The version is saved only after downloadAccessibilityExtension returns without throwing.
        saveDownloadedAccessibilityExtensionVersionProperty(newVersion);
      } catch (IOException e) {
        log.error("Failed to download Accessibility Testing Extension from URL = {}", s3DownloadURL, e);
      }
    } else {
      log.debug("Accessibility extension is up to date");
    }
  }

  private boolean isAccessibilityExtensionDownloadRequired(String newVersion) {
    return !new File(versionFilePathName).exists() ||
        isAccessibilityExtensionVersionChanged(newVersion);
  }

  private boolean isAccessibilityExtensionVersionChanged(String newVersion) {
    String currentVersion = getCurrentAccessibilityExtensionVersion();
    log.debug("Accessibility extension current version = {} , latest version = {}", currentVersion, newVersion);
    return currentVersion == null || !currentVersion.equals(newVersion);
  }

  /**
   * Returns null on any IOException, including a missing file, and the caller treats null as
   * "changed".
   */
  private String getCurrentAccessibilityExtensionVersion() {
    try {
      try (FileReader reader = new FileReader(versionFilePathName)) {
        Properties properties = new Properties();
        properties.load(reader);
        return properties.getProperty(VERSION);
      }
    } catch (IOException e) {
      log.debug("Failed to get current accessibility extension's version", e);
    }
    return null;
  }

  private void saveDownloadedAccessibilityExtensionVersionProperty(String newVersion) {
    try (FileWriter writer = new FileWriter(versionFilePathName)) {
      Properties properties = new Properties();
      properties.setProperty(VERSION, newVersion);
      properties.store(writer, "Accessibility extension version details");
      log.debug("Accessibility extension's version is updated to {}", newVersion);
    } catch (IOException e) {
      // A failed save is only logged; the next sync then finds a missing or stale version and
      // downloads again.
      log.debug("Failed to save accessibility extension's version in properties");
    }
  }

  /**
   * Returns false when the agent is unregistered or is a lab agent, and only the first failing
   * condition is logged.
   */
  public boolean canStartSync() {
    boolean sync = true;
    if (!agentConfig.getRegistered()) {
      log.debug("Skipping accessibility extension sync because the agent is not yet registered.");
      sync = false;
    } else if(commonUtil.isDraralioLabAgent()) {
      log.debug("Skipping Accessibility Testing Extension sync since this is a draralio lab agent");
      sync = false;
    }
    return sync;
  }

  /*
      Downloads the accessibility testing extension from the given presigned URL
      Saves the zip at [agent-dir]/accessibility-testing and extracts it there
   */
  public void downloadAccessibilityExtension(String extensionPresignedUrl) throws IOException {
    log.debug("Downloading accessibility extension, URL={}", extensionPresignedUrl);
    // A null URL throws, so the caller does not write the new version.
    if (extensionPresignedUrl != null) {
      File accessibilityExtensionFile = new File(PathUtil.getInstance().getRootPath() + File.separator + "accessibility-testing"
          + File.separator +  "accessibility-testing.zip");
      httpClient.downloadFile(extensionPresignedUrl, accessibilityExtensionFile.getAbsolutePath());
      // Unzip into the same directory as the zip file
      File parentDir = accessibilityExtensionFile.getParentFile();
      File expectedCrxFile = new File(PathUtil.getInstance().getAccessibilityTestExtensionPath());
      // The new zip itself must hold the .crx: an older version's file left in the folder does not
      // count.
      boolean zipHoldsCrx;
      // Looks for the expected .crx file name as an entry at the zip's top level; the zip is
      // closed before extraction starts.
      try (ZipFile zip = new ZipFile(accessibilityExtensionFile)) {
        zipHoldsCrx = zip.getEntry(expectedCrxFile.getName()) != null;
      }
      File unzippedFolder = ZipUtil.unZipFolder(accessibilityExtensionFile, parentDir);
      // Both checks must pass: the entry is in the new zip and the file is on disk after
      // extraction. Otherwise the IOException makes the caller log the failure and skip saving the
      // version.
      if (!zipHoldsCrx || !expectedCrxFile.exists()) {
        log.error("Accessibility extension file not found after extraction: {}", expectedCrxFile.getAbsolutePath());
        throw new IOException("Expected accessibility-testing.crx file not found after extraction at: " + expectedCrxFile.getAbsolutePath());
      }
      log.debug("Accessibility extension is downloaded and validated at {}", unzippedFolder.getAbsolutePath());
    } else {
      log.debug("Failed to download Accessibility extension, URL returned null");
      throw new IOException("Accessibility extension download URL is null");
    }
  }

  /**
   * Returns the response body for statuses below 300, and null for 300 and above or on
   * IOException; the caller treats null as a failed fetch.
   */
  private AccessibilityTestExtensionDetailsDTO getAccessibilityTestExtensionDetails() {
    try {
      String url = ServerURLBuilder.accessibilityTestingExtensionDownloadURI();
      String authHeader = "Bearer " + agentConfig.getJwtApiKey();
      HttpResponse<AccessibilityTestExtensionDetailsDTO> response = httpClient.get(url,
          new TypeReference<AccessibilityTestExtensionDetailsDTO>() {
          }, authHeader);
      if (response.getStatusCode() >= 300) {
        log.error("Error while fetching Accessibility Extension Details , {}, {}", response.getStatusCode(), response.getStatusMessage());
        return null;
      } else {
        return response.getResponseEntity();
      }
    } catch (IOException e) {
      log.debug("Error while fetching Accessibility Extension download URL and version", e);
    }
    return null;
  }

  @Autowired
  public AccessibilityTestExtensionDownloadService(
      final CommonUtil commonUtil,
      final AgentConfig agentConfig,
      final HttpClient httpClient){
    this.commonUtil = commonUtil;
    this.agentConfig = agentConfig;
    this.httpClient = httpClient;
  }
}
