// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.constants;

/**
 * What a snippet's run() gives; never null, so callers may compare either way round.
 */
public enum NlpSnippetResult {
  SUCCESS, FAILED
}
