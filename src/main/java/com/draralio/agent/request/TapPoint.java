package com.draralio.agent.request;

import lombok.Data;

/**
 * A screen point in device pixels, as the web app sends it.
 */
@Data
public class TapPoint {
  private int x;
  private int y;
}
