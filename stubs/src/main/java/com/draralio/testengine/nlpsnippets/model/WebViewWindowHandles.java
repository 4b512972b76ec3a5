// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The windows of one web view context, in the order the driver lists them (the order an index
 * refers to), with the title and URL of each.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WebViewWindowHandles {
  private String contextName;
  private List<String> windowHandles;
  private List<String> titles;
  private List<String> urls;
}
