// Replaces the maker's test engine library, which cannot be had: the engine's folders. The agent
// sets them from its own paths (agent PathUtil.setPathsFromContext), so both read one set.
package com.draralio.testengine.utilities;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PathUtil {
  private static final PathUtil INSTANCE = new PathUtil();

  private String rootPath;
  private String draralioDataPath;
  private String logPath;

  private PathUtil() {
    String dataDir = System.getProperty("TS_DATA_DIR",
        System.getProperty("user.home") + File.separator + ".draralio");
    rootPath = dataDir;
    draralioDataPath = dataDir;
    logPath = dataDir + File.separator + "logs";
  }

  public static PathUtil getInstance() {
    return INSTANCE;
  }
}
