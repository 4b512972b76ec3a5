/*
 * Start-up pre-check that the log folder from PathUtil can be both read and written. The path is
 * read once per instance when its fields are set up, and the same path appears in the failure
 * message and in every log line.
 */
package com.draralio.agent.initchecks.checks.prechecks;

import com.draralio.agent.initchecks.PreCheck;
import com.draralio.testengine.utilities.PathUtil;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class LogFolderPermissionInitCheck extends PreCheck {
    private static final Logger log = LogManager.getLogger(LogFolderPermissionInitCheck.class);
    /**
     * Field initialisers run before the constructor body, so logPath is already set when the
     * message below is built from it.
     */
    String logPath = PathUtil.getInstance().getLogPath();

    public LogFolderPermissionInitCheck() {
        this.message = "Not able to access log folder. Please check folder permissions for : \"" + logPath + "\"";
        this.error = "Log folder permission error";
    }

    public boolean performCheck() {
        try {
            log.debug("Using Log Folder path : {} for permissions check", logPath);
            // Both permissions are required, and File returns false for each when the path does
            // not exist, so a missing folder also fails.
            if (new File(logPath).canWrite() && new File(logPath).canRead()) {
                return true;
            } else {
                log.warn("Agent Log folder doesn't have required permissions : {}",logPath);
                return false;
            }

        } catch (Exception e) {
            log.warn("Log Folder permission check failed : {}", e.getMessage());
            return false;
        }
    }
}
