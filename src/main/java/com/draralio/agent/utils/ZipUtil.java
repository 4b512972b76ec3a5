package com.draralio.agent.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

public class ZipUtil {
  private ZipUtil() {
  }

  /**
   * The folder's contents go to the root of the archive, without the folder itself.
   */
  public static void zipDirectory(Path sourceDir, Path zipFile) throws IOException {
    ZipParameters parameters = new ZipParameters();
    parameters.setIncludeRootFolder(false);
    // A temp file made for the archive may already exist, empty, which zip4j cannot open.
    java.nio.file.Files.deleteIfExists(zipFile);
    try (ZipFile zip = new ZipFile(zipFile.toFile())) {
      zip.addFolder(sourceDir.toFile(), parameters);
    }
  }

  /**
   * Unpacking goes to the test engine's ZipUtil; its return value and exceptions pass through
   * unchanged.
   */
  public static File unZipLocalFile(File zip, File destDir) throws IOException {
    return com.draralio.testengine.utilities.ZipUtil.unZipFolder(zip, destDir);
  }
}
