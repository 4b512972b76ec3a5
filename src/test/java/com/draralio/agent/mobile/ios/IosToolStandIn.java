/*
 * Prepares a temporary directory holding the device list, the compiled tool classes and an
 * executable shell script that runs them. The constructor compiles stubs/ios/IosTool.java,
 * relative to the working directory, with the JDK's system compiler and throws if it returns
 * nonzero. The script passes the state directory and then its own arguments on to IosTool.
 */
package com.draralio.agent.mobile.ios;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import javax.tools.ToolProvider;

/**
 * stubs/ios as the iOS device tool: compiled once (the agent runs it often) and run through a
 * script, as agent.iosToolPath names it.
 */
final class IosToolStandIn {
  /**
   * Tests rewrite devices.txt here and read back the files the tool writes; path is the script
   * given to setIosToolPath.
   */
  final Path state;
  final String path;

  IosToolStandIn(String devices) throws Exception {
    Path dir = Files.createTempDirectory("ios-tool");
    state = Files.createDirectories(dir.resolve("state"));
    Files.writeString(state.resolve("devices.txt"), devices);
    Path classes = Files.createDirectories(dir.resolve("classes"));
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
        "stubs/ios/IosTool.java") != 0) {
      throw new IllegalStateException("stubs/ios/IosTool.java does not compile");
    }
    Path script = dir.resolve("ios");
    // The JVM flags lower start-up cost for each short run, and the sh script with POSIX
    // permissions needs a POSIX system.
    Files.writeString(script, "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java")
        + "' -XX:TieredStopAtLevel=1 -XX:+UseSerialGC -cp '" + classes + "' IosTool --state '" + state + "' \"$@\"\n");
    Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
    path = script.toString();
  }
}
