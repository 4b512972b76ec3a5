// Replaces a class of the maker's database-step library (databaseengine), which cannot be had: only
// the members the agent calls, doing the real work.
package com.draralio.databaseengine.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Outcome of a test connection: success, or the error the driver or the SSH tunnel gave. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionErrorMessageDTO {
  private boolean success;
  private String errorMessage;
}
