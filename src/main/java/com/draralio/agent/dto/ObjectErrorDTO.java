/*
 * Lombok holder of an object's name, default message and codes.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class ObjectErrorDTO {
  private String objectName;
  private String defaultMessage;
  private String[] codes;
}
