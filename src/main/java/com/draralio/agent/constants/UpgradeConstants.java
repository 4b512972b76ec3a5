/*
 * Holds key names for agent upgrade settings, and every value is identical to its constant's name.
 * Five components (JRE, Appium, Android tools, iOS tools, wrapper) each have an UPGRADE_ name
 * paired with a DOWNLOAD_URL name. These are followed by names for the upgrade folder, server
 * path, agent download URL, JWT key, server URL, agent UUID and latest agent version.
 */
package com.draralio.agent.constants;

public class UpgradeConstants {
  public static final String UPGRADE_JRE = "UPGRADE_JRE";
  public static final String JRE_DOWNLOAD_URL = "JRE_DOWNLOAD_URL";
  public static final String UPGRADE_APPIUM = "UPGRADE_APPIUM";
  public static final String APPIUM_DOWNLOAD_URL = "APPIUM_DOWNLOAD_URL";
  public static final String UPGRADE_ANDROID_TOOLS = "UPGRADE_ANDROID_TOOLS";
  public static final String ANDROID_TOOLS_DOWNLOAD_URL = "ANDROID_TOOLS_DOWNLOAD_URL";
  public static final String UPGRADE_IOS_TOOLS = "UPGRADE_IOS_TOOLS";
  public static final String IOS_TOOLS_DOWNLOAD_URL = "IOS_TOOLS_DOWNLOAD_URL";
  public static final String UPGRADE_WRAPPER = "UPGRADE_WRAPPER";
  public static final String WRAPPER_DOWNLOAD_URL = "WRAPPER_DOWNLOAD_URL";
  public static final String UPGRADE_FOLDER_PATH = "UPGRADE_FOLDER_PATH";
  public static final String SERVER_PATH = "SERVER_PATH";
  public static final String AGENT_DOWNLOAD_URL = "AGENT_DOWNLOAD_URL";
  public static final String JWT_KEY = "JWT_KEY";
  public static final String SERVER_URL = "SERVER_URL";
  public static final String AGENT_UUID = "AGENT_UUID";
  public static final String LATEST_AGENT_VERSION = "LATEST_AGENT_VERSION";
}
