// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.entity;

public enum OsBrowserType {
  Chrome, Edge, Firefox, Safari, InternetExplorer, ChromeForTesting
}
