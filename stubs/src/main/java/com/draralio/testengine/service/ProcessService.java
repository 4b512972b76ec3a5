// Replaces the maker's test engine library, which cannot be had: ends stray helper processes.
package com.draralio.testengine.service;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ProcessService {
  private ProcessService() {
  }

  public static void killWindowsProcessTree(String imageName) throws IOException, InterruptedException {
    run("taskkill", "/F", "/T", "/IM", imageName);
  }

  public static void killUnixProcesses(String name) throws IOException, InterruptedException {
    run("pkill", "-x", name);
  }

  // Exit codes are not checked: "no such process" is the usual answer and not an error.
  private static void run(String... command) throws IOException, InterruptedException {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
    process.waitFor(30, TimeUnit.SECONDS);
  }
}
