package com.draralio.agent.utils;

import java.io.File;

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
  private static final PathUtil INSTANCE = new PathUtil();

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
    for (String path : new String[]{configPath, logsPath, upgradePath, tempPath, cacheDirPath}) {
      new File(path).mkdirs();
    }
    log.info("Agent data folder: {}", draralioDataPath);
  }

  private void setPaths() {
    String dataPath = System.getProperty("TS_DATA_DIR");
    if (dataPath == null) {
      dataPath = System.getProperty("user.home") + File.separator + ".draralio";
    }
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
    enginePaths.setLogPath(logsPath);
  }

  public String getAccessibilityTestExtensionPath() {
    return under(rootPath, "accessibility-testing", "accessibility-testing.crx");
  }

  public String getAttoBrowserAgentPath() {
    return under(rootPath, "atto-browser-agent");
  }

  public String getAttoBrowserAgentBinaryPath() {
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
   * What a user's custom function is compiled against: the agent's own class path.
   */
  public String getClassPath() {
    return System.getProperty("java.class.path");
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
    return parent + File.separator + String.join(File.separator, names);
  }
}
