// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.utilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class ZipUtil {
  private ZipUtil() {
  }

  /**
   * Extracts the whole archive into destDir and returns the one top-level folder it holds, or
   * destDir itself when the entries lie at the archive's root.
   */
  public static File unZipFolder(File zip, File destDir) throws IOException {
    try (ZipFile zipFile = new ZipFile(zip)) {
      zipFile.extractAll(destDir.getAbsolutePath());
      List<FileHeader> headers = zipFile.getFileHeaders();
      String top = null;
      for (FileHeader header : headers) {
        String name = header.getFileName().replace('\\', '/');
        int slash = name.indexOf('/');
        String first = slash < 0 ? null : name.substring(0, slash);
        if (first == null || (top != null && !top.equals(first))) {
          return destDir;
        }
        top = first;
      }
      return top == null ? destDir : new File(destDir, top);
    }
  }
}
