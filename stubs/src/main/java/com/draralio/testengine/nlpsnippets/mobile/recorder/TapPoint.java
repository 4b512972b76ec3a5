// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A point on the screen in device pixels.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TapPoint {
  private int x;
  private int y;
}
