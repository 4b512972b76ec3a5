/*
 * Walks the .analytics folder under the data path two levels deep, first table directories and
 * then tenant directories, and removes spill files whose last modification is older than
 * MAX_AGE_HOURS. cleanup wraps the walk so that any exception is only logged. cleanupOldFiles does
 * the traversal and keeps running totals, and deleteOldFiles filters one directory and returns a
 * two-element count and bytes array that the caller adds to those totals. Files lying directly in
 * a table directory, or deeper than a tenant directory, are never examined.
 */
package com.draralio.agent.schedulers;

import com.draralio.testengine.utilities.PathUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduler for cleaning up old analytics spill files.
 * Deletes spill files older than 72 hours (3 days).
 */
@Component
public class AnalyticsSpillFileCleanupScheduler {
  private static final Logger log = LogManager.getLogger(AnalyticsSpillFileCleanupScheduler.class);
  private static final String ANALYTICS_DIR = ".analytics";
  private static final int MAX_AGE_HOURS = 72; // 3 days

  /**
   * Runs every hour to clean up old spill files.
   * Can be configured via application properties.
   */
  @Scheduled(cron = "${agent.jobs.analyticsCleanupSchedule:0 0 * * * *}")
  public void cleanup() {
    try {
      log.debug("Starting analytics spill file cleanup (maxAgeHours={})", MAX_AGE_HOURS);
      cleanupOldFiles();
    } catch (Exception e) {
      log.error("Error during analytics spill file cleanup", e);
    }
  }

  private void cleanupOldFiles() {
    String dataDir = PathUtil.getInstance().getDraralioDataPath();
    File analyticsBaseDir = new File(dataDir, ANALYTICS_DIR);

    // An absent path, or a path that is a plain file, ends the run with only a debug message.
    if (!analyticsBaseDir.exists() || !analyticsBaseDir.isDirectory()) {
      log.debug("Analytics directory does not exist: {}", analyticsBaseDir);
      return;
    }

    int totalDeletedCount = 0;
    long totalDeletedBytes = 0;

    // Traverse directory tree: .analytics/<tableName>/<tenant>/
    File[] tableDirs = analyticsBaseDir.listFiles(File::isDirectory);
    // listFiles returns null on an I/O error, so both that case and an empty base folder end the
    // run before any summary is logged.
    if (tableDirs == null || tableDirs.length == 0) {
      log.debug("No spill files found in analytics directory");
      return;
    }

    for (File tableDir : tableDirs) {
      File[] tenantDirs = tableDir.listFiles(File::isDirectory);
      // A table directory that cannot be listed is skipped, and the remaining tables are still
      // processed.
      if (tenantDirs == null) {
        continue;
      }

      for (File tenantDir : tenantDirs) {
        // result[0] holds the number of deleted files and result[1] their total bytes.
        long[] result = deleteOldFiles(tenantDir, MAX_AGE_HOURS);
        totalDeletedCount += result[0];
        totalDeletedBytes += result[1];
      }
    }

    // The info summary appears only when at least one file was removed, which keeps hourly runs
    // with nothing to delete out of the info log.
    if (totalDeletedCount > 0) {
      log.info("Analytics spill file cleanup: deleted {} files ({} bytes)", totalDeletedCount, totalDeletedBytes);
    }
  }

  /**
   * Deletes old spill files from the given spill directory.
   *
   * @param spillDir the spill directory to clean
   * @param maxAgeHours maximum age of files to keep
   * @return array with [deletedCount, deletedBytes]
   */
  private long[] deleteOldFiles(File spillDir, int maxAgeHours) {
    long deletedCount = 0;
    long deletedBytes = 0;
    // The cutoff is computed once per tenant directory. With maxAgeHours 72, a file last modified
    // 73 hours ago falls before it and is deleted, while one modified 71 hours ago is kept.
    Instant expiryTime = Instant.now().minus(maxAgeHours, ChronoUnit.HOURS);

    File[] files = spillDir.listFiles();
    if (files == null || files.length == 0) {
      return new long[]{0, 0};
    }

    for (File file : files) {
      // Only regular files ending in .ndjson or .uploading qualify. Subdirectories and files with
      // any other extension are left in place.
      if (!file.isFile() || (!file.getName().endsWith(".ndjson") && !file.getName().endsWith(".uploading"))) {
        continue;
      }

      try {
        BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        Instant modifiedTime = attrs.lastModifiedTime().toInstant();

        if (modifiedTime.isBefore(expiryTime)) {
          // The size is read before the delete because length() reports 0 once the file is gone.
          long fileSize = file.length();
          if (file.delete()) {
            deletedCount++;
            deletedBytes += fileSize;
            log.debug("Deleted analytics spill file: {} (maxAgeHours: {})", file.getName(), maxAgeHours);
          } else {
            log.warn("Failed to delete analytics spill file: {}", file.getAbsolutePath());
          }
        }
      } catch (Exception e) {
        log.warn("Error checking/deleting spill file {}: {}", file.getName(), e.getMessage());
      }
    }

    return new long[]{deletedCount, deletedBytes};
  }
}
