/*
 * Returns the mobile inspection log service that matches the agent type. Hybrid agents get the
 * local implementation and every other type gets the cloud implementation. Both implementations
 * are injected once and shared across callers.
 */
package com.draralio.agent.factory;

import com.draralio.agent.constants.AgentType;
import com.draralio.agent.services.CloudMobileInspectionLogService;
import com.draralio.agent.services.LocalMobileInspectionLogService;
import com.draralio.agent.services.MobileInspectionLogService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MobileInspectionLogServiceFactory {

  private static final Logger log = LogManager.getLogger(MobileInspectionLogServiceFactory.class);
  private final CloudMobileInspectionLogService cloudMobileInspectionLogService;
  private final LocalMobileInspectionLogService localMobileInspectionLogService;

  public MobileInspectionLogService getService(AgentType agentType) {
    // Calling equals on the constant means a null agentType does not throw; it compares false and
    // yields the cloud service, just like any non-HYBRID value.
    return AgentType.HYBRID.equals(agentType) ? localMobileInspectionLogService : cloudMobileInspectionLogService;
  }

  @Autowired
  public MobileInspectionLogServiceFactory(final CloudMobileInspectionLogService cloudMobileInspectionLogService, final LocalMobileInspectionLogService localMobileInspectionLogService) {
    this.cloudMobileInspectionLogService = cloudMobileInspectionLogService;
    this.localMobileInspectionLogService = localMobileInspectionLogService;
  }
}
