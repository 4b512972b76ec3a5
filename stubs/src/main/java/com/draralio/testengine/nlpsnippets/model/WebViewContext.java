// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A web view context of a session; contexts are told apart by name alone.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class WebViewContext {
  @EqualsAndHashCode.Include
  private String name;
  private String title;
  private String url;
}
