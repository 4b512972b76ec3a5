/*
 * Keeps a platform-specific browser agent binary in step with a remote manifest and reports its
 * status. The public async entry point hands work to one background thread guarded by a flag, so
 * at most one sync runs at a time. A sync checks registration and hybrid mode, fetches the
 * manifest (routing static-assets hosts through the asset proxy), picks the artifact for the
 * current OS and architecture, and compares its version with the one recorded in
 * version.properties. If they differ, it downloads to a temp file, checks SHA-512, stops the
 * server, moves the binary into place and records the version. The status fields are volatile so
 * that getStatus callers on other threads see what the worker wrote.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.constants.AttoBrowserAgentStatus;
import com.draralio.agent.dto.AttoBrowserAgentArtifactDTO;
import com.draralio.agent.dto.AttoBrowserAgentManifestDTO;
import com.draralio.agent.dto.AttoBrowserAgentStatusDTO;
import com.draralio.agent.http.FileDownloader;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.service.ExecutionCountStateService;

import jakarta.annotation.PreDestroy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttoBrowserAgentDownloadService {
    private static final Logger log = LogManager.getLogger(AttoBrowserAgentDownloadService.class);

    /**
     * Passed straight to httpClient.get along with the wait; how they are applied is up to that
     * client.
     */
    private static final int MANIFEST_FETCH_RETRY_COUNT = 3;
    private static final int MANIFEST_FETCH_RETRY_WAIT_MS = 1000;

    private final HttpClient httpClient;
    private final AgentConfig agentConfig;
    private final CommonUtil commonUtil;
    private final AttoBrowserAgentServer attoBrowserAgentServer;
    /**
     * Holds a single "version" key; a missing or unreadable file makes the installed version read
     * as null, which forces a download.
     */
    private final String versionFilePathName = PathUtil.getInstance().getAttoBrowserAgentPath()
            + File.separator + "version.properties";
    private final String VERSION = "version";

    /**
     * With one worker thread, syncs run one after another; together with syncInProgress, a request
     * that arrives while a sync is running is dropped rather than queued.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean syncInProgress = new AtomicBoolean(false);

    /**
     * Null until the first download attempt; getStatus then falls back to whether the binary file
     * exists.
     */
    private volatile AttoBrowserAgentStatus downloadStatus;
    private volatile String latestVersion;

    @PreDestroy
    public void shutdown() {
        // Runs on bean destruction; shutdownNow interrupts a running sync and discards any queued
        // task.
        syncExecutor.shutdownNow();
    }

    public void syncAttoBrowserAgentAsync() {
        // compareAndSet claims the flag atomically so two concurrent callers cannot both submit;
        // the worker clears it in finally, so an exception inside the sync does not leave it set.
        if (!syncInProgress.compareAndSet(false, true)) {
            log.debug("Atto browser agent sync is already in progress - skipping");
            return;
        }
        syncExecutor.execute(() -> {
            try {
                syncAttoBrowserAgent();
            } finally {
                syncInProgress.set(false);
            }
        });
    }

    /**
     * The outer catch logs every exception so nothing escapes to the executor thread; on that
     * path, and when canStartSync is false, ensureRunning is not called.
     */
    private void syncAttoBrowserAgent() {
        try {
            if (!canStartSync()) {
                return;
            }
            AttoBrowserAgentManifestDTO manifest = getAttoBrowserAgentManifest();
            if (manifest == null) {
                log.debug("Failed to fetch the atto browser agent manifest");
                attoBrowserAgentServer.ensureRunning();
                return;
            }
            // Stored before the artifact lookup, so the manifest version is reported even when
            // this platform has no artifact.
            latestVersion = manifest.getVersion();
            AttoBrowserAgentArtifactDTO artifact = getArtifactForCurrentPlatform(manifest);
            if (artifact == null) {
                attoBrowserAgentServer.ensureRunning();
                return;
            }
            if (isDownloadRequired(manifest.getVersion())) {
                // An update is held back while executions are active, but a first install goes
                // ahead because no binary exists yet to replace; the held-back update is checked
                // again on the next sync.
                if (isInstalled() && ExecutionCountStateService.getActiveExecutionsCount() > 0) {
                    log.info("Skipping atto browser agent update to v{} - executions are in progress",
                            manifest.getVersion());
                } else {
                    downloadAndInstall(manifest.getVersion(), artifact);
                }
            } else {
                log.debug("Atto browser agent is up to date");
            }
            attoBrowserAgentServer.ensureRunning();
        } catch (Exception e) {
            log.error("Atto browser agent sync failed - {}", e.getMessage(), e);
        }
    }

    /**
     * Returns true only when the agent is both registered and hybrid.
     */
    public boolean canStartSync() {
        if (!agentConfig.getRegistered()) {
            log.debug("Skipping atto browser agent sync - agent is not yet registered");
            return false;
        }
        if (!commonUtil.isHybridAgent()) {
            log.debug("Skipping atto browser agent sync - this is not a hybrid agent");
            return false;
        }
        return true;
    }

    public boolean isInstalled() {
        return new File(PathUtil.getInstance().getAttoBrowserAgentBinaryPath()).exists();
    }

    /**
     * In-progress states always win; otherwise binary presence chooses between the not-installed
     * pair and the installed pair, and a failure is shown only if it belongs to that pair.
     * Example: a failed update with the old binary still present gives UPDATE_FAILED, but
     * DOWNLOAD_FAILED with a binary now present gives INSTALLED.
     */
    public AttoBrowserAgentStatusDTO getStatus() {
        AttoBrowserAgentStatusDTO statusDTO = new AttoBrowserAgentStatusDTO();
        AttoBrowserAgentStatus current = downloadStatus;
        if (current == AttoBrowserAgentStatus.DOWNLOAD_IN_PROGRESS
                || current == AttoBrowserAgentStatus.UPDATE_IN_PROGRESS) {
            statusDTO.setStatus(current);
        } else if (!isInstalled()) {
            statusDTO.setStatus(current == AttoBrowserAgentStatus.DOWNLOAD_FAILED ?
                    AttoBrowserAgentStatus.DOWNLOAD_FAILED : AttoBrowserAgentStatus.NOT_INSTALLED);
        } else {
            statusDTO.setStatus(current == AttoBrowserAgentStatus.UPDATE_FAILED ?
                    AttoBrowserAgentStatus.UPDATE_FAILED : AttoBrowserAgentStatus.INSTALLED);
        }
        statusDTO.setInstalledVersion(getCurrentVersion());
        statusDTO.setLatestVersion(latestVersion);
        statusDTO.setProcessRunning(attoBrowserAgentServer.isProcessAlive());
        return statusDTO;
    }

    /**
     * Returns null for a blank URL, a status of 300 or more, or an IOException, so the caller
     * handles all three alike.
     */
    private AttoBrowserAgentManifestDTO getAttoBrowserAgentManifest() {
        String configuredUrl = agentConfig.getAttoManifestUrl();
        if (StringUtils.isBlank(configuredUrl)) {
            log.debug("Atto browser agent manifest URL is not configured");
            return null;
        }
        String manifestUrl = toAssetProxyUrl(configuredUrl);

        try {
            HttpResponse<AttoBrowserAgentManifestDTO> response = httpClient.get(manifestUrl,
                    new TypeReference<AttoBrowserAgentManifestDTO>() {
                    }, MANIFEST_FETCH_RETRY_COUNT, MANIFEST_FETCH_RETRY_WAIT_MS);

            if (response.getStatusCode() >= 300) {
                log.warn("Atto browser agent manifest fetch from {} failed with status {}", manifestUrl,
                        response.getStatusCode());
                return null;
            }
            return response.getResponseEntity();
        } catch (IOException e) {
            log.warn("Error while fetching atto browser agent manifest from {} - {}", manifestUrl, e.getMessage());
            log.debug(e);
            return null;
        }
    }

    /**
     * Returns null when the platform is unknown, the manifest has no artifact map or entry for it,
     * or the entry's URL is blank.
     */
    private AttoBrowserAgentArtifactDTO getArtifactForCurrentPlatform(AttoBrowserAgentManifestDTO manifest) {
        String platformKey = getManifestPlatformKey();
        if (platformKey == null) {
            log.warn("Unsupported platform for atto browser agent: {} on {}", SystemUtils.OS_NAME,
                    SystemUtils.OS_ARCH);
            return null;
        }
        AttoBrowserAgentArtifactDTO artifact = manifest.getArtifacts() != null
                ? manifest.getArtifacts().get(platformKey) : null;
        if (artifact == null || StringUtils.isBlank(artifact.getUrl())) {
            log.warn("Atto browser agent manifest has no artifact for platform {}", platformKey);
            return null;
        }
        // The artifact's URL is replaced in place, so the download and the cache invalidation on
        // failure both use the proxied form.
        artifact.setUrl(toAssetProxyUrl(artifact.getUrl()));
        return artifact;
    }

    /**
     * Only hosts starting with "static-assets" are rewritten. Example: a URL with path /a/b and
     * query q=1, and a proxy base ending in two slashes, becomes base + /static_storage/a/b?q=1.
     */
    private String toAssetProxyUrl(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (host == null || !host.startsWith("static-assets")) {
                return url;
            }
            String assetProxyUrl = agentConfig.getAssetProxyUrl();
            if (StringUtils.isBlank(assetProxyUrl)) {
                log.warn("Asset proxy URL is not configured - fetching atto browser agent assets directly from {}",
                        host);
                return url;
            }
            // The regex strips every trailing slash from the proxy base so the join never doubles
            // a slash; the raw path and query keep any percent-escapes as they were.
            String proxiedUrl = assetProxyUrl.replaceAll("/+$", "") + "/static_storage"
                    + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            log.debug("Routing atto browser agent request through asset proxy: {}", proxiedUrl);
            return proxiedUrl;
        } catch (Exception e) {
            log.warn("Failed to rewrite atto browser agent URL {} through asset proxy - using it as-is", url);
            return url;
        }
    }

    /**
     * macOS picks arm64 or x64 from OS_ARCH; Windows and Linux map to their amd64 keys whatever
     * the architecture; any other OS gives null.
     */
    private String getManifestPlatformKey() {
        if (SystemUtils.IS_OS_MAC_OSX) {
            boolean isArm = "aarch64".equalsIgnoreCase(SystemUtils.OS_ARCH)
                    || "arm64".equalsIgnoreCase(SystemUtils.OS_ARCH);
            return isArm ? "macos-arm64" : "macos-x64";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return "windows-amd64";
        } else if (SystemUtils.IS_OS_LINUX) {
            return "linux-amd64";
        }
        return null;
    }

    /**
     * Compares by string inequality, not ordering, so a manifest version lower than the installed
     * one also triggers a download.
     */
    private boolean isDownloadRequired(String newVersion) {
        if (!isInstalled()) {
            log.info("Atto browser agent download required: binary does not exist");
            return true;
        }
        String currentVersion = getCurrentVersion();
        log.debug("Atto browser agent current version = {} , latest version = {}", currentVersion, newVersion);
        return currentVersion == null || !currentVersion.equals(newVersion);
    }

    /**
     * Reads the file from disk on every call.
     */
    public String getCurrentVersion() {
        try (FileReader reader = new FileReader(versionFilePathName)) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties.getProperty(VERSION);
        } catch (IOException e) {
            log.debug("Failed to get current atto browser agent version", e);
        }
        return null;
    }

    /**
     * Download and hash check happen before the server is stopped, so a failed download or a hash
     * mismatch leaves the existing binary and the running server untouched. isUpdate is taken
     * first so the failure status matches the case.
     */
    private void downloadAndInstall(String newVersion, AttoBrowserAgentArtifactDTO artifact) {
        boolean isUpdate = isInstalled();
        downloadStatus = isUpdate ? AttoBrowserAgentStatus.UPDATE_IN_PROGRESS
                : AttoBrowserAgentStatus.DOWNLOAD_IN_PROGRESS;
        File binaryFile = new File(PathUtil.getInstance().getAttoBrowserAgentBinaryPath());
        // The temp file sits in the agent's temp directory, named after the binary with a
        // ".download" suffix.
        File tempFile = new File(PathUtil.getInstance().getTempPath(), binaryFile.getName() + ".download");
        try {
            log.info("Downloading atto browser agent v{} from {}", newVersion, artifact.getUrl());
            httpClient.downloadFile(artifact.getUrl(), tempFile.getAbsolutePath());
            verifySha512(tempFile, artifact.getSha512());
            attoBrowserAgentServer.stop();
            installBinary(tempFile, binaryFile);
            // saveVersionProperty does not throw, so status becomes INSTALLED even if the write
            // fails; the next sync then reads a null version and downloads again.
            saveVersionProperty(newVersion);
            downloadStatus = AttoBrowserAgentStatus.INSTALLED;
            log.info("Atto browser agent v{} installed at {}", newVersion, binaryFile.getAbsolutePath());
        } catch (Exception e) {
            // If the failure comes after stop(), nothing here restarts the server; it stays down
            // until a later sync calls ensureRunning.
            downloadStatus = isUpdate ? AttoBrowserAgentStatus.UPDATE_FAILED
                    : AttoBrowserAgentStatus.DOWNLOAD_FAILED;
            FileUtils.deleteQuietly(tempFile);
            // Drop any cached copy of the artifact so a later sync does not reuse a bad download
            new FileDownloader().invalidateCache(artifact.getUrl());
            log.error("Failed to download/install atto browser agent - {}", e.getMessage(), e);
        }
    }

    /**
     * Files.move with REPLACE_EXISTING overwrites the old binary. setExecutable(true, false)
     * grants execute to all users; Windows skips it, and a failure only logs a warning.
     */
    private void installBinary(File tempFile, File binaryFile) throws IOException {
        File attoDir = binaryFile.getParentFile();
        if (!attoDir.exists() && !attoDir.mkdirs()) {
            throw new IOException("Failed to create atto browser agent directory " + attoDir.getAbsolutePath());
        }
        Files.move(tempFile.toPath(), binaryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!SystemUtils.IS_OS_WINDOWS && !binaryFile.setExecutable(true, false)) {
            log.warn("Failed to mark atto browser agent binary as executable");
        }
    }

    /**
     * A blank expected hash counts as failure, so an artifact without one is never installed. The
     * comparison ignores case because computeSha512 emits lowercase hex.
     */
    private void verifySha512(File file, String expectedSha512) throws IOException {
        if (StringUtils.isBlank(expectedSha512)) {
            throw new IOException("Atto browser agent manifest has no SHA512 - cannot verify the downloaded binary");
        }
        String actualSha512 = computeSha512(file);
        if (!actualSha512.equalsIgnoreCase(expectedSha512)) {
            throw new IOException("SHA512 verification failed for atto browser agent binary. Expected "
                    + expectedSha512 + " but got " + actualSha512);
        }
        log.debug("Atto browser agent binary SHA512 verified successfully");
    }

    /**
     * Reads in 8192-byte chunks so memory use does not grow with file size; each digest byte
     * becomes two lowercase hex digits, giving 128 characters for SHA-512.
     */
    private String computeSha512(File file) throws IOException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-512 algorithm is not available", e);
        }
    }

    /**
     * Rewrites the whole file with only the version key and a comment header; errors are logged,
     * not thrown.
     */
    private void saveVersionProperty(String newVersion) {
        try (FileWriter writer = new FileWriter(versionFilePathName)) {
            Properties properties = new Properties();
            properties.setProperty(VERSION, newVersion);
            properties.store(writer, "Atto browser agent version details");
            log.debug("Atto browser agent version is updated to {}", newVersion);
        } catch (IOException e) {
            log.warn("Failed to save atto browser agent version to {} - {}", versionFilePathName, e.getMessage());
            log.debug(e);
        }
    }

    @Autowired
    public AttoBrowserAgentDownloadService(final HttpClient httpClient, final AgentConfig agentConfig,
                                           final CommonUtil commonUtil,
                                           final AttoBrowserAgentServer attoBrowserAgentServer) {
        this.httpClient = httpClient;
        this.agentConfig = agentConfig;
        this.commonUtil = commonUtil;
        this.attoBrowserAgentServer = attoBrowserAgentServer;
    }

    /**
     * Set only when a manifest fetch succeeds and is not cleared when a later fetch fails; null
     * before the first success.
     */
    public String getLatestVersion() {
        return latestVersion;
    }
}
