/*
 * Keeps mobile inspection logs in a local file per session. When a message is logged, the
 * session's log path is put into the Log4j ThreadContext, so the logger writes to that session's
 * file. Reads page through the file by 1-based line offsets, forward or backward, and return
 * previous and next offsets for the caller. The parent's flush receives the file, and cleanup
 * deletes the session directory. SessionContext maps a session to its path, and the presence of
 * that path is what marks logging as enabled.
 */
package com.draralio.agent.services;

import com.draralio.agent.dto.MobileInspectionLogDTO;
import com.draralio.agent.logging.MobileInspectionLogger;
import com.draralio.agent.record.LogReadResultRecord;
import com.draralio.agent.utils.FileUtil;
import com.draralio.agent.utils.LogReaderUtil;
import com.draralio.agent.utils.PathUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class LocalMobileInspectionLogService extends MobileInspectionLogService {
    private static final Logger log = LogManager.getLogger(LocalMobileInspectionLogService.class);
    /**
     * Created under the parent class name, not this class.
     */
    private final MobileInspectionLogger mlog = MobileInspectionLogger.create(MobileInspectionLogService.class);

    public LocalMobileInspectionLogService(MobileInspectionLogUploaderService mobileInspectionLogUploaderService) {
        super(mobileInspectionLogUploaderService);
    }

    @Override
    protected void logTheMessage(String sessionId, String message, String logType) {
        setMobileInspectionLogPath(sessionId);
        switch (logType) {
            case "MOBILE_ERROR":
                mlog.mobileError(message);
                break;
            default:
                mlog.mobileDebug(message);
        }
    }

    @Override
    protected void fetchAndFlushLogs(String sessionId, String tenantId) {
        try {
            File logFile = getLogFile(sessionId);
            super.flushLogs(sessionId, tenantId, logFile);
        } catch (Exception e) {
            log.error("Error while fetching and flushing mobile inspection logs", e);
        }
    }

    @Override
    public MobileInspectionLogDTO fetchLogs(String sessionId, Long currentIndexOffset, int logThreshold, Boolean fetchOld) {
        // A null fetchOld reads forward.
        var fetchOldSimplified = fetchOld != null && fetchOld;
        var logReadResultRecord = getMobileInspectionLogs(sessionId, currentIndexOffset, logThreshold, fetchOldSimplified);
        List<JSONObject> parsedLogs = logReadResultRecord.logs();
        boolean hasMoreItems = logReadResultRecord.hasMoreItems();
        long totalLogLines = logReadResultRecord.totalSize();
        Long prevOffset = null, nextOffset = null;
        if (!parsedLogs.isEmpty()) {
            // The cast needs the parsed id to be a Long; any other number type throws
            // ClassCastException.
            long startId = (long) parsedLogs.getFirst().get("id");
            long lastId = (long) parsedLogs.getLast().get("id");
            // With 50 lines and a page of ids 11 to 20, prev is 10 and next is 21. At id 1 prev is
            // null, and at id 50 next is null.
            prevOffset = startId > 1 ? startId - 1 : null;
            nextOffset = lastId < totalLogLines ? lastId + 1 : null;
        } else {
            log.debug("No mobile inspection logs found for session id {} for given offset {}", sessionId, currentIndexOffset);
        }
        return new MobileInspectionLogDTO(parsedLogs, prevOffset, nextOffset, hasMoreItems);
    }

    @Override
    public void performCleanup(String sessionId) {
        cleanSessionDirectory(sessionId);
    }

    @Override
    public boolean isMobileInspectionLogEnabled(String sessionId) {
        // Logging counts as enabled only once setMobileInspectionLogPath has stored a path for the
        // session.
        return SessionContext.getSessionLogPath(sessionId) != null;
    }

    /**
     * The first call builds the run directory plus a file name without extension and stores it in
     * SessionContext. Later calls reuse that stored path.
     */
    public void setMobileInspectionLogPath(String sessionId) {
        var logPath = SessionContext.getSessionLogPath(sessionId);
        if (logPath == null) {
            logPath = getMobileInspectionLogRunDirectory(sessionId) + File.separator + getMobileInspectionLogFileNameWithoutExtension();
            SessionContext.setSessionContext(sessionId, logPath);
        }
        setLogPath(logPath);
    }

    private void setLogPath(String logPath) {
        ThreadContext.put("MOBILE_INSPECTION_LOG_PATH", logPath);
        // The level is set to ALL on each call, so debug messages are kept as well.
        ThreadContext.put("MOBILE_LOG_LEVEL", "ALL");
    }

    private File getLogFile(String sessionId) {
        String logFilePath = getMobileInspectionLogFilePath(sessionId);
        return new File(logFilePath);
    }


    private LogReadResultRecord<JSONObject> getMobileInspectionLogs(String sessionId,
                                                                    Long currentIndexOffset,
                                                                    Integer logThreshold,
                                                                    boolean fetchOld) {
        List<JSONObject> parsedLogs = Collections.emptyList();
        boolean hasMoreItems = false;
        int startLineCount = 1;
        try {
            String logFilePath = getMobileInspectionLogFilePath(sessionId);
            // A one-line read, used only to learn the file's total line count.
            LogReaderUtil.Result result = LogReaderUtil.readLogs(logFilePath, 1, 1);
            int totalLogLines = result.getTotalLines();
            if(currentIndexOffset == null)
                currentIndexOffset = !fetchOld ? 1L : (long) totalLogLines;
            // An offset of 0 or less, or past the end, returns an empty page with hasMoreItems
            // false.
            if (currentIndexOffset > 0 && currentIndexOffset <= totalLogLines) {
                startLineCount = (int) (!fetchOld ? currentIndexOffset : Math.max(currentIndexOffset - logThreshold + 1, 1));
                int totalLinesToBeFetched = (int) (fetchOld ? currentIndexOffset - startLineCount + 1 : logThreshold);
                result = LogReaderUtil.readLogs(logFilePath, startLineCount, totalLinesToBeFetched);
                List<String> logs = result.getExtractedLines();
                // More items are the lines past the page when reading forward, and those before it
                // when reading back.
                hasMoreItems = fetchOld ? startLineCount > 1 : startLineCount + logThreshold <= totalLogLines;
                parsedLogs = super.parseLogs(logs, startLineCount);
            }
            return new LogReadResultRecord<>(parsedLogs, hasMoreItems, totalLogLines, startLineCount);
        } catch (Exception e) {
            // Every failure is rethrown unchecked, so fetchLogs does not catch it.
            throw new RuntimeException("Error reading mobile inspection log file", e);
        }
    }

    /**
     * A directory that cannot be deleted is only logged at debug, and cleanup returns normally.
     */
    public void cleanSessionDirectory(String sessionId) {
        String logDir = getMobileInspectionLogRunPathWithoutFilename(sessionId);
        if(!FileUtil.deleteDir(new File(logDir)))
            log.debug("Mobile inspection log directory {} could not be deleted", logDir);
    }

    /**
     * Static, so the directory can be worked out without an instance. It is the logs root, then
     * the session prefix joined to the session id.
     */
    public static String getMobileInspectionLogRunPathWithoutFilename(String sessionId) {
        return PathUtil.getInstance().getMobileInspectionLogsPath() + File.separator
                + SESSION_LOG_DIR_PREFIX + sessionId;
    }


    /**
     * The reader's path: the session directory plus the file name with its extension.
     */
    private String getMobileInspectionLogFilePath(String sessionId) {
        return getMobileInspectionLogRunPathWithoutFilename(sessionId) + File.separator +
                getMobileInspectionLogFileNameWithExtension();
    }
}
