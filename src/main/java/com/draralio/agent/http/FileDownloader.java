/*
 * Downloads the body of an HTTP GET to a target path through a disk cache that uses conditional
 * requests. Each URL maps to a .data body file and a .meta properties file, holding ETag and
 * Last-Modified, in the PathUtil cache directory. Both files are keyed by a SHA-256 of the URL
 * without its query or fragment. Stored validators become If-None-Match and If-Modified-Since
 * headers. A 304 reply copies the cached body to the target, and a 200 reply streams into the
 * cache, copies to the target and records new validators. A 400 sent with validators drops the
 * metadata and retries once without them, and failures surface as RuntimeException.
 */
package com.draralio.agent.http;

import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.logging.ExecutionLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class FileDownloader {
    private static final Logger log = LogManager.getLogger(FileDownloader.class);
    private static final ExecutionLogger elog = ExecutionLogger.create(FileDownloader.class);

    /**
     * The public entry point allows a single cache-less retry.
     */
    public <T> HttpResponse<T> downloadFile(CloseableHttpClient client, HttpGet getRequest, Path filePath) {
        return downloadFileInternal(client, getRequest, filePath, true);
    }

    /**
     * The retry call passes allowCacheRetry as false, so at most two requests are made per
     * download.
     */
    private <T> HttpResponse<T> downloadFileInternal(CloseableHttpClient client, HttpGet getRequest, 
            Path filePath, boolean allowCacheRetry) {
        elog.tsinfo("Making a GET request to {}", getRequest.getURI());

        // The target's parent directory is created up front so the later Files.copy cannot fail on
        // a missing directory.
        ensureParentDirExists(filePath);
        File cacheDir = ensureCacheDirExists();

        String cacheKey = computeCacheKey(getRequest.getURI());
        File cachedFile = new File(cacheDir, cacheKey + ".data");
        File metaFile = new File(cacheDir, cacheKey + ".meta");

        try {
            // This may delete unreadable or invalid metadata, in which case the request goes out
            // unconditionally.
            applyCacheHeaders(getRequest, metaFile);

            // The check runs after headers are applied, so it sees the validators actually being
            // sent, plus any the caller had already set.
            boolean hasCacheHeaders = getRequest.containsHeader("If-None-Match") || 
                                     getRequest.containsHeader("If-Modified-Since");

            // try-with-resources closes the response on every return and throw below.
            try (CloseableHttpResponse res = client.execute(getRequest)) {
                int status = res.getStatusLine().getStatusCode();
                elog.tsinfo("Download file request response code - {}", status);

                // A 304 only helps when the .data file still exists. If it is gone, this is an
                // error; its metadata is dropped so the next call downloads in full.
                if (status == HttpStatus.NOT_MODIFIED.value()) {
                    if (cachedFile.exists()) {
                        return useCachedFile(res, cachedFile, filePath);
                    } else {
                        elog.tswarn("Got 304 but cached file missing, treating as error");
                        metaFile.delete();
                        throw new IOException("Server returned 304 but cache file does not exist");
                    }
                }

                if (status == HttpStatus.OK.value()) {
                    // The body goes to the cache first and is then copied to the target. The old
                    // metadata goes before the body is written and the new one is written only
                    // after a full download succeeds, so validators never point at a partial body.
                    metaFile.delete();
                    saveResponseToCache(res, cachedFile);
                    // Only the cache write consumes the network stream; the target is a copy, and
                    // REPLACE_EXISTING overwrites any earlier file there.
                    Files.copy(cachedFile.toPath(), filePath, StandardCopyOption.REPLACE_EXISTING);
                    // Metadata is written even when the reply has no ETag or Last-Modified. That
                    // empty file is then deleted by applyCacheHeaders on the next call.
                    saveMetadata(res, metaFile);

                    validateFile(filePath);
                    elog.tsinfo("File downloaded successfully to {}", filePath);
                    return new HttpResponse(res);
                }

                // Only a 400 to a conditional request, on the first attempt, is retried. A 400 on
                // the retry falls through to the generic failure below.
                if (status == HttpStatus.BAD_REQUEST.value() && hasCacheHeaders && allowCacheRetry) {
                    elog.tswarn("Got HTTP 400 with cache headers. Likely corrupted metadata. Retrying without cache...");
                    
                    if (metaFile.exists()) {
                        boolean deleted = metaFile.delete();
                        elog.tsdebug("Deleted cache metadata file: {}", deleted);
                    }
                    
                    // A new HttpGet built from the URI alone carries no headers, so caller-set
                    // headers are dropped along with the validators.
                    HttpGet freshRequest = new HttpGet(getRequest.getURI());
                    elog.tsinfo("Retrying download without cache headers");
                    return downloadFileInternal(client, freshRequest, filePath, false);
                }

                // Every other status, for example 404 or 500, becomes an IOException naming the
                // status and URL.
                String errorMsg = String.format(
                    "Failed to download file. HTTP Status: %d, URL: %s", 
                    status, getRequest.getURI()
                );
                elog.tserror(errorMsg);
                throw new IOException(errorMsg);
            }
        } catch (IOException e) {
            elog.tserror("IO error during download: {}", e.getMessage());
            throw new RuntimeException("Failed to download file: " + e.getMessage(), e);
        } catch (Exception e) {
            elog.tserror("Unexpected error during HTTP request: {}", e.getMessage());
            throw new RuntimeException("Failed to download file due to unexpected error", e);
        }
    }

    /**
     * Removes both cache files for a URL, using the same key rule as downloads, so any query
     * string is ignored. Failures, such as a malformed URL, are only logged.
     */
    public void invalidateCache(String url) {
        try {
            String cacheKey = computeCacheKey(URI.create(url));
            File cacheDir = new File(PathUtil.getInstance().getCacheDirPath());
            File cachedFile = new File(cacheDir, cacheKey + ".data");
            File metaFile = new File(cacheDir, cacheKey + ".meta");

            Files.deleteIfExists(cachedFile.toPath());
            Files.deleteIfExists(metaFile.toPath());
            
            elog.tsinfo("Invalidated download cache for {}", url);
        } catch (Exception e) {
            elog.tswarn("Failed to invalidate download cache for {}: {}", url, e.getMessage());
        }
    }

    private File ensureCacheDirExists() {
        File cacheDir = new File(PathUtil.getInstance().getCacheDirPath());
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Resolving to an absolute path gives a bare name like "a.zip" a parent, the working
     * directory, where Path.getParent alone would be null.
     */
    public void ensureParentDirExists(Path filePath) {
        File file = new File(filePath.toFile().getAbsolutePath());
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
    }

    /**
     * Metadata that cannot be loaded or holds no usable validator is deleted and the request
     * proceeds without conditions. In practice every exception is caught here, so nothing
     * propagates.
     */
    private void applyCacheHeaders(HttpGet request, File metaFile) throws IOException {
        if (!metaFile.exists()) {
            elog.tsdebug("No cache metadata found, fresh download will be performed");
            return;
        }

        try {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(metaFile)) {
                props.load(fis);
            }

            String etag = props.getProperty("ETag");
            String lastModified = props.getProperty("Last-Modified");

            boolean hasValidHeaders = false;

            // ETag and Last-Modified are checked independently; either one alone is enough to keep
            // the metadata.
            if (isValidETag(etag)) {
                request.setHeader("If-None-Match", etag);
                elog.tsdebug("Added cache header: If-None-Match = {}", etag);
                hasValidHeaders = true;
            } else if (etag != null) {
                elog.tswarn("Invalid ETag in cache metadata, will be ignored: {}", etag);
            }

            if (isValidLastModified(lastModified)) {
                request.setHeader("If-Modified-Since", lastModified);
                elog.tsdebug("Added cache header: If-Modified-Since = {}", lastModified);
                hasValidHeaders = true;
            } else if (lastModified != null) {
                elog.tswarn("Invalid Last-Modified in cache metadata, will be ignored: {}", lastModified);
            }

            if (!hasValidHeaders) {
                elog.tswarn("No valid cache headers found in metadata, deleting corrupted cache");
                metaFile.delete();
            }
        } catch (Exception e) {
            elog.tswarn("Failed to load cache metadata: {}. Deleting corrupted file.", e.getMessage());
            if (metaFile.exists()) {
                boolean deleted = metaFile.delete();
                elog.tsdebug("Deleted corrupted cache metadata: {}", deleted);
            }
        }
    }

    /**
     * A 304 is only useful with a non-empty cached body, so missing and zero-length files are both
     * rejected before anything is copied.
     */
    private <T> HttpResponse<T> useCachedFile(CloseableHttpResponse res, File cachedFile, Path targetPath) throws IOException {
        elog.tsinfo("File not modified (304), using cached copy - {}", cachedFile.getAbsolutePath());
        
        if (!cachedFile.exists()) {
            throw new IOException("Cached file does not exist: " + cachedFile.getAbsolutePath());
        }
        
        if (cachedFile.length() == 0) {
            throw new IOException("Cached file is empty: " + cachedFile.getAbsolutePath());
        }

        Files.copy(cachedFile.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
        
        validateFile(targetPath);
        
        return new HttpResponse(res);
    }

    private void saveResponseToCache(CloseableHttpResponse res, File cachedFile) throws IOException {
        // getContentLength is negative when the length is unknown; in that case progress is not
        // logged, only the final total.
        long contentLength = res.getEntity().getContentLength();
        elog.tsinfo("Content-Length: {}", contentLength > 0 ? contentLength + " bytes" : "unknown");

        try (BufferedInputStream bis = new BufferedInputStream(res.getEntity().getContent());
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cachedFile))) {
            
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalRead = 0;
            long lastLoggedPercent = 0;

            while ((bytesRead = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
                totalRead += bytesRead;

                if (contentLength > 0) {
                    // For a 100000-byte body read in 8192-byte chunks, the first chunk gives 8%
                    // and is logged, since 8 is at least 0+5. The second gives 16% and is logged
                    // because 16 is at least 8+5.
                    long currentPercent = (totalRead * 100) / contentLength;
                    // The equality check makes sure the final 100% line is logged even when it is
                    // less than five points past the last logged value.
                    if (currentPercent >= lastLoggedPercent + 5 || totalRead == contentLength) {
                        elog.tsinfo("Download progress: {}% ({} / {} bytes)", 
                            currentPercent, totalRead, contentLength);
                        lastLoggedPercent = currentPercent;
                    }
                }
            }

            elog.tsinfo("Download completed. Total bytes read: {}", totalRead);

            // An empty body is refused after the stream closes. The empty .data file stays behind,
            // but its metadata was already deleted, so no validator refers to it.
            if (totalRead == 0) {
                throw new IOException("Download completed but no data was written to cache");
            }
        }
    }

    /**
     * Only headers present on the reply are stored; if neither exists, an empty properties file is
     * written.
     */
    private void saveMetadata(CloseableHttpResponse res, File metaFile) throws IOException {
        Properties props = new Properties();
        Header etag = res.getFirstHeader("ETag");
        Header lastModified = res.getFirstHeader("Last-Modified");

        if (etag != null) {
            props.setProperty("ETag", etag.getValue());
        }
        if (lastModified != null) {
            props.setProperty("Last-Modified", lastModified.getValue());
        }

        try (FileOutputStream fos = new FileOutputStream(metaFile)) {
            props.store(fos, "HTTP Cache Metadata");
        }
    }

    /**
     * The result is 64 lowercase hex characters, two per SHA-256 byte, which makes it a safe file
     * name for any URL.
     */
    private String computeCacheKey(URI uri) {
        try {
            // Query and fragment are left out, so the key depends only on scheme, authority and path
            URI normalized = new URI(
                    uri.getScheme(),
                    uri.getAuthority(),
                    uri.getPath(),
                    null,
                    null
            );

            String url = normalized.toString();

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(url.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // With %02x, a negative byte prints as its unsigned value, so -1 becomes "ff" and
                // every byte gives exactly two characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();

        } catch (Exception e) {
            // This is outside the download method's try block, so a hashing or URI failure reaches
            // the caller unwrapped.
            throw new RuntimeException("Unable to compute hash for URL", e);
        }
    }

    private boolean isValidETag(String etag) {
        if (etag == null || etag.trim().isEmpty()) {
            return false;
        }
        // Values containing CR or LF are refused so a stored value cannot span several header
        // lines. Lengths are capped at 1024 characters for ETag and 256 for Last-Modified.
        if (etag.contains("\n") || etag.contains("\r")) {
            return false;
        }
        if (etag.length() > 1024) {
            return false;
        }
        return true;
    }

    private boolean isValidLastModified(String lastModified) {
        if (lastModified == null || lastModified.trim().isEmpty()) {
            return false;
        }
        if (lastModified.contains("\n") || lastModified.contains("\r")) {
            return false;
        }
        if (lastModified.length() > 256) {
            return false;
        }
        return true;
    }

    /**
     * Only existence and a non-zero size are checked; the content itself is not verified.
     */
    private void validateFile(Path filePath) throws IOException {
        File file = filePath.toFile();
        if (!file.exists()) {
            throw new IOException("File does not exist: " + filePath);
        }
        long fileSize = file.length();
        if (fileSize == 0) {
            throw new IOException("File is empty: " + filePath);
        }
        elog.tsinfo("File validated successfully. Size: {} bytes", fileSize);
    }
}
