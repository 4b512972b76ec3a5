/*
 * Carries screen width and height as nullable Integers with Lombok-generated accessors.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class ScreenDimensions {
  private Integer screenWidth;
  private Integer screenHeight;
}
