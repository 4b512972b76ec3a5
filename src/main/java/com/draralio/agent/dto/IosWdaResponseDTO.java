/*
 * Holds four URL strings; Lombok generates accessors, equality and toString.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class IosWdaResponseDTO {
  String wdaPresignedUrl;
  String xcTestRemoteUrl;
  String xcTestRunFileUrl;
  String integrationAppUrl;
}
