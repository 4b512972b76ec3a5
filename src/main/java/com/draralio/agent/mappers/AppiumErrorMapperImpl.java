/*
 * Builds an AppiumErrorDTO by passing the same log to each extractor of AppiumErrorMapper in turn;
 * a null log returns null before any pattern runs, and a field whose pattern finds no match stays
 * null.
 */
package com.draralio.agent.mappers;

import com.draralio.agent.dto.AppiumErrorDTO;

import org.springframework.stereotype.Component;

@Component
public class AppiumErrorMapperImpl implements AppiumErrorMapper {

  public AppiumErrorDTO mapToAppiumErrorDTO(String errorLog) {
    if (errorLog == null) {
      return null;
    }

    AppiumErrorDTO appiumErrorDTO = new AppiumErrorDTO();

    appiumErrorDTO.setResponseCode(extractResponseCode(errorLog));
    appiumErrorDTO.setHeading(extractHeading(errorLog));
    appiumErrorDTO.setMessage(extractMessage(errorLog));
    appiumErrorDTO.setHostInfo(extractHostInfo(errorLog));
    appiumErrorDTO.setBuildInfo(extractBuildInfo(errorLog));
    appiumErrorDTO.setSystemInfo(extractSystemInfo(errorLog));
    appiumErrorDTO.setDriverInfo(extractDriverInfo(errorLog));
    appiumErrorDTO.setCommand(extractCommand(errorLog));

    return appiumErrorDTO;
  }
}
