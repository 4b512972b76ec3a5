package com.draralio.agent.mappers;

import com.draralio.agent.dto.MobileElementDTO;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import java.util.List;

/**
 * Written by hand in MobileElementMapperImpl; no mapper processor runs on this build.
 */
public interface MobileElementMapper {
  /**
   * Overloaded on argument type, so map(null) needs a cast to pick one.
   */
  MobileElementDTO map(MobileElement mobileElement);

  List<MobileElementDTO> map(List<MobileElement> mobileElements);
}
