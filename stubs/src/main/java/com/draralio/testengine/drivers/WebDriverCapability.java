// Replaces the maker's test engine library, which cannot be had: one capability of a web driver
// session, by name and value.
package com.draralio.testengine.drivers;

import lombok.Data;

@Data
public class WebDriverCapability {
  private String name;
  private Object value;
}
