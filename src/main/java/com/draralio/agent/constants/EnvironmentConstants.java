/*
 * Holds environment variable names, each value equal to its constant's name.
 */
package com.draralio.agent.constants;

public class EnvironmentConstants {
  public static final String TS_IS_HEADLESS = "TS_IS_HEADLESS";
  public static final String TS_IS_DOCKER = "TS_IS_DOCKER";
}
