/*
 * Holds, in one eagerly built instance, the absolute paths of the agent's folders and files, all
 * derived from one data folder. setPaths computes the base folders and passes root, data and log
 * paths on. setPathsFromContext recomputes them and creates five of the folders. The file getters
 * build their paths on demand from the stored fields, adding .exe to executables on Windows.
 * getClassPath may also unpack a Spring Boot jar into the cache folder.
 */
package com.draralio.agent.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.SystemUtils;

/**
 * Every folder of the agent lies under its data folder: TS_DATA_DIR, or .draralio in the user's
 * home. The test engine's PathUtil is pointed at the same folders, so both read one set.
 */
@Log4j2
@Getter
public class PathUtil {
  /**
   * Built when the class loads, so the first setPaths reads TS_DATA_DIR as it is at that moment.
   */
  private static final PathUtil INSTANCE = new PathUtil();

  /**
   * Absolute data folder; rootPath below is set to the same value.
   */
  private String draralioDataPath;
  private String rootPath;
  private String configPath;
  private String logsPath;
  private String upgradePath;
  private String tempPath;
  private String cacheDirPath;
  private String browsersPath;
  private String recordersPath;

  private PathUtil() {
    setPaths();
  }

  public static PathUtil getInstance() {
    return INSTANCE;
  }

  /**
   * Reads TS_DATA_DIR again, in case it was set after this class first loaded, and creates the
   * folders the start-up checks look at.
   */
  public void setPathsFromContext() {
    setPaths();
    // browsersPath and recordersPath are not created here; mkdirs also creates missing parents and
    // leaves existing folders alone.
    for (String path : new String[]{configPath, logsPath, upgradePath, tempPath, cacheDirPath}) {
      new File(path).mkdirs();
    }
    log.info("Agent data folder: {}", draralioDataPath);
  }

  private void setPaths() {
    // TS_DATA_DIR is read as a system property, not an environment variable.
    String dataPath = System.getProperty("TS_DATA_DIR");
    if (dataPath == null) {
      // For example, home /home/u gives /home/u/.draralio.
      dataPath = System.getProperty("user.home") + File.separator + ".draralio";
    }
    // A relative TS_DATA_DIR is resolved against the working directory here.
    draralioDataPath = new File(dataPath).getAbsolutePath();
    rootPath = draralioDataPath;
    configPath = under(rootPath, "config");
    logsPath = under(rootPath, "logs");
    upgradePath = under(rootPath, "upgrade");
    tempPath = under(rootPath, "temp");
    cacheDirPath = under(rootPath, "cache");
    browsersPath = under(rootPath, "browsers");
    recordersPath = under(rootPath, "recorders");
    com.draralio.testengine.utilities.PathUtil enginePaths = com.draralio.testengine.utilities.PathUtil.getInstance();
    enginePaths.setRootPath(rootPath);
    enginePaths.setDraralioDataPath(draralioDataPath);
    // Done on every setPaths, so the engine follows a data folder changed later through
    // setPathsFromContext.
    enginePaths.setLogPath(logsPath);
  }

  public String getAccessibilityTestExtensionPath() {
    return under(rootPath, "accessibility-testing", "accessibility-testing.crx");
  }

  public String getAttoBrowserAgentPath() {
    return under(rootPath, "atto-browser-agent");
  }

  public String getAttoBrowserAgentBinaryPath() {
    // Gives <root>/atto-browser-agent/atto-browser-agent, with .exe added on Windows.
    return under(getAttoBrowserAgentPath(), executable("atto-browser-agent"));
  }

  public String getWinAppDriverPath() {
    return under(rootPath, "WinAppDriver");
  }

  public String getWinTestAutomationPath() {
    return under(rootPath, "WinTestAutomation");
  }

  public String getWinTestAutomationExecutablePath() {
    return under(getWinTestAutomationPath(), "WinTestAutomation.exe");
  }

