/*
 * Lombok holder of a field, its rejected value, a flag and codes.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class FieldErrorDTO {
  private String field;
  private Object rejectedValue;
  private boolean bindingFailure;
  private String[] codes;
}
