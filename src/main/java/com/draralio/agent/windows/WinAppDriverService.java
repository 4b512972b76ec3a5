/*
 * Gets WinAppDriver onto the machine and checks that the running server answers. The download path
 * runs downloadWinAppDriverIfNotExists, which asks the backend for a download URL with the agent's
 * UUID and a bearer key, downloads the zip, extracts it beside the expected executable and then
 * starts WinAppDriverServer. Any failure along that chain is logged and swallowed, so callers
 * never see an exception. isReachable sends a retried HTTP GET to the URL that WinAppDriverServer
 * published.
 */
package com.draralio.agent.windows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.mobile.AppiumService;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
@Log4j2
@Data
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class WinAppDriverService {
    private final HttpClient httpClient;
    private final AgentConfig agentConfig;
    private final AppiumService appiumService;
    private final WinAppDriverServer winAppDriverServer;

    /**
     * Retry count and delay passed to the HTTP client for the reachability GET only.
     */
    private static final int RETRY_COUNT = 3;
    private static final int RETRY_DELAY_MILLIS = 500;
    /**
     * Creates a new single-thread executor on each call and returns at once; shutdown after submit
     * lets the queued download finish and then lets the thread end.
     */
    public void downloadWinAppDriverAsync(String jwtApiKey) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> downloadWinAppDriverIfNotExists(jwtApiKey));
        executor.shutdown();
    }

    public void downloadWinAppDriverIfNotExists(String jwtApiKey) {
        log.debug("Downloading win app driver if not exists");
        String winAppDriverFolderPath = PathUtil.getInstance().getWinAppDriverPath();
        String winAppDriverPath = winAppDriverFolderPath + File.separator + "WinAppDriver.exe";
        String zipFilePath =  winAppDriverFolderPath + File.separator + "winappdriver.zip";
        File winAppExecutable = new File(winAppDriverPath);
        // Only the executable is checked, so a leftover zip without an extracted exe still
        // triggers a fresh download over the same zip path.
        if (winAppExecutable.exists()) {
            log.debug("WinAppDriver exists, skipping driver download. path: {}", winAppDriverPath);
            return;
        }
        try {
            URL presignedURL = getDesktopDriverDownloadURL(jwtApiKey);
            httpClient.downloadFile(presignedURL.toExternalForm(), zipFilePath);
            File downloadedZip = new File(zipFilePath);
            extractZip(downloadedZip, new File(winAppDriverFolderPath));
            // The server is started only after the download and extraction succeed, because any
            // exception before this point jumps to the catch below.
            startWinAppDriverServer();
        } catch (Exception e) {
            // The message alone is logged at info level; the stack trace appears only at debug
            // level.
            log.info("Failed to download WinAppDriver {}", e.getMessage());
            log.debug("Failed to download WinAppDriver {}", e.getMessage(), e);
        }
    }

    /**
     * The ZipException is logged and rethrown so the caller skips starting the server.
     */
    private void extractZip(File source, File destination) throws Exception {
        log.debug("Extracting Zip ::{} to {}", source, destination.getAbsolutePath());
        try {
            ZipFile zipFile = new ZipFile(source);
            zipFile.extractAll(destination.getAbsolutePath());
        } catch (ZipException e) {
            log.debug("Error extracting zip file {}", e.getMessage(), e);
            throw e;
        }
    }

    private void startWinAppDriverServer() {
        log.debug("Starting win app driver server after download");
        winAppDriverServer.start();
    }

    /**
     * Sends a GET with query osName=windows and the agent UUID, authorised as "Bearer " plus the
     * key. The response body is deserialised directly into a URL.
     */
    private URL getDesktopDriverDownloadURL(String jwtApiKey) throws Exception {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        queryParams.add("osName", "windows");
        String url = ServerURLBuilder.desktopDriverDownloadURL(queryParams, agentConfig.getUUID());
        String authHeader = "Bearer " + jwtApiKey;
        HttpResponse<URL> response = httpClient.get(url, new TypeReference<URL>() {}, authHeader);
        // A status of 300 or above is only logged; whatever entity came back is still returned,
        // and a null one makes the caller's toExternalForm throw into its catch.
        if (response.getStatusCode() >= 300) {
            log.debug("Error while fetching driver download URL - {} - {}", response.getStatusCode()
                    , response.getStatusMessage());
        }
        return response.getResponseEntity();
    }

    public void restartWinAppDriverServer() {
        log.debug("Restarting win app driver server");
        winAppDriverServer.restart();
    }

    /**
     * Returns false when no URL has been published or when the GET throws after its retries. For
     * example, a 404 from the server counts as reachable, while a 500 counts as unreachable.
     */
    public boolean isReachable() {
        String url = winAppDriverServer.getServerURL();
        if (url == null) {
            log.debug("WinAppDriver server url is null");
            return false;
        }
        log.info("Checking if WinAppDriver is reachable at {}", url);
        try {
            HttpResponse<Object> response = httpClient.get(url, new TypeReference<Object>() {}, RETRY_COUNT, RETRY_DELAY_MILLIS);
            int statusCode = response.getStatusCode();
            log.info("WinAppDriver reachable response code: {}", statusCode);
            // Any response below 500 means the server is up and answering requests.
            return statusCode >= 200 && statusCode < 500;
        } catch (IOException e) {
            log.info("WinAppDriver is unreachable {}", e.getMessage());
            log.debug("WinAppDriver reachable check failed {}", e.getMessage(), e);
            return false;
        }
    }
}
