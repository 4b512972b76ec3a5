/*
 * Uploads a session's inspection log file to cloud storage through presigned URLs. getStoragePath
 * builds the object path from tenant, session directory and file name. fetchPresignedUrl asks the
 * cloud API to sign that path, and uploadFile PUTs the file as text/plain to the returned URL. The
 * signing request is authorised with the configured JWT key. When no key is configured, it uses a
 * header of the HTTP request bound to the current thread.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.HttpClient;
import com.draralio.testengine.entity.PreSignedUrlRequestEntity;
import com.draralio.testengine.entity.PreSignedUrlResponseEntity;
import com.draralio.testengine.http.CloudApiUrlBuilder;
import com.draralio.testengine.http.HttpResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class MobileInspectionLogUploaderService {
    private static final Logger log = LogManager.getLogger(MobileInspectionLogUploaderService.class);
    private final HttpClient httpClient;
    private final AgentConfig agentConfig;

    /**
     * Steps run in order: build the path, get a signing URL, PUT the file, check the flag. Any
     * exception along the way, including one from a null presigned response, is logged here and
     * not rethrown.
     */
    public void uploadMobileInspectionLogs(String sessionId, String tenantId, File file) {
        String s3Path = getStoragePath(sessionId, tenantId);

        try {
            String writeUrl = fetchPresignedUrl(s3Path, false).getPreSignedUrl();
            boolean isUploaded = uploadFile(writeUrl, file);
            panicIfUploadFailed(isUploaded, sessionId);
        } catch (Exception e) {
            log.error("Error while uploading mobile inspection log", e);
        }
    }

    /**
     * For tenant "t1" and session "abc" this gives
     * t1/mobile-inspection-logs/session-abc/mobile-inspection.log using the platform's path
     * separator.
     */
    public String getStoragePath(String sessionId, String tenantId) {
        String fileName = MobileInspectionLogService.getMobileInspectionLogFileNameWithExtension();
        Path path = Path.of(tenantId, MobileInspectionLogService.getMobileInspectionLogRunDirectory(sessionId), fileName);
        return path.toString();
    }

    /**
     * Either returns true or throws; the false initial value is never returned.
     */
    private boolean uploadFile(String presignedUrl, File file) {
        boolean isUploaded = false;
        try {
            String contentType = "text/plain";
            HttpEntity entity = EntityBuilder.create()
                    .setFile(file)
                    .setContentType(ContentType.create(contentType))
                    .build();
            HttpResponse<String> response = this.httpClient.put(presignedUrl, new TypeReference<String>() {
            }, null, entity);
            // Any status above 200 counts as a failure, so 201 or 204 responses also throw here;
            // the throw is then rewrapped by the catch below.
            if (response.getStatusCode() > 200) {
                log.error("Error while uploading mobile inspection log status={} responseText={}", response.getStatusCode(), response.getResponseText());
                throw new RuntimeException("Unable to upload file to S3");
            }
        } catch (Exception e) {
            log.error("Error while uploading mobile inspection log", e);
            throw new RuntimeException("Unable to upload file to S3", e);
        }
        isUploaded = true;
        return isUploaded;
    }

    /**
     * When isRead is false the access level is left unset and the server's default applies. The
     * request sends a one-element list and takes the first entry of the response. A status above
     * 200 is only logged, and the first entry is still read.
     */
    public PreSignedUrlResponseEntity fetchPresignedUrl(String s3Path, boolean isRead) {
        PreSignedUrlRequestEntity entity = new PreSignedUrlRequestEntity();
        entity.setPath(s3Path);
        if (isRead) {
            entity.setStorageAccessLevel("READ");
        }
        String URL = CloudApiUrlBuilder.getPreSignedURLGenerationURI();
        try {
            HttpResponse<List<PreSignedUrlResponseEntity>> response = this.httpClient.post(URL, List.of(entity), new TypeReference<List<PreSignedUrlResponseEntity>>() {}, getAuthHeader());
            if (response.getStatusCode() > 200) {
                log.error("Error while fetching presigned generation url for mobile inspection log");
            }
            return response.getResponseEntity().getFirst();
        } catch (Exception e) {
            log.error("Exception occurred while fetching presigned url for mobile inspection log", e);
        }
        return null;
    }

    /**
     * Throws when the flag is false; in uploadMobileInspectionLogs this exception is caught and
     * logged.
     */
    private void panicIfUploadFailed(boolean isUploaded, String sessionId) {
        if (!isUploaded) {
            log.error("Mobile Inspection Log upload failed for session id {}", sessionId);
            throw new RuntimeException("Mobile Inspection Log upload failed for session id " + sessionId);
        }
    }

    /**
     * The configured JWT key takes precedence. Without one, the tenant token is read from the
     * X-Mobilerecording-Auth header, which requires a servlet request bound to the calling thread.
     */
    private String getAuthHeader() {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = servletRequestAttributes.getRequest();
        String authHeader = null;
        if (agentConfig.getJwtApiKey() == null) {
            String tenantJwtKey = request.getHeader("X-Mobilerecording-Auth");
            authHeader = "Bearer " + tenantJwtKey;
        } else {
            authHeader = "Bearer " + agentConfig.getJwtApiKey();
        }
        return authHeader;
    }

    @Autowired
    public MobileInspectionLogUploaderService(final HttpClient httpClient, final AgentConfig agentConfig) {
        this.httpClient = httpClient;
        this.agentConfig = agentConfig;
    }
}
