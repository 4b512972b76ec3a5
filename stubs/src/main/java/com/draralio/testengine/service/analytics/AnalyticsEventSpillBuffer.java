// Replaces the maker's test engine library, which cannot be had: the engine spills analytics
// events to NDJSON files under <data folder>/.analytics/<table>/<tenant>/; this sends them to
// storage. Nothing here writes spill files.
package com.draralio.testengine.service.analytics;

import com.draralio.testengine.utilities.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class AnalyticsEventSpillBuffer {
  private static final String ANALYTICS_DIR = ".analytics";
  private static final String UPLOADING_SUFFIX = ".uploading";

  private AnalyticsEventSpillBuffer() {
  }

  /**
   * Uploads every spill file found. A presigned URL is good for one object, so URLs are asked for
   * once per file; the map they come in is keyed by table name. A file is renamed to
   * .uploading while it is sent, deleted once sent, and put back when it could not be sent, so
   * the next flush tries it again; a failed PUT ends this flush with its error.
   */
  public static synchronized void flushAll(Supplier<Map<String, String>> presignedUrlSupplier,
                                           BiConsumer<String, File> putFile) {
    List<File> files = spillFiles();
    int sent = 0;
    for (File file : files) {
      String table = file.getParentFile().getParentFile().getName();
      File uploading = new File(file.getPath() + UPLOADING_SUFFIX);
      if (!file.renameTo(uploading)) {
        log.warn("Could not mark analytics spill file {} for upload", file);
        continue;
      }
      try {
        Map<String, String> urls = presignedUrlSupplier.get();
        String url = urls.get(table);
        if (url == null) {
          restore(uploading, file);
          if (urls.isEmpty()) {
            // No URL at all (the server gave none, or could not be reached): the rest would fare
            // the same.
            log.info("No analytics upload URLs; {} file(s) left for the next flush", files.size() - sent);
            return;
          }
          // Only this table has none: its file waits for the next flush, the other tables go on.
          log.info("No upload URL for analytics table {}; {} left for the next flush", table, file);
          continue;
        }
        putFile.accept(url, uploading);
      } catch (RuntimeException e) {
        restore(uploading, file);
        throw e;
      }
      if (!uploading.delete()) {
        log.warn("Uploaded analytics spill file {} could not be deleted", uploading);
      }
      sent++;
    }
    if (sent > 0) {
      log.info("Uploaded {} analytics spill file(s)", sent);
    }
  }

  private static List<File> spillFiles() {
    List<File> files = new ArrayList<>();
    File[] tables = new File(PathUtil.getInstance().getDraralioDataPath(), ANALYTICS_DIR).listFiles(File::isDirectory);
    for (File table : tables == null ? new File[0] : tables) {
      File[] tenants = table.listFiles(File::isDirectory);
      for (File tenant : tenants == null ? new File[0] : tenants) {
        File[] spills = tenant.listFiles(f -> f.isFile() && f.getName().endsWith(".ndjson"));
        if (spills != null) {
          files.addAll(List.of(spills));
        }
      }
    }
    return files;
  }

  private static void restore(File uploading, File file) {
    if (!uploading.renameTo(file)) {
      log.warn("Analytics spill file {} stays as {}", file, uploading);
    }
  }
}
