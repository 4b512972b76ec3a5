/*
 * Keeps a local recorder build file, build.crx, in step with the version the server reports.
 * syncRecorderAsync runs syncRecorder on a single-thread executor. syncRecorder first checks
 * canStartSync, then fetches the download URL and version using the agent's JWT key. It downloads
 * when the version file is missing, the stored version differs, or build.crx is absent. The new
 * version is written to version.properties only after a download returns normally, so that file
 * tracks what build.crx was last fetched as.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.RecorderURLVersionDTO;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.http.HttpResponse;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.AllArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class RecorderDownloadService {
  private static final Logger log = LogManager.getLogger(RecorderDownloadService.class);
  private final HttpClient httpClient;
  private final AgentConfig agentConfig;
  private final CommonUtil commonUtil;
  /**
   * Resolved once when the bean is built; the version file sits beside build.crx in the recorders
   * folder.
   */
  private final String versionFilePathName = PathUtil.getInstance().getRecordersPath() + File.separator + "version.properties";
  private final String VERSION = "version";

  public void syncRecorderAsync(){
    // Closing the executor at the end of this try waits for the submitted task to finish, so this
    // call returns only after syncRecorder has run.
    try(ExecutorService executor = Executors.newSingleThreadExecutor()){
      executor.execute(this::syncRecorder);
    }
  }

  private void syncRecorder() {
    if(!canStartSync()){
      return;
    }
    RecorderURLVersionDTO recorderURLVersionDTO = getRecorderDownloadURLAndVersion();
    if (recorderURLVersionDTO == null) {
      log.debug("Failed to fetch the recorder latest version details");
      return;
    }

    log.debug("Recorder download url: {}", recorderURLVersionDTO.getUrl());

    String newVersion = recorderURLVersionDTO.getVersion();
    if (isRecorderDownloadRequired(newVersion)) {
        String s3DownloadURL = recorderURLVersionDTO.getUrl();
        try {
          downloadRecorder(s3DownloadURL);
          // Runs only when downloadRecorder returned normally; a failed download leaves the old
          // version on record, so the next sync tries again.
          saveDownloadedRecorderVersionProperty(newVersion);
        } catch (IOException e) {
          log.error("Failed to download Recorder from URL = {}", s3DownloadURL);
        }
    } else {
        log.debug("Recorder is up to date");
    }
  }
  private RecorderURLVersionDTO getRecorderDownloadURLAndVersion() {
        try {
            String url = ServerURLBuilder.recorderDownloadURL();
            String authHeader = "Bearer " +agentConfig.getJwtApiKey();
            HttpResponse<RecorderURLVersionDTO> response = httpClient.get(url, new TypeReference<RecorderURLVersionDTO>() {}, authHeader);
            // Any status of 300 or above, redirects included, gives null, which syncRecorder
            // treats as nothing to sync.
            if (response.getStatusCode() >= 300) {
                return null;
            }
            return response.getResponseEntity();
        } catch (IOException e) {
            log.debug("Error while fetching recorder download URL and version", e);
            return null;
        }
  }
  private boolean isRecorderDownloadRequired(String newVersion) {
        // True when any of three holds: no version file, a different stored version, or no
        // build.crx. Because of short-circuiting, the stored version is read only when the version
        // file exists. For example, stored 1.4 and server 1.5 gives true even if build.crx is
        // present.
        return  (!(new File(versionFilePathName)).exists() ||
                isRecorderVersionChanged(newVersion)) || !(new File(PathUtil.getInstance().getRecordersPath() + File.separator + "build.crx").exists());
  }
  private boolean isRecorderVersionChanged(String newVersion) {
        String currentVersion = getCurrentRecorderVersion();
        log.debug("Recorder current version = {} , latest version = {}", currentVersion, newVersion);
        // A null current version, from an unreadable file or a missing key, counts as changed, so
        // the build is fetched again.
        return currentVersion == null || !currentVersion.equals(newVersion);
  }

  private String getCurrentRecorderVersion() {
        try (FileReader reader = new FileReader(versionFilePathName)) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties.getProperty(VERSION);
        } catch (IOException e) {
            log.debug("Failed to get current recorder's version", e);
            return null;
        }
  }
  private void saveDownloadedRecorderVersionProperty(String newVersion){
        // FileWriter replaces the whole file, so after this write only the single version key
        // remains.
        try (FileWriter writer = new FileWriter(versionFilePathName)) {
            Properties properties = new Properties();
            properties.setProperty(VERSION, newVersion);
            properties.store(writer, "Recorder version details");
            log.debug("Recorder's version is updated to {}", newVersion);
        } catch (IOException e) {
            // A failed write is only logged; the next sync compares against whatever the file then
            // holds and downloads again if it does not match.
            log.debug("Failed to save recorder's version in properties");
        }

  }
  /**
   * A null URL throws, so the caller does not record the new version without a file fetched.
   */
  private void downloadRecorder(String s3DownloadURL) throws IOException {
      log.debug("Downloading recorder, URL={}", s3DownloadURL);
        if (s3DownloadURL != null) {
            File recorderFile = new File(PathUtil.getInstance().getRecordersPath() + File.separator + "build.crx");
            httpClient.downloadFile(s3DownloadURL, recorderFile.getAbsolutePath());
            log.debug("Recorder is downloaded at {}", recorderFile.getAbsolutePath());
        } else {
            log.debug("Failed to download Recorder, URL returned null");
            throw new IOException("Recorder download URL is null");
        }
  }

  /**
   * Sync runs only on a registered agent that is not a Draralio Lab agent; registration is
   * checked first.
   */
  public boolean canStartSync(){
    boolean sync = true;
    if (!agentConfig.getRegistered()) {
      log.debug("Skipping recorder sync because the agent is not yet registered.");
      sync = false;
    } else if(commonUtil.isDraralioLabAgent()) {
      log.debug("Skipping recorder sync since this is a Draralio Lab agent");
      sync = false;
    }
    return sync;
  }

}
