package com.draralio.agent.mappers;

import com.android.ddmlib.IDevice;
import com.draralio.agent.dto.AgentDeviceDTO;
import com.draralio.agent.mobile.MobileDevice;

/**
 * Written by hand in MobileDeviceMapperImpl; no MapStruct annotation, so no processor makes a
 * second implementation.
 */
public interface MobileDeviceMapper {
  /**
   * Overloaded on argument type, so map(null) needs a cast to pick one.
   */
  MobileDevice map(IDevice device);

  AgentDeviceDTO map(MobileDevice mobileDevice);

  void merge(MobileDevice mobileDevice, AgentDeviceDTO agentDeviceDTO);
}
