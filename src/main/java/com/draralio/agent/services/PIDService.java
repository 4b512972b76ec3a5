/*
 * Reads a process ID from a text file and checks whether that process is alive. Both methods are
 * static and keep no state. Every failure is logged at debug level and reported as null or false
 * instead of being thrown.
 */
package com.draralio.agent.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PIDService {
  private static final Logger log = LoggerFactory.getLogger(PIDService.class);

  public static Long getPidFromFile(Path pidFilePath) {
    try {
      if (!Files.exists(pidFilePath)) {
        log.debug("PID file does not exist");
        return null;
      }

      // Trimming drops a trailing newline or spaces, so a file holding "1234\n" parses to 1234. A
      // file deleted after the exists check fails here and is caught below.
      String content = Files.readString(pidFilePath).trim();
      if (content.isEmpty()) {
        log.debug("PID file is empty");
        return null;
      }
      return Long.parseLong(content);
    } catch (IOException | NumberFormatException e) {
      log.debug("Failed to parse pid file", e);
      return null;
    }
  }

  public static boolean isProcessRunning(long pid) {
    try {
      // ProcessHandle.of gives an empty result when no process has this ID, which maps to false
      // just like a process that has exited.
      return ProcessHandle.of(pid)
                        .map(ProcessHandle::isAlive)
                        .orElse(false);
    } catch (Exception e) {
      log.debug("Error checking if process {} is running", pid, e);
      return false;
    }
  }


}
