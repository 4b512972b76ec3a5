/*
 * Carries one URL string, with Lombok-generated accessors, equality and toString.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class IosXCTestResponseDTO {
  String xcTestRemoteUrl;
}
