/*
 * Static wrappers: zipping hands the converted paths to ZipUtil, and deletion goes to commons-io,
 * which returns false rather than throwing.
 */
package com.draralio.agent.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class FileUtil {
  private FileUtil() {
  }

  public static void zipDirectory(String sourceDir, String zipFile) throws IOException {
    ZipUtil.zipDirectory(Path.of(sourceDir), Path.of(zipFile));
  }

  public static boolean deleteDir(File dir) {
    return FileUtils.deleteQuietly(dir);
  }
}
