/*
 * Retries a developer disk image download through the configured asset proxy, working from go-ios
 * output. isDownloadFailed scans that output for two failure phrases. downloadAndExtract pulls the
 * image URL from the same output and swaps its fixed host prefix for the proxy's ios_dev_image
 * path. It then downloads the zip into basedir, unzips it into a fresh folder named after the
 * file, and returns that tree's Restore path. A missing proxy setting, an unparsable URL or a
 * download or unzip error yields null.
 */
package com.draralio.agent.mobile.ios;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.utils.ZipUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DevImageProxyDownloaderService {
    private static final Logger log = LogManager.getLogger(DevImageProxyDownloaderService.class);

    private static final String DEVICE_BOX_HQ_BASE_URL = "https://deviceboxhq.com";
    /**
     * Group 1 is the URL inside a JSON "url" field, up to the next double quote, and only for the
     * fixed host prefix.
     */
    private static final Pattern DEV_IMAGE_URL_PATTERN_JSON = Pattern.compile(
        "\"url\":\"(https://deviceboxhq\\.com/[^\"]+)\""
    );
    /**
     * Fallback for plain log text: the URL between single quotes after "downloading".
     */
    private static final Pattern DEV_IMAGE_URL_PATTERN_TEXT = Pattern.compile(
        "downloading '(https://deviceboxhq\\.com/[^']+)'"
    );

    private final AgentConfig agentConfig;
    private final HttpClient httpClient;

    /**
     * Matching is case-sensitive and a null output throws.
     */
    public boolean isDownloadFailed(String goIosOutput) {
        return goIosOutput.contains("failed downloading image") ||
               goIosOutput.contains("not a valid zip file");
    }


    public String downloadAndExtract(String goIosOutput, String basedir) {
        String assetProxyUrl = agentConfig.getAssetProxyUrl();
        if (assetProxyUrl == null || assetProxyUrl.isEmpty()) {
            log.warn("Asset proxy URL is not configured, cannot retry developer image download");
            return null;
        }

        String downloadUrl = extractDownloadUrl(goIosOutput);
        if (downloadUrl == null) {
            log.warn("Could not parse developer image download URL from go-ios output");
            return null;
        }

        try {
            // Trailing slashes are trimmed first, so a setting ending in "//" still gets exactly
            // one slash before "ios_dev_image".
            String proxyBaseUrl = assetProxyUrl.replaceAll("/+$", "") + "/ios_dev_image";
            // Only the host prefix changes: the base followed by "/a/b.zip" becomes the proxy base
            // followed by "/a/b.zip".
            String proxyUrl = downloadUrl.replace(DEVICE_BOX_HQ_BASE_URL, proxyBaseUrl);
            log.info("Downloading developer image through asset proxy: {}", proxyUrl);

            // The text after the last slash, so "/a/b.zip" gives "b.zip".
            String filename = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
            String zipPath = Paths.get(basedir, filename).toString();

            File zipFile = new File(zipPath);
            // Removes any older file of the same name before the download writes to zipPath.
            if (zipFile.exists()) {
                log.info("Deleting corrupted developer image file: {}", zipPath);
                zipFile.delete();
            }

            File basedirFile = new File(basedir);
            // The parent directory must exist before downloadFile writes into it.
            if (!basedirFile.exists()) {
                basedirFile.mkdirs();
            }

            httpClient.downloadFile(proxyUrl, zipPath);
            log.info("Successfully downloaded developer image through asset proxy to: {}", zipPath);

            // Extract zip file
            File extractDir = new File(Paths.get(basedir, filename.replace(".zip", "")).toString());
            // The folder name drops every ".zip", so "b.zip" gives "b"; it is wiped so only this
            // archive's files remain.
            if (extractDir.exists()) {
                log.info("Cleaning existing extraction directory: {}", extractDir);
                FileUtils.deleteDirectory(extractDir);
            }
            extractDir.mkdirs();

            // The directory returned here, not extractDir itself, is the base for the Restore
            // path.
            File extractedRoot = ZipUtil.unZipLocalFile(zipFile, extractDir);
            log.info("Extracted developer image to: {}", extractedRoot.getAbsolutePath());

            // The Restore directory is inside the extracted folder
            String restorePath = Paths.get(extractedRoot.getAbsolutePath(), "Restore").toString();
            log.info("Using mount path: {}", restorePath);
            return restorePath;

        } catch (Exception e) {
            log.error("Failed to download/extract developer image through asset proxy", e);
            return null;
        }
    }

    /**
     * The JSON form is tried first and the first match wins; null when neither pattern matches.
     */
    private String extractDownloadUrl(String goIosOutput) {
        Matcher matcher = DEV_IMAGE_URL_PATTERN_JSON.matcher(goIosOutput);
        if (matcher.find()) {
            return matcher.group(1);
        }

        matcher = DEV_IMAGE_URL_PATTERN_TEXT.matcher(goIosOutput);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    @Autowired
    public DevImageProxyDownloaderService(final AgentConfig agentConfig, final HttpClient httpClient) {
        this.agentConfig = agentConfig;
        this.httpClient = httpClient;
    }
}
