/*
 * Abstract base for per-session mobile inspection logs. Each public logging method formats a
 * message and wraps it in a JSON string holding timestamp, message, level text and duration. The
 * string is then handed to the subclass's logTheMessage. Every one of these methods catches its
 * own exceptions, so a logging failure does not reach the caller. Subclasses decide how logs are
 * stored, paged, flushed and cleaned up. The base supplies file and directory naming, id
 * assignment for parsed entries, and upload and presigned-URL access through
 * MobileInspectionLogUploaderService.
 */
package com.draralio.agent.services;

import com.draralio.agent.dto.MobileInspectionLogDTO;
import com.draralio.agent.logging.MobileInspectionLogger;
import com.draralio.agent.record.LogReadResultRecord;
import com.draralio.agent.utils.DateUtil;
import com.draralio.testengine.entity.PreSignedUrlResponseEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class MobileInspectionLogService {
    private static final Logger log = LogManager.getLogger(MobileInspectionLogService.class);
    private final MobileInspectionLogUploaderService mobileInspectionLogUploaderService;
    /**
     * These three constants build the log location; for session "abc" the run directory is
     * mobile-inspection-logs/session-abc and the file is mobile-inspection.log.
     */
    protected static final String MOBILE_INSPECTION_LOGS_FILE_NAME = "mobile-inspection";
    protected static final String MOBILE_INSPECTION_LOGS_BASE_DIR = "mobile-inspection-logs";
    protected static final String SESSION_LOG_DIR_PREFIX = "session-";

    /**
     * key is a format pattern applied to args first; for example key "tap %s" with arg "Login"
     * logs "Started the action : tap Login". A sub-action gets a leading tab and different
     * wording, and a null isSubProcess is treated as false.
     */
    public void start(final String sessionId, final Boolean isSubProcess, String key, Object... args) {
        try {
            key = String.format(key, args);
            String message;
            if (Boolean.TRUE.equals(isSubProcess)) {
                message = String.format("\tPerforming the sub action : %s", key);
            } else {
                message = String.format("Started the action : %s", key);
            }
            String logType = MobileInspectionLogger.getDebugLevelText();
            message = prepareLogObject(message, logType, null);
            logTheMessage(sessionId, message, logType);
        } catch (Exception e) {
            log.error("Error logging mobile inspection action start", e);
        }
    }

    /**
     * Mirrors start() but appends the elapsed time; key "tap" with 120 gives "Finished the action
     * : tap in 120ms", and a null elapsedTime prints as "null" in the text.
     */
    public void end(final String sessionId, Long elapsedTime, final Boolean isSubProcess, String key, Object... args) {
        try {
            key = String.format(key, args);
            String message;
            if (Boolean.TRUE.equals(isSubProcess)) {
                message = String.format("\tCompleted the sub action : %s in %sms", key, elapsedTime);
            } else {
                message = String.format("Finished the action : %s in %sms", key, elapsedTime);
            }
            String logType = MobileInspectionLogger.getDebugLevelText();
            message = prepareLogObject(message, logType, elapsedTime);
            logTheMessage(sessionId, message, logType);
        } catch (Exception e) {
            log.error("Error logging mobile inspection action end", e);
        }
    }
    public void logMobileInspectionAction(String action, String sessionId, Long duration) {
        try {
            String message = String.format("Mobile Inspection Action : %s was completed in %sms", action, duration);
            String logType = MobileInspectionLogger.getDebugLevelText();
            message = prepareLogObject(message, logType, duration);
            logTheMessage(sessionId, message, logType);
        } catch (Exception e) {
            log.error("Error logging mobile inspection action", e);
        }
    }

    public void logMobileInspectionStart(String sessionId) {
        try {
            log.debug("Mobile Inspection Logging has started now");
            String message = "Mobile Inspection Logging has started now";
            String logType = MobileInspectionLogger.getDebugLevelText();
            message = prepareLogObject(message, logType, null);
            logTheMessage(sessionId, message, logType);
        } catch (Exception e) {
            log.error("Error logging mobile inspection start", e);
        }
    }

    /**
     * The finally block clears the session context even when building or writing the message
     * fails.
     */
    public void logMobileInspectionEnd(String sessionId) {
        try {
            log.debug("Mobile Inspection Logging has stopped now");
            String message = "Mobile Inspection Logging has stopped now";
            String logType = MobileInspectionLogger.getDebugLevelText();
            message = prepareLogObject(message, logType, null);
            logTheMessage(sessionId, message, logType);
        } catch (Exception e) {
            log.error("Error logging mobile inspection end", e);
        } finally {
            SessionContext.clearSessionContext(sessionId);
        }
    }

    /**
     * Logged at the error level, with the error text wrapped in double quotes; for example
     * "timeout" becomes Mobile Inspection has an error "timeout".
     */
    public void logMobileInspectionError(String sessionId, String error) {
        try {
            String message = String.format("Mobile Inspection has an error \"%s\"", error);
            String logType = MobileInspectionLogger.getErrorLevelText();
            message = prepareLogObject(message, logType, null);
            logTheMessage(sessionId, message, logType);
        } catch (Exception e) {
            log.error("Error logging mobile inspection error", e);
        }
    }

    /**
     * Receives the already serialized JSON string produced by prepareLogObject, not the raw
     * message.
     */
    protected abstract void logTheMessage(final String sessionId, final String message, String logType);

    /**
     * Called by getMobileInspectionLogsFullDumpPresignedUrl before it resolves the storage path,
     * so pending entries reach the stored file first.
     */
    protected abstract void fetchAndFlushLogs(String sessionId, String tenantId);

    /**
     * startId, limit and fetchOld describe which page of entries to return; the meaning of
     * fetchOld is left to each subclass.
     */
    public abstract MobileInspectionLogDTO fetchLogs(String sessionId, Long startId, int limit, Boolean fetchOld);

    public abstract void performCleanup(String sessionId);

    public abstract boolean isMobileInspectionLogEnabled(String sessionId);

    /**
     * org.json's put removes the key when the value is null, so entries logged without a duration
     * have no "duration" field at all rather than a null one.
     */
    private String prepareLogObject(String message, String logType, Long duration) {
        JSONObject logObject = new JSONObject();
        logObject.put("timestamp", DateUtil.getCurrentLocalDateTimeStamp());
        logObject.put("message", message);
        logObject.put("type", logType);
        logObject.put("duration", duration);
        return logObject.toString();
    }

    protected <T> LogReadResultRecord<T> getLogReadResultRecord(List<T> logs, boolean hasMoreItems, int totalSize, int startIndex) {
        return new LogReadResultRecord<>(logs, hasMoreItems, totalSize, startIndex);
    }

    /**
     * Ids are numbered consecutively from startId, and a line that fails to parse consumes no id
     * because it throws before getAndIncrement is evaluated. For example startId 10 with lines [a,
     * bad, c] yields a with id 10 and c with id 11, and bad is logged and dropped.
     */
    protected List<JSONObject> parseLogs(List<String> logs, long startId) {
        List<JSONObject> parsedLogs = new ArrayList<>();
        AtomicLong counter = new AtomicLong(startId);
        logs.forEach(logMessage -> {
            try {
                JSONObject obj = new JSONObject(logMessage);
                putTheIdInJsonObject(parsedLogs, counter.getAndIncrement(), obj);
            } catch (Exception e) {
                log.error("Error while parsing the log={} for startId={}", logMessage, counter.get());
            }
        });
        return parsedLogs;
    }

    /**
     * Upload errors are caught and logged by the uploader service, so this call does not report
     * failure to the caller.
     */
    public void flushLogs(String sessionId, String tenantId, File file) {
        this.mobileInspectionLogUploaderService.uploadMobileInspectionLogs(sessionId, tenantId, file);
    }

    protected static String getMobileInspectionLogFileNameWithExtension() {
        return getMobileInspectionLogFileNameWithoutExtension() +".log";
    }

    protected static String getMobileInspectionLogFileNameWithoutExtension() {
        return MOBILE_INSPECTION_LOGS_FILE_NAME;
    }

    protected static String getMobileInspectionLogSessionDirectory(String sessionId) {
        return SESSION_LOG_DIR_PREFIX + sessionId;
    }

    protected static String getMobileInspectionLogRunDirectory(String sessionId) {
        return MOBILE_INSPECTION_LOGS_BASE_DIR + File.separator + getMobileInspectionLogSessionDirectory(sessionId);
    }

    /**
     * Mutates the given object by adding the id, then appends it to the list.
     */
    protected void putTheIdInJsonObject(List<JSONObject> logs, Long currentIndex, JSONObject object) {
        object.put("id", currentIndex);
        logs.add(object);
    }

    /**
     * Flushes first so the dump contains the latest entries, then requests a READ presigned URL
     * for the same path the uploader writes to. The result is null when the URL request throws,
     * since fetchPresignedUrl returns null in that case.
     */
    public PreSignedUrlResponseEntity getMobileInspectionLogsFullDumpPresignedUrl(String sessionId, String tenantId) {
        fetchAndFlushLogs(sessionId, tenantId);
        String s3Path = mobileInspectionLogUploaderService.getStoragePath(sessionId, tenantId);
        return mobileInspectionLogUploaderService.fetchPresignedUrl(s3Path, true);
    }

    @Autowired
    public MobileInspectionLogService(final MobileInspectionLogUploaderService mobileInspectionLogUploaderService) {
        this.mobileInspectionLogUploaderService = mobileInspectionLogUploaderService;
    }
}
