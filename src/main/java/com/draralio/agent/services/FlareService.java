/*
 * Collects agent diagnostics into a zip and uploads it when the server requests it. uploadFlare
 * first asks the server for an upload URL, using the agent's JWT as a bearer token. On a 200
 * response it builds a temp directory with recent logs, the config directory, the system
 * properties and the upgrade log. It zips that directory, uploads the zip, deletes it, and then
 * posts the file name back to the server. Any other status is only logged. The
 * flareRequestInProcess flag is changed only through its setter; uploadFlare neither reads nor
 * sets it.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.utils.FileUtil;
import com.draralio.agent.utils.HttpUtil;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.http.HttpResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class FlareService {
    private static final Logger log = LogManager.getLogger(FlareService.class);
    /**
     * Formats one key=value line per system property.
     */
    private static final String propertyFormatStr = "%s=%s";

    private final HttpClient httpClient;

    private boolean flareRequestInProcess;

    private final AgentConfig agentConfig;

    public void uploadFlare() throws IOException {
        log.debug("Received a request to upload a flare file"
                + " for agent with UUID - " + agentConfig.getUUID());
        String authHeader = "Bearer " + agentConfig.getJwtApiKey();
        HttpResponse<JsonNode> response = httpClient.get(
                ServerURLBuilder.flareUploadURL(agentConfig.getUUID()),
                new TypeReference<>() {
                }, authHeader);
        // Only an exact 200 counts as success; the upload URL is read from the body's URL field.
        if(response.getStatusCode() == HttpStatus.OK.value()) {
            String flareFileURL = response.getResponseEntity().get("URL").asText();
            // The upload runs before the notification, so an IOException from building or
            // uploading the zip propagates and the server is not told.
            uploadFlareFile(flareFileURL);
            sendFlareRequest(flareFileURL);
        } else {
            log.info("Could not fetch flare upload URL from draralio servers. Response code - "
                    + response.getStatusCode() + " , message - " + response.getResponseText());
        }
    }

    /**
     * The temp directory name is derived from the file name in the upload URL, so the zip sits
     * next to it as <dir>.zip. The directory is deleted once zipped, the zip once uploaded.
     */
    private String prepareFlareFile(String flareFileURL) throws IOException {
        // createTempDirectory treats the name as a prefix and appends a unique suffix, so repeated
        // flares never share a directory.
        Path flareDirectoryPath = Files.createTempDirectory(HttpUtil.getFileName(flareFileURL));
        copyLogFiles(flareDirectoryPath);
        copyConfigFiles(flareDirectoryPath);
        createSystemInfoFile(flareDirectoryPath);
        copyUpgradeFile(flareDirectoryPath);
        return generateZipFile(flareDirectoryPath);
    }

    private void uploadFlareFile(String flareFileURL) throws IOException {
        String localFilePath = prepareFlareFile(flareFileURL);
        try {
            HttpUtil.uploadFileToURL(flareFileURL, localFilePath);
        } finally {
            // The zip is deleted whether or not the upload succeeded.
            FileUtils.deleteQuietly(new File(localFilePath));
        }
    }

    private void sendFlareRequest(String flareFileURL) throws IOException {
        String authHeader = "Bearer " + agentConfig.getJwtApiKey();
        HttpResponse<String> response = httpClient.post(ServerURLBuilder.flareSendRequest(agentConfig.getUUID()),
                HttpUtil.getFileName(flareFileURL), new TypeReference<>() {}, authHeader);
        if(response.getStatusCode() == HttpStatus.OK.value()) {
            log.info("Successfully sent flare request");
        } else {
            log.info("Could not send flare request to draralio servers. Response code - " + response.getStatusCode()
                    + " , message - " + response.getResponseText());
        }
    }

    private void copyLogFiles(Path flareDirectoryPath) throws IOException {
        String logPath = PathUtil.getInstance().getLogsPath();
        Calendar calendar = Calendar.getInstance();
        // The cutoff is five days before now. With acceptOlder false, AgeFileFilter keeps only
        // entries modified after the cutoff, and the filter is applied to subdirectories as well
        // as to files.
        calendar.add(Calendar.DATE, -5);
        FileUtils.copyDirectory(new File(logPath), flareDirectoryPath.toFile(),
                new AgeFileFilter(calendar.getTime(), false));
    }

    private void copyConfigFiles(Path flareDirectoryPath) throws IOException {
        String configPath = PathUtil.getInstance().getConfigPath();
        FileUtils.copyDirectory(new File(configPath), flareDirectoryPath.toFile());
    }

    private void createSystemInfoFile(Path flareDirectoryPath) throws IOException {
        // Written inside the flare directory so it ends up in the zip.
        String systemInfoFile = flareDirectoryPath.toAbsolutePath() + "/system_info";
        try (PrintWriter pw = new PrintWriter(new FileWriter(systemInfoFile))) {
            Properties systemProperties = System.getProperties();
            systemProperties.forEach((propertyKey, propertyValue) -> {
                pw.println(String.format(propertyFormatStr, propertyKey, propertyValue));
                // A blank line separates each property from the next.
                pw.println("");
            });
        }
    }

    private void copyUpgradeFile(Path flareDirectoryPath) throws IOException {
        File sourceUpgradeFile = Paths.get(PathUtil.getInstance().getUpgradePath(), "upgrade.log").toFile();
        File destinationUpgradeFile = Paths.get(flareDirectoryPath.toString(), "upgrade.log").toFile();
        // A missing upgrade log is logged and skipped, so the flare is still built.
        if(sourceUpgradeFile.exists()) {
            FileUtils.copyFile(sourceUpgradeFile, destinationUpgradeFile);
        } else {
            log.info("Upgrade file doesn't exist, skipping it from flare request");
        }
    }

    private String generateZipFile(Path flareDirectoryPath) throws IOException {
        String zipFile = flareDirectoryPath.toString() + ".zip";
        FileUtil.zipDirectory(flareDirectoryPath.toString(), zipFile);
        // The directory is removed only after zipping succeeds; if zipping throws, the directory
        // is left in the temp location.
        FileUtils.deleteDirectory(flareDirectoryPath.toFile());
        return zipFile;
    }

    @Autowired
    public FlareService(final HttpClient httpClient,
                        final AgentConfig agentConfig) {
        flareRequestInProcess = false;
        this.httpClient = httpClient;
        this.agentConfig = agentConfig;
    }

    public boolean isFlareRequestInProcess() {
        return flareRequestInProcess;
    }

    public void setFlareRequestInProcess(final boolean flareRequestInProcess) {
        this.flareRequestInProcess = flareRequestInProcess;
    }
}
