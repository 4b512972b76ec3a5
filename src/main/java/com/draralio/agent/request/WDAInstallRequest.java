/*
 * Lombok-generated accessors, equals, hashCode and toString bundle the target device, run type,
 * two result identifiers and iOS WDA details into one request.
 */
package com.draralio.agent.request;

import com.draralio.agent.constants.RunType;
import com.draralio.agent.dto.IosWdaResponseDTO;
import com.draralio.agent.mobile.MobileDevice;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class WDAInstallRequest {
  private MobileDevice mobileDevice;
  private RunType runType;
  private Long environmentResultId;
  private Long mobileInspectionId;
  private IosWdaResponseDTO iosWdaDetails;
}
