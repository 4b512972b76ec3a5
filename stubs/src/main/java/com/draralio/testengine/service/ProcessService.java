// Replaces the maker's test engine library, which cannot be had: ends stray helper processes.
package com.draralio.testengine.service;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public class ProcessService {
  private ProcessService() {
  }

  public static void killWindowsProcessTree(String imageName) throws IOException, InterruptedException {
    run("taskkill", "/F", "/T", "/IM", imageName);
  }

  /**
   * Ends the processes whose executable file is named so. pkill -x cannot do it on Linux: it
   * matches the process name, which the kernel cuts to 15 characters ("atto-browser-ag").
   */
  public static void killUnixProcesses(String name) {
    long self = ProcessHandle.current().pid();
    ProcessHandle.allProcesses()
        .filter(process -> process.pid() != self)
        .filter(process -> process.info().command()
            .map(command -> name.equals(String.valueOf(Path.of(command).getFileName()))).orElse(false))
        .forEach(ProcessHandle::destroyForcibly);
  }

  // Exit codes are not checked: "no such process" is the usual answer and not an error.
  private static void run(String... command) throws IOException, InterruptedException {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
    process.waitFor(30, TimeUnit.SECONDS);
  }
}
