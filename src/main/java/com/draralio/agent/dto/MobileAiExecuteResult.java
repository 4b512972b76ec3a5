/*
 * Wraps either an error or a success response; each factory fills one component and leaves the
 * other null.
 */
package com.draralio.agent.dto;

public record MobileAiExecuteResult(
    MobileAiCommandResponse error,
    MobileAiSuccessResponse success
) {
  public static MobileAiExecuteResult error(MobileAiCommandResponse e) {
    return new MobileAiExecuteResult(e, null);
  }

  /**
   * Mirrors error, so a non-null success marks the success outcome.
   */
  public static MobileAiExecuteResult success(MobileAiSuccessResponse s) {
    return new MobileAiExecuteResult(null, s);
  }
}
