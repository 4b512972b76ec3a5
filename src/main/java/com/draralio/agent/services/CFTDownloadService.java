/*
 * Keeps a local Chrome for Testing build in step with the version the server reports. It fetches a
 * download URL and version from a server endpoint, compares that version with the one stored in a
 * version.properties file, and when a download is needed it fetches a zip, unpacks it into the
 * browsers directory, moves the result to a fixed folder and marks it executable on systems other
 * than Windows. The version is written only after the download returns without an exception, so a
 * failed download is tried again on the next sync. canStartSync gates both the sync and the status
 * report, and getCFTDownloadStatus works from local files alone.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.proto.agent.DownloadStatus;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.ChromeForTestingVersionDTO;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.agent.utils.PathUtil;
import com.draralio.agent.utils.SystemUtil;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.service.ChromeForTestingService;
import com.draralio.testengine.utilities.ZipUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CFTDownloadService {

  private static final Logger log = LogManager.getLogger(CFTDownloadService.class);

  private final HttpClient httpClient;
  private final AgentConfig agentConfig;
  private final CommonUtil commonUtil;
  /**
   * The existence of either this directory or the zip path counts as a build being present in
   * isChromeForTestingDownloadRequired.
   */
  private final String cftDir = PathUtil.getInstance().getRootPath() + File.separator + ChromeForTestingService.CHROME_FOR_TESTING_DIR;
  private final String cftZip = PathUtil.getInstance().getBrowsersPath() + File.separator + "build.zip";
  private final String versionFilePathName = PathUtil.getInstance().getRootPath() + File.separator + ChromeForTestingService.CHROME_FOR_TESTING_DIR
      + File.separator + "version.properties";
  private final String VERSION = "version";

  /**
   * Each call makes its own executor, so a call made while an earlier sync is still running does
   * not queue behind it.
   */
  public void syncChromeForTestingAsync(){
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(this::syncChromeForTesting);
    // Release the worker thread once the download finishes without blocking the caller
    executor.shutdown();
  }

  private void syncChromeForTesting() {
    if(!canStartSync()) return;
    ChromeForTestingVersionDTO chromeForTestingVersionDTO = getChromeForTestingDownloadUrlAndVersion();
    if(chromeForTestingVersionDTO == null) {
      log.debug("Failed to fetch the CFT latest version details");
      return;
    }

    log.debug("CFT download url: {}", chromeForTestingVersionDTO.getUrl());
    String newVersion = chromeForTestingVersionDTO.getVersion();
    if(isChromeForTestingDownloadRequired(newVersion)){
      String s3DownloadURL = chromeForTestingVersionDTO.getUrl();
      try{
        downloadCFT(s3DownloadURL);
        saveDownloadedCftVersionProperty(newVersion);
      } catch (IOException e) {
        log.error("Failed to download CFT from URL = {}", s3DownloadURL, e);
      }
    } else {
      log.debug("CFT is up to date");
    }
  }

  private ChromeForTestingVersionDTO getChromeForTestingDownloadUrlAndVersion() {
    try {
      String url = ServerURLBuilder.chromeForTestingDownloadURL(SystemUtil.getOsName());
      // The server call is authorized with the agent's JWT API key as a bearer token.
      String authHeader = "Bearer " + agentConfig.getJwtApiKey();
      HttpResponse<ChromeForTestingVersionDTO> response = httpClient.get(url, new TypeReference<ChromeForTestingVersionDTO>() {}, authHeader);
      // Any status of 300 or more, like an IOException, yields null and the sync stops without
      // downloading.
      if(response.getStatusCode() >= 300) return null;
      return response.getResponseEntity();
    } catch (IOException e) {
      log.debug("Error while fetching CFT download URL and version", e);
      return null;
    }
  }

  private boolean isChromeForTestingDownloadRequired(String newVersion) {
    // Only when both paths are missing is a download forced outright; if either exists the stored
    // version decides.
    if (!new File(cftDir).exists() && !new File(cftZip).exists()) {
      log.info("Chrome-for-Testing download required: cftDir and cftZip does not exist -> {}", cftDir);
      return true;
    }

    if (isVersionChanged(newVersion)) {
      log.info("Chrome-for-Testing download required: version changed to {}", newVersion);
      return true;
    }

    return false;
  }

  private boolean isVersionChanged(String newVersion) {
    String currentVersion = getCurrentCFTVersion();
    log.debug("CFT current version = {} , latest version = {}", currentVersion, newVersion);
    // A missing or unreadable version file or a missing key gives null and so counts as changed;
    // stored "1.0" against latest "1.1" also returns true.
    return currentVersion == null || !currentVersion.equals(newVersion);
  }

  public String getCurrentCFTVersion() {
    try (FileReader reader = new FileReader(versionFilePathName)) {
      Properties properties = new Properties();
      properties.load(reader);
      return properties.getProperty(VERSION);
    } catch (IOException e) {
      log.debug("Failed to get current CFT's version", e);
    }
    return null;
  }

  private void saveDownloadedCftVersionProperty(String newVersion) {
    // If the file cannot be written, for example because its directory is absent, the error is
    // only logged and the next sync downloads again.
    try (FileWriter writer = new FileWriter(versionFilePathName)) {
      Properties properties = new Properties();
      properties.setProperty(VERSION, newVersion);
      properties.store(writer, "CFT version details");
      log.debug("CFT's version is updated to {}", newVersion);
    } catch (IOException e) {
      log.debug("Failed to save CFT's version in properties");
    }
  }

  private void downloadCFT(String s3DownloadURL) throws IOException {
    // Throwing here makes the caller skip saving the version.
    if (s3DownloadURL == null) {
      log.debug("Failed to download CFT, URL returned null");
      throw new IOException("CFT download URL is null");
    }
    File cftFile = new File(PathUtil.getInstance().getBrowsersPath(), "build.zip");
    File browsersDir = cftFile.getParentFile();
    File targetFolder = new File(browsersDir, "chrome_for_testing");
    try {
      httpClient.downloadFile(s3DownloadURL, cftFile.getAbsolutePath());
      File unzippedFolder = ZipUtil.unZipFolder(cftFile, browsersDir);
      log.debug("CFT is downloaded at {}", unzippedFolder.getAbsolutePath());
      // The old folder is removed first because File.renameTo will not replace an existing
      // non-empty directory.
      if (targetFolder.exists()) {
        FileUtils.deleteDirectory(targetFolder);
      }
      // renameTo can fail, for instance across file systems, so the folder is copied and the
      // extracted one deleted instead.
      if (unzippedFolder.renameTo(targetFolder)) {
        log.debug("Successfully renamed {} to {}", unzippedFolder.getName(), targetFolder.getName());
      } else {
        log.warn("Failed to rename folder from {} to {}, using copy fallback", unzippedFolder.getName(), targetFolder.getName());
        FileUtils.copyDirectory(unzippedFolder, targetFolder);
        FileUtils.deleteDirectory(unzippedFolder);
      }
      makeChromeExecutable(targetFolder);
    } finally {
      // The zip is removed whether or not the download and unpack succeeded.
      if (cftFile.exists()) {
        cftFile.delete();
      }
    }
  }

  private void makeChromeExecutable(File chromeFolder) {
    try {
      String osName = System.getProperty("os.name").toLowerCase();
      if (!osName.contains("windows")) {
        boolean success = makeFolderExecutableWithChmod(chromeFolder);
        if (success) {
          log.debug("Successfully made Chrome folder executable: {}", chromeFolder.getAbsolutePath());
        } else {
          log.warn("Failed to make Chrome for testing executable: {}", chromeFolder.getAbsolutePath());
        }
      }
    } catch (Exception e) {
      log.error("Error making Chrome folder executable {}", e.getMessage());
      log.debug(e);
    }
  }

  private boolean makeFolderExecutableWithChmod(File folder) {
    try {
      ProcessBuilder processBuilder = new ProcessBuilder("chmod", "-R", "+x", folder.getAbsolutePath());
      Process process = processBuilder.start();
      // Blocks until chmod exits; only exit code 0 counts as success, and any exception gives
      // false.
      int exitCode = process.waitFor();
      return exitCode == 0;
    } catch (Exception e) {
      log.error("Error executing chmod -R +x command {}", e.getMessage());
      log.debug(e);
      return false;
    }
  }

  /**
   * Not registered gives false; registered with the setting explicitly false gives false, while a
   * null setting counts as enabled; otherwise a lab agent gives false.
   */
  public boolean canStartSync() {
    boolean sync = true;
    if (!agentConfig.getRegistered()) {
      log.debug("Skipping downloading chrome for testing - agent is not registered.");
      sync = false;
    }

    if (sync && agentConfig.getUseChromeForTesting() != null && !agentConfig.getUseChromeForTesting()) {
      log.debug("Skipping downloading chrome for testing - it is not enabled in agent configuration.");
      sync = false;
    } else if (commonUtil.isDraralioLabAgent()) {
      log.debug("Skipping chrome for testing sync - this is Draralio Lab agent");
      sync = false;
    }
    return sync;
  }

  /**
   * Disabled sync reports success so callers need not wait. Passing the stored version as the
   * latest makes the version check compare it with itself, so this reports in progress only when
   * neither the directory nor the zip exists or the version file or its key is missing.
   */
  public DownloadStatus getCFTDownloadStatus() {
    if (!canStartSync()) {
      return DownloadStatus.DOWNLOAD_SUCCESSFUL;
    }
    if (isChromeForTestingDownloadRequired(getCurrentCFTVersion())
        || !new File(versionFilePathName).exists()) {
      return DownloadStatus.DOWNLOAD_IN_PROGRESS;
    }
    return DownloadStatus.DOWNLOAD_SUCCESSFUL;
  }

  @Autowired
  public CFTDownloadService(final HttpClient httpClient, final AgentConfig agentConfig, final CommonUtil commonUtil) {
    this.httpClient = httpClient;
    this.agentConfig = agentConfig;
    this.commonUtil = commonUtil;
  }
}
