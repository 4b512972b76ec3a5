// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets;

public enum FindByType {
  ACCESSIBILITY_ID, RESOURCE_ID, ID, XPATH, CLASS_NAME, NAME
}
