/*
 * Immutable pair of a failed check's error title and its message.
 */
package com.draralio.agent.initchecks;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CheckError {
  private final String error;
  private final String message;
}
