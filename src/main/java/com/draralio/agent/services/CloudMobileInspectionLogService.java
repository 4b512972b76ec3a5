/*
 * Keeps each session's mobile inspection log lines in a Redis list and serves them back page by
 * page, or as a temporary file for upload. logTheMessage appends one line per call, and each
 * append passes a TTL. fetchAndFlushLogs copies the whole list into a temp .log file for the
 * parent's flushLogs. fetchLogs pages through the same list using 1-based offsets and turns the
 * lines into JSON with the parent's parseLogs. performCleanup deletes the list, and
 * isMobileInspectionLogEnabled reports true while the list has any entries.
 */
package com.draralio.agent.services;

import com.draralio.agent.dto.MobileInspectionLogDTO;
import com.draralio.agent.record.LogReadResultRecord;
import com.draralio.testengine.service.RedisService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class CloudMobileInspectionLogService extends MobileInspectionLogService {

    private static final Logger log = LogManager.getLogger(CloudMobileInspectionLogService.class);

    private final RedisService redisService;

    /**
     * Passed with every append to RedisService.writeToList, so each write refreshes the list's
     * expiry by this amount in whatever unit RedisService uses.
     */
    private final Long DEFAULT_TTL = 4L;

    private final String MOBILE_INSPECTION_REDIS_KEY_PREFIX = "mobile_inspection_log:session:";

    public CloudMobileInspectionLogService(MobileInspectionLogUploaderService mobileInspectionLogUploaderService,
                                           RedisService redisService) {
        super(mobileInspectionLogUploaderService);
        this.redisService = redisService;
    }

    @Override
    protected void logTheMessage(String sessionId, String message, String logType) {
        writeLogMessageToRedis(sessionId, message);
    }

    @Override
    protected void fetchAndFlushLogs(String sessionId, String tenantId) {
        // Declared outside the try so the finally block can delete the file even when the Redis
        // read, the write or flushLogs throws.
        Path temporaryFile = null;
        try {
            String key = getRedisKey(sessionId);
            List<String> logs = redisService.readList(key);
            temporaryFile = Files.createTempFile(getMobileInspectionLogFileNameWithoutExtension(), ".log");
            Files.write(temporaryFile, logs);
            super.flushLogs(sessionId, tenantId, temporaryFile.toFile());
        } catch (Exception e) {
            log.error("Error while fetching and flushing mobile inspection logs", e);
        } finally {
            if (temporaryFile != null) {
                try {
                    Files.deleteIfExists(temporaryFile);
                } catch (IOException e) {
                    log.error("Failed to delete temp file: {}", e.getMessage());
                }
            }
        }
    }

    @Override
    public MobileInspectionLogDTO fetchLogs(String sessionId, Long currentIndexOffset, int logThreshold, Boolean fetchOld) {
        // A null fetchOld is read as false.
        boolean fetchOldSimplified = fetchOld != null && fetchOld;
        LogReadResultRecord<String> logReadResultRecord = getMobileInspectionLogs(sessionId, currentIndexOffset, logThreshold, fetchOldSimplified);
        List<String> logs = logReadResultRecord.logs();
        boolean hasMoreItems = logReadResultRecord.hasMoreItems();
        long totalLogLines = logReadResultRecord.totalSize();
        long startId = logReadResultRecord.startOffset();
        List<JSONObject> parsedLogs = super.parseLogs(logs, startId);
        Long prevOffset = null;
        Long nextOffset = null;
        if (!parsedLogs.isEmpty()) {
            // The ids come from parseLogs, numbered from startId, so they are the 1-based
            // positions of the lines in the Redis list; the cast needs them to be stored as Long.
            long firstId = (long) parsedLogs.getFirst().get("id");
            long lastId = (long) parsedLogs.getLast().get("id");
            // With 50 lines and a page holding ids 11..20, prevOffset is 10 and nextOffset is 21.
            // A page starting at id 1 has no prevOffset, and a page ending at id 50 has no
            // nextOffset.
            prevOffset = firstId > 1L ? firstId - 1L : null;
            nextOffset = lastId < totalLogLines ? lastId + 1L : null;
        } else {
            log.debug("No mobile inspection logs found for session id {} for given offset {}", sessionId, currentIndexOffset);
        }
        return new MobileInspectionLogDTO(parsedLogs, prevOffset, nextOffset, hasMoreItems);
    }

    @Override
    public void performCleanup(String sessionId) {
        try {
            // A false result is turned into an exception so it is logged the same way as a Redis
            // failure; neither case reaches the caller.
            boolean isDeleted = redisService.deleteList(getRedisKey(sessionId));
            if(!isDeleted) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            log.error("Error while performing cleanup in redis for session {}", sessionId, e);
        }
    }

    @Override
    public boolean isMobileInspectionLogEnabled(String sessionId) {
        // Reads the entire list only to test whether it is empty.
        return !redisService.readList(getRedisKey(sessionId)).isEmpty();
    }

    private void writeLogMessageToRedis(String sessionId, String message) {
        try {
            String key = getRedisKey(sessionId);
            redisService.writeToList(key, message, DEFAULT_TTL);
        } catch (Exception e) {
            log.error("Error while writing mobile inspection log message to redis", e);
        }
    }

    /**
     * Returns the page together with the full list size and the 1-based offset of its first line;
     * currentIndexOffset is also 1-based.
     */
    private LogReadResultRecord<String> getMobileInspectionLogs(String sessionId, Long currentIndexOffset, int logThreshold, Boolean fetchOld) {
        String key = getRedisKey(sessionId);
        List<String> logs;
        boolean hasMoreItems;
        int startIndex = 0;
        int size;
        int endIndex;
        boolean fetchOldSimplified = fetchOld != null && fetchOld;
        logs = redisService.readList(key);
        size = logs.size();
        // An empty list yields an empty page with total 0 and start offset 1.
        if (logs.isEmpty()) {
            return super.getLogReadResultRecord(logs, false, 0, startIndex + 1);
        }
        if (currentIndexOffset == null) {
            // New Request.
            startIndex = fetchOldSimplified ? Math.max(0, size - logThreshold) : 0;
            endIndex = fetchOldSimplified ? size : Math.min(startIndex + logThreshold, size);
            long newOffset = fetchOldSimplified ? (long) startIndex - 1 : endIndex;
            hasMoreItems = newOffset > -1 && newOffset < size;
            return super.getLogReadResultRecord(logs.subList(startIndex, endIndex), hasMoreItems, size, startIndex + 1);
        } else if (currentIndexOffset > 0 && currentIndexOffset <= size) {
            // Offset is index + 1
            currentIndexOffset--;
            if (fetchOldSimplified) {
                endIndex = currentIndexOffset.intValue() + 1;
                startIndex = Math.max(0, endIndex - logThreshold);
            } else {
                startIndex = currentIndexOffset.intValue();
                endIndex = Math.min(startIndex + logThreshold, size);
            }
            // newOffset is the next index past the page in the paging direction. Backward paging
            // ends when startIndex is 0 (newOffset -1), and forward paging ends when endIndex
            // reaches size.
            long newOffset = fetchOldSimplified ? (long) startIndex - 1 : endIndex;
            hasMoreItems = newOffset > -1 && newOffset < size;
            return super.getLogReadResultRecord(logs.subList(startIndex, endIndex), hasMoreItems, size, startIndex + 1);
        }
        // Offsets of zero, below zero or beyond the list size yield an empty page with total 0.
        return super.getLogReadResultRecord(Collections.emptyList(), false, 0, startIndex + 1);
    }

    private String getRedisKey(String sessionId) {
        return MOBILE_INSPECTION_REDIS_KEY_PREFIX + sessionId;
    }
}