  // The log4j2 routing appender writes <logs>/mobile-inspection-logs/session-<id>/... relative
  // to the logs folder, so the reader must look there.
  public String getMobileInspectionLogsPath() {
    return under(logsPath, "mobile-inspection-logs");
  }

  public String getCustomFunctionClassesPath() {
    return under(rootPath, "custom-functions");
  }

  /**
   * What a user's custom function is compiled against: the agent's classes and libraries. Run
   * from its packaged jar, javac cannot read the jars nested in it, so they are unpacked once into
   * the cache folder.
   */
  public String getClassPath() {
    String classPath = System.getProperty("java.class.path");
    File jar = new File(classPath);
    // Run from class folders or a class path of several entries, java.class.path is not one file
    // and is returned unchanged.
    if (!jar.isFile()) {
      return classPath;
    }
    try (JarFile bootJar = new JarFile(jar)) {
      // Only a jar whose manifest names Spring-Boot-Lib is unpacked; any other single jar is used
      // as it is.
      String libs = bootJar.getManifest() == null ? null : bootJar.getManifest().getMainAttributes().getValue("Spring-Boot-Lib");
      if (libs == null) {
        return classPath;
      }
      // Named by the jar's modification time, so a replaced jar gets a new folder and an unchanged
      // one reuses the earlier unpacking.
      File target = new File(cacheDirPath, "classpath-" + jar.lastModified());
      if (!target.isDirectory()) {
        // Unpacked into a temporary folder in the same cache folder and then moved in one step, so
        // a half-written folder never sits under the target name.
        Path unpacking = Files.createTempDirectory(Files.createDirectories(Path.of(cacheDirPath)), "classpath");
        for (JarEntry entry : Collections.list(bootJar.entries())) {
          if (!entry.isDirectory() && entry.getName().startsWith("BOOT-INF/")) {
            // BOOT-INF/classes/a/B.class goes to classes/a/B.class and BOOT-INF/lib/x.jar to
            // lib/x.jar, matching the two lookups below.
            Path out = unpacking.resolve(entry.getName().substring("BOOT-INF/".length()));
            Files.createDirectories(out.getParent());
            try (InputStream in = bootJar.getInputStream(entry)) {
              Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
        Files.move(unpacking, target.toPath(), StandardCopyOption.ATOMIC_MOVE);
      }
      List<String> entries = new ArrayList<>();
      entries.add(new File(target, "classes").getPath());
      // listFiles gives null when lib is missing; that is treated as no libraries.
      File[] jars = new File(target, "lib").listFiles();
      for (File lib : jars == null ? new File[0] : jars) {
        entries.add(lib.getPath());
      }
      // On Linux, for example, <target>/classes:<target>/lib/a.jar:<target>/lib/b.jar.
      return String.join(File.pathSeparator, entries);
    } catch (IOException e) {
      log.warn("Could not unpack the agent's libraries for custom functions: {}", e.getMessage());
      // Any I/O failure falls back to the raw class path.
      return classPath;
    }
  }

  public String getUpgradeManagerBinaryFilePath() {
    return under(upgradePath, executable("upgrade-manager"));
  }

  public String getUpgradeManagerConfigFilePath() {
    return under(upgradePath, "upgrade-config.yml");
  }

  public String getUpgradeManagerPidFilePath() {
    return under(upgradePath, "upgrade-manager.pid");
  }

  public String getAgentStarterPidFilePath() {
    return under(rootPath, "agent-starter.pid");
  }

  public String getAgentStarterBinaryFilePath() {
    return under(rootPath, executable("agent-starter"));
  }

  private static String executable(String name) {
    return SystemUtils.IS_OS_WINDOWS ? name + ".exe" : name;
  }

  private static String under(String parent, String... names) {
    // Joins with the platform separator: parent /d with names a and b gives /d/a/b on Unix.
    return parent + File.separator + String.join(File.separator, names);
  }
}
