/*
 * Maps session IDs to log file paths in one static ConcurrentHashMap shared by every thread and
 * instance; callers set, look up and clear entries by session ID.
 */
package com.draralio.agent.services;

import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class SessionContext {
    private static final Logger log = LogManager.getLogger(SessionContext.class);

    /**
     * ConcurrentHashMap rejects nulls: a null session ID throws NullPointerException in every
     * method here, and a null log path throws in setSessionContext.
     */
    private static final ConcurrentHashMap<String, String> sessionLogPaths = new ConcurrentHashMap<>();

    public static void setSessionContext(String sessionId, String logPath) {
        sessionLogPaths.put(sessionId, logPath);
    }

    public static String getSessionLogPath(String sessionId) {
        // Returns null for an unknown or cleared ID; entries stay until clearSessionContext
        // removes them.
        return  sessionLogPaths.getOrDefault(sessionId, null);
    }

    public static void clearSessionContext(String sessionId) {
        sessionLogPaths.remove(sessionId);
    }
}
