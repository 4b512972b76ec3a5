/*
 * Keeps the local WinTestAutomation install in step with the version the server advertises, then
 * starts its server. A public trigger hands the work to one background thread. The sync fetches a
 * version DTO from the server and compares it with a local version.properties file and the core
 * executables to decide whether an update is needed. An update downloads the bundle zip, checks it
 * against a SHA-256 sidecar, stops the server, extracts the zip, records the version and a
 * packaging marker, fetches the optional IE Recorder script and starts the server again. The
 * version file is written only after a successful extract, so a failed install shows as out of
 * date and is retried on a later sync.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.WinTestAutomationURLVersionDTO;
import com.draralio.agent.http.FileDownloader;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.agent.utils.PathUtil;
import com.draralio.agent.windows.WinTestAutomationServer;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.utilities.ZipUtil;

import jakarta.annotation.PreDestroy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WinTestAutomatorDownloadService {
    private static final Logger log = LogManager.getLogger(WinTestAutomatorDownloadService.class);

    private final HttpClient httpClient;
    private final AgentConfig agentConfig;
    private final CommonUtil commonUtil;

    /**
     * Built once when the bean is constructed, so a later change to the WinTestAutomation path is
     * not seen here; the up-to-date checks read this file and every install rewrites it.
     */
    private final String versionFilePathName = PathUtil.getInstance().getWinTestAutomationPath() + File.separator
            + "version.properties";

    private final WinTestAutomationServer winTestAutomationServer;

    /**
     * These are the keys and packaging value stored in version.properties, and the checks compare
     * against exactly these strings, so changing them makes every existing install look out of
     * date and triggers a reinstall.
     */
    private final String VERSION = "version";
    private final String PACKAGING = "packaging";
    private final String PACKAGING_ZIP = "zip";

    /** Local name of the download bundle zip inside the WinTestAutomation dir. */
    private static final String BUNDLE_ZIP_NAME = "WinTestAutomation.zip";

    // Single-thread executor plus an in-progress flag so overlapping sync triggers don't stack up
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    /**
     * The trigger sets this flag and the task's finally block clears it, so a sync that throws
     * still lets the next trigger run.
     */
    private final AtomicBoolean syncInProgress = new AtomicBoolean(false);

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts the worker thread and drops any queued task, so a sync under way
        // when the context closes may not finish.
        syncExecutor.shutdownNow();
    }

    /**
     * Returns at once. At most one sync runs at a time, and a trigger that arrives while one is
     * active is dropped rather than queued.
     */
    public void syncWinTestAutomationServerAsync() {
        // compareAndSet checks and claims the flag in one atomic step, so two threads triggering
        // together cannot both get through.
        if (!syncInProgress.compareAndSet(false, true)) {
            log.info("WinTestAutomation sync is already in progress - skipping this trigger");
            return;
        }
        syncExecutor.execute(() -> {
            try {
                syncWinTestAutomationServer();
            } finally {
                syncInProgress.set(false);
            }
        });
    }

    /**
     * Runs on the executor thread. The server is started when the install is already current and
     * after any install attempt, but not when the agent may not sync, the version fetch fails, or
     * the bundle download fails.
     */
    private void syncWinTestAutomationServer() {
        if (!canStartSync()) {
            return;
        }

        WinTestAutomationURLVersionDTO dto = getWinTestAutomationServerDownloadUrl();
        if (dto == null) {
            log.warn("Could not fetch WinTestAutomation version details from the server - keeping the installed "
                    + "version. The check runs again on the next agent restart or WINDOWS_ADVANCED run.");
            return;
        }

        log.debug("WinTestAutomation bundle download url: {}", dto.getZipUrl());
        String newVersion = dto.getVersion();

        // Example: version.properties holds version=1.2 and packaging=zip, and all three
        // executables are present; a DTO version of 1.3 yields "version changed", while 1.2 yields
        // null and only starts the server.
        String updateReason = resolveUpdateReason(newVersion);
        if (updateReason == null) {
            log.info("WinTestAutomation is up to date (version {})", newVersion);
            // Start is called even when nothing changed, so each trigger also brings the server
            // up.
            winTestAutomationServer.start();
            return;
        }
        log.info("WinTestAutomation update required ({}): installed={}, available={}", updateReason,
                getWinTestAutomationProperty(VERSION), newVersion);

        // This needs both the zip URL and the sidecar URL, and a failure here returns before the
        // server is stopped, so the running install is left as it was.
        File bundleZip = downloadAndVerifyBundle(dto.getZipUrl(), dto.getZipSha256Url());
        if (bundleZip == null) {
            return; // download/verification failed; the installed WTA is left untouched
        }

        // installBundle catches its own failures, so the IE Recorder download and the start below
        // run even when extraction failed.
        installBundle(bundleZip, newVersion);

        try {
            downloadIeRecorder(dto.getIeRecorderContentScriptUrl());
        } catch (Exception e) {
            log.warn("Failed to download IE Recorder bundle (continuing without it) from URL = {}",
                     dto.getIeRecorderContentScriptUrl(), e);
        }

        winTestAutomationServer.start();
    }

    // Only called with a bundle that already downloaded and verified: stop the server, extract
    // the bundle, save the version marker.
    private void installBundle(File bundleZip, String newVersion) {
        // The server is stopped before probing and extracting, and it stays stopped on failure
        // until the caller's start call.
        winTestAutomationServer.stop();
        try {
            assertBundleTargetWritable(); // fail fast, before extracting anything
            String wtaPath = PathUtil.getInstance().getWinTestAutomationPath();
            // Extracts into the same directory that holds the downloaded zip and the version file.
            ZipUtil.unZipFolder(bundleZip, new File(wtaPath));
            // version is written last, only after a successful extract
            saveDownloadedWinTestAutomationProperty(newVersion);
            log.info("WinTestAutomation updated to version {} (bundle extracted to {})", newVersion, wtaPath);
        } catch (Exception e) {
            // covers a locked WinTestAutomation.exe (perhaps started outside the agent):
            // let the next sync retry
            log.warn("Failed to install the WinTestAutomation bundle - the update will be retried on the next "
                    + "agent restart or WINDOWS_ADVANCED run. If WinTestAutomation.exe is reported in use, "
                    + "close the manually started WinTestAutomation.", e);
            FileUtils.deleteQuietly(bundleZip); // don't carry a bad file into the next sync
        }
    }

    // Why a download is needed, or null if the installed WTA is already current:
    //   1. no version file yet (first install)
    //   2. the version changed
    //   3. the installed files are not from the bundle extract (no "zip" packaging marker)
    //   4. a core executable is missing
    private String resolveUpdateReason(String newVersion) {
        // Checks run in this order and the first hit wins, so a first install is reported as such
        // even when the files are also missing.
        if (!new File(versionFilePathName).exists()) {
            return "first install";
        }
        // A version file that cannot be read gives a null installed version, which counts as
        // changed.
        if (isWinTestAutomationVersionChanged(newVersion)) {
            return "version changed";
        }
        // An install whose version file lacks packaging=zip is reinstalled; each successful save
        // writes the marker, so after a good install this check passes.
        if (!PACKAGING_ZIP.equals(getWinTestAutomationProperty(PACKAGING))) {
            return "zip packaging marker missing";
        }
        String missingFiles = missingExecutables();
        if (!missingFiles.isEmpty()) {
            return "files missing: " + missingFiles;
        }
        return null;
    }

    /**
     * Returns null on an IOException or on any status of 300 or above, so redirects also count as
     * failures; the caller treats null as "keep the installed version".
     */
    private WinTestAutomationURLVersionDTO getWinTestAutomationServerDownloadUrl() {
        try {
            String url = ServerURLBuilder.winTestAutomationServerDownloadURL();
            // The JWT API key is read on each call, so a key changed in the config applies to the
            // next sync.
            String authHeader = "Bearer " + agentConfig.getJwtApiKey();
            HttpResponse<WinTestAutomationURLVersionDTO> response = httpClient.get(url,
                    new TypeReference<WinTestAutomationURLVersionDTO>() {}, authHeader);
            if (response.getStatusCode() >= 300) {
                log.debug("WinTestAutomation download_url returned HTTP {}", response.getStatusCode());
                return null;
            }
            return response.getResponseEntity();
        } catch(IOException e) {
            log.debug("Error while fetching WinTestAutomation download URL and version" , e );
            return null;
        }
    }

    /**
     * Downloads the bundle zip + its checksum into the WinTestAutomation dir and verifies the
     * zip against the checksum. Returns the verified zip, or null on any failure - cleaning up
     * the partial files, and the download-cache entry so a retry downloads fresh.
     */
    private File downloadAndVerifyBundle(final String zipUrl, final String sha256Url) {
        if (zipUrl == null || sha256Url == null) {
            // the server sent no bundle URLs; skip the update and keep the installed version
            log.warn("The server response has no WinTestAutomation bundle URLs (older server release?) - "
                    + "skipping the update and keeping the installed version.");
            return null;
        }
        // Both files go into the install directory under fixed names, so each attempt overwrites
        // the files from the previous one.
        File wtaDir = new File(PathUtil.getInstance().getWinTestAutomationPath());
        File zipFile = new File(wtaDir, BUNDLE_ZIP_NAME);
        File shaFile = new File(wtaDir, BUNDLE_ZIP_NAME + ".sha256");
        try {
            FileUtils.forceMkdir(wtaDir);
            log.info("Downloading the WinTestAutomation bundle from {}", zipUrl);
            long startedAt = System.currentTimeMillis();
            // The zip is fetched before its checksum; if either download or the check throws, the
            // catch invalidates both cache entries and deletes the zip.
            httpClient.downloadFile(zipUrl, zipFile.getAbsolutePath());
            httpClient.downloadFile(sha256Url, shaFile.getAbsolutePath());
            verifyBundleSha256(zipFile, shaFile);
            log.info("WinTestAutomation bundle downloaded and verified ({} bytes in {} ms)",
                    zipFile.length(), System.currentTimeMillis() - startedAt);
            return zipFile;
        } catch (Exception e) {
            log.warn("Failed to download or verify the WinTestAutomation bundle from URL = {} - the update "
                    + "will be retried on the next agent restart or WINDOWS_ADVANCED run. If this persists, "
                    + "check this machine's access to that URL and the free disk space under {}.",
                    zipUrl, wtaDir, e);
            // a partial/corrupt file in the download cache would break later retries; drop it
            new FileDownloader().invalidateCache(zipUrl);
            new FileDownloader().invalidateCache(sha256Url);
            FileUtils.deleteQuietly(zipFile);
            return null;
        } finally {
            // Runs on success and on failure alike, so the sidecar is always removed and only the
            // verified zip is kept.
            FileUtils.deleteQuietly(shaFile);
        }
    }

    // A locked WinTestAutomation.exe means WTA was started outside the agent, and extracting
    // would replace the files under its feet.
    private void assertBundleTargetWritable() throws IOException {
        // A missing exe counts as writable, as on a first install or when the exe is among the
        // missing files.
        File exe = new File(PathUtil.getInstance().getWinTestAutomationPath(), "WinTestAutomation.exe");
        if (!exe.exists()) {
            return;
        }
        // Opening in append mode writes nothing and leaves the file unchanged; on Windows a
        // running executable cannot be opened for writing, so the open throws.
        try (FileOutputStream probe = new FileOutputStream(exe, true)) {
            log.debug("WinTestAutomation.exe is writable; proceeding with the bundle extract");
        } catch (IOException e) {
            throw new IOException("WinTestAutomation.exe is in use (perhaps started outside the agent) - "
                    + "close it and the update will retry on the next sync", e);
        }
    }

    private void verifyBundleSha256(File zipFile, File shaFile) throws IOException {
        String sidecar = FileUtils.readFileToString(shaFile, StandardCharsets.UTF_8).trim();
        // Example: a sidecar of "<hash>  WinTestAutomation.zip" yields just the hash; an empty
        // sidecar yields "" and is rejected below.
        String expected = sidecar.isEmpty() ? "" : sidecar.split("\\s+")[0]; // tolerate a "<hash>  <name>" sidecar
        String actual = computeSha256(zipFile);
        // The comparison ignores case, so an uppercase hash in the sidecar still matches the
        // lowercase hex from computeSha256.
        if (expected.isEmpty() || !actual.equalsIgnoreCase(expected)) {
            throw new IOException("SHA-256 mismatch for the WinTestAutomation bundle. Expected " + expected + " but got " + actual);
        }
    }

    private String computeSha256(File file) throws IOException {
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads in 8 KB chunks, so memory use does not grow with the bundle size.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two lowercase hex digits, so byte 0x0a becomes "0a"
                // rather than "a"; the 32-byte digest gives 64 characters.
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 algorithm is not available", e);
        }
    }

    /**
     * Compares exact strings: "1.2" and "1.2.0" count as different versions, and a null new
     * version always counts as changed.
     */
    private boolean isWinTestAutomationVersionChanged(String winTestAutomatorVersion) {
        String currentWinTestAutomatorVersion = getWinTestAutomationProperty(VERSION);
        return currentWinTestAutomatorVersion == null || !currentWinTestAutomatorVersion.equals(winTestAutomatorVersion);
    }

    private String getWinTestAutomationProperty(String propertyName) {
        //  Fetch WinTestAutomation property
        try (FileReader fileReader = new FileReader(versionFilePathName)) {
            Properties properties = new Properties();
            properties.load(fileReader);
            //  Read property
            return properties.getProperty(propertyName);
        } catch (IOException e) {
            log.debug("Failed to read WinTestAutomation's {} property", propertyName, e);
        }
        return null;
    }

    // Returns a comma-separated list of the core WinTestAutomation executables that are
    // missing (empty when none are missing) - detects a broken or manually trimmed install.
    private String missingExecutables() {
        String base = PathUtil.getInstance().getWinTestAutomationPath() + File.separator;
        StringBuilder missing = new StringBuilder();
        // Example: when only WinTestAutomation.exe is present the result is "WtaHllapiHost32.exe,
        // WtaHllapiHost64.exe".
        for (String executable : new String[]{"WinTestAutomation.exe", "WtaHllapiHost32.exe", "WtaHllapiHost64.exe"}) {
            if (!new File(base + executable).exists()) {
                missing.append(missing.isEmpty() ? "" : ", ").append(executable);
            }
        }
        return missing.toString();
    }

    private void saveDownloadedWinTestAutomationProperty(String winTestAutomatorVersion) {
        // FileWriter truncates the file, so after a save version.properties holds only the version
        // and packaging keys.
        try (FileWriter fileWriter = new FileWriter(versionFilePathName)) {
            Properties properties = new Properties();
            properties.setProperty(VERSION, winTestAutomatorVersion);
            properties.setProperty(PACKAGING, PACKAGING_ZIP);
            // Save to the file
            properties.store(fileWriter, "WinTestAutomation version details");
        } catch (IOException e) {
            // a version file that never gets written = full (re)download on every sync; make it visible
            log.warn("Failed to save WinTestAutomation's version to {} - the bundle will be downloaded again "
                    + "on every sync until this file is writable.", versionFilePathName, e);
        }
    }

    // IE Recorder is downloaded as its own file (ie-recorder.bundle.js) next to the WinTestAutomation files.
    private void downloadIeRecorder(String s3DownloadURL) throws IOException {
        // A null URL only logs at debug; a failed download throws to the caller, which logs a
        // warning and carries on.
        log.debug("Downloading IERecorder, URL={}", s3DownloadURL);
        if (s3DownloadURL != null) {
            File ieRecorder = new File(PathUtil.getInstance().getWinTestAutomationPath() + File.separator
                    + "ie-recorder.bundle.js");
            httpClient.downloadFile(s3DownloadURL, ieRecorder.getAbsolutePath());
            log.debug("IERecorder is downloaded at {}", ieRecorder.getAbsolutePath());
        } else {
            log.debug("Failed to download IE Recorder, URL returned null");
        }
    }

    /**
     * Registration is checked before the lab-agent test, so an unregistered lab agent logs the
     * registration reason; both values are read fresh on each sync.
     */
    public boolean canStartSync() {
        boolean sync = true;
        if (!agentConfig.getRegistered()) {
            log.info("Skipping WinTestAutomation sync because the agent is not yet registered.");
            sync = false;
        } else if(commonUtil.isDraralioLabAgent()) {
            log.debug("Skipping WinTestAutomation sync since this is a Draralio Lab agent");
            sync = false;
        }
        return sync;
    }

    /**
     * Constructor
     */
    @Autowired
    public WinTestAutomatorDownloadService(
            final HttpClient httpClient,
            final AgentConfig agentConfig, final CommonUtil commonUtil,
            final WinTestAutomationServer winTestAutomationServer) {
        this.httpClient = httpClient;
        this.agentConfig = agentConfig;
        this.commonUtil = commonUtil;
        this.winTestAutomationServer = winTestAutomationServer;
    }
}
