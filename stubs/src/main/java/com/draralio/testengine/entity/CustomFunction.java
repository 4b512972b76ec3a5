// Replaces a class of the maker's test engine, which cannot be had: only the members the agent
// calls.
package com.draralio.testengine.entity;

import java.util.Map;

import lombok.Data;

/** A user's Java custom function: the compile request and, filled in, its answer. */
@Data
public class CustomFunction {
  private String name;
  private String javaStr;
  // Upload the compiled class and its source to the two signed URLs when it compiles.
  private Boolean hasToUpdate;
  private String classS3SignedURL;
  private String javaS3SignedURL;
  // The compiler's errors as the user reads them; null when it compiled.
  private String diagnostics;
  // The public methods of the compiled class: name to parameter types.
  private Map<String, Object> methods;
  // Why the compile could not be tried at all.
  private String message;
}
