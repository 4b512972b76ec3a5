package com.draralio.agent.browsers.services;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Service;

/**
 * Finds where UFT (QuickTest Professional) is installed, from the key its installer writes in the
 * Windows registry.
 */
@Log4j2
@Service
public class WindowsUftRegistryCheckerService {
  // The 64-bit view first, then the 32-bit one, where a 32-bit installer writes on 64-bit Windows.
  private static final String[] KEYS = {
      "HKLM\\SOFTWARE\\Mercury Interactive\\QuickTest Professional\\CurrentVersion",
      "HKLM\\SOFTWARE\\WOW6432Node\\Mercury Interactive\\QuickTest Professional\\CurrentVersion"};
  private static final String VALUE = "QuickTest Professional";
  // reg query prints "    QuickTest Professional    REG_SZ    C:\Program Files (x86)\...".
  private static final Pattern REG_LINE = Pattern.compile("^\\s*" + Pattern.quote(VALUE) + "\\s+REG_(?:EXPAND_)?SZ\\s+(.+?)\\s*$",
      Pattern.MULTILINE);

  /**
   * Null when UFT is not installed, and on any other OS.
   */
  public String getUftInstallationPath() throws IOException, InterruptedException {
    if (!SystemUtils.IS_OS_WINDOWS) {
      return null;
    }
    for (String key : KEYS) {
      Process process = new ProcessBuilder("reg", "query", key, "/v", VALUE).redirectErrorStream(true).start();
      String output;
      // All output is read before waiting, so a chatty query cannot stall on a full pipe. Error
      // text is merged into the same stream.
      try (InputStream in = process.getInputStream()) {
        output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      // A query still running after 30 seconds is killed, and the next key is tried.
      if (!process.waitFor(30, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        continue;
      }
      Matcher matcher = REG_LINE.matcher(output);
      // Both checks are needed: a missing key exits non-zero, and its error text still lands in
      // output.
      if (process.exitValue() == 0 && matcher.find()) {
        log.info("UFT is installed at {}", matcher.group(1));
        // The lazy group drops trailing spaces, so "...REG_SZ    C:\UFT  " gives "C:\UFT".
        return matcher.group(1);
      }
    }
    log.debug("UFT is not installed");
    return null;
  }
}
