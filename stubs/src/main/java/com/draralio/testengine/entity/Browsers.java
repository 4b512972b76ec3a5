// Replaces the maker's test engine library, which cannot be had: the browser names an execution's
// settings carry.
package com.draralio.testengine.entity;

public enum Browsers {
  GoogleChrome, MicrosoftEdge, MozillaFirefox, Safari, InternetExplorer, GoogleChromeForTesting
}
