/*
 * Gives the current time in the JVM's default zone as text, to millisecond precision.
 */
package com.draralio.agent.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {
  private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  private DateUtil() {
  }

  public static String getCurrentLocalDateTimeStamp() {
    return LocalDateTime.now().format(TIMESTAMP);
  }
}
