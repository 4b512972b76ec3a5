/*
 * Registers the agent once with the server. handleAgentActivation returns early when AgentConfig
 * already marks it registered with an id. Otherwise it posts the map built by registrationRequest:
 * the agent's DTO with nulls dropped, plus the activation key and auto-registration flag. A
 * successful reply carrying an id stores the id, API key, registered flag and active flag in
 * AgentConfig and saves it. A refused reply leaves AgentConfig untouched, and every failure is
 * only logged, so the caller never gets an exception.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draralio.agent.arguments.SystemArgumentsService;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.AgentDTO;
import com.draralio.agent.dto.SystemDTO;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.utils.SystemUtil;
import com.draralio.testengine.http.HttpResponse;

import java.util.Map;

import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * Registers this agent with the server using an activation key given at start. The server answers
 * the agent's id and API key, which are saved, so later starts are registered without a key.
 */
@Log4j2
public class AgentActivationService {
  private final AgentConfig agentConfig;
  private final HttpClient httpClient;

  /**
   * Takes both collaborators from the given context, so both beans must exist there or getBean
   * throws.
   */
  public AgentActivationService(ApplicationContext context) {
    this.agentConfig = context.getBean(AgentConfig.class);
    this.httpClient = context.getBean(HttpClient.class);
  }

  public void handleAgentActivation(String key, boolean isAutoRegistration) {
    // Both conditions are required: a registered flag without an id still goes through activation.
    if (Boolean.TRUE.equals(agentConfig.getRegistered()) && agentConfig.getUUID() != null) {
      log.info("Agent {} is already registered, activation key ignored", agentConfig.getUUID());
      return;
    }
    try {
      HttpResponse<AgentDTO> response = httpClient.post(ServerURLBuilder.agentRegistrationURL(),
          registrationRequest(key, isAutoRegistration), new TypeReference<>() {}, null);
      AgentDTO agent = response.getResponseEntity();
      // A status of 300 or above, an empty body, or a body without an id all count as refusal; a
      // 201 with an id passes, a 200 with a null id does not.
      if (response.getStatusCode() >= 300 || agent == null || agent.getUniqueId() == null) {
        log.error("Agent registration refused by the server ({}): {}", response.getStatusCode(),
            response.getResponseText());
        return;
      }
      agentConfig.setUniqueId(agent.getUniqueId());
      agentConfig.setJwtApiKey(agent.getJwtApiKey());
      agentConfig.setRegistered(Boolean.TRUE);
      // Only an explicit false from the server makes the agent inactive; for null,
      // !FALSE.equals(null) is true, so "true" is stored.
      agentConfig.setIsActive(String.valueOf(!Boolean.FALSE.equals(agent.getIsActive())));
      // Persisted only after all four fields are set.
      agentConfig.saveConfig();
      log.info("Agent registered with id {}", agent.getUniqueId());
    } catch (Exception e) {
      log.error("Agent registration failed: {}", e.getMessage(), e);
    }
  }

  // Auto registration names the agent and its ports itself instead of a user doing so on the
  // registration page.
  private Map<String, Object> registrationRequest(String key, boolean isAutoRegistration) {
    AgentDTO agent = new AgentDTO();
    agent.setHostName(SystemUtil.getComputerName());
    agent.setIpAddress(SystemUtil.getIpAddress());
    // A null OS type leaves os null, and the null filter below then drops it from the request.
    agent.setOs(SystemUtil.getSystemOsType() == null ? null : SystemUtil.getSystemOsType().getValue());
    agent.setOsVersion(SystemUtil.getOsVersion());
    agent.setAgentVersion(agentConfig.getAgentVersion());
    agent.setIsDocker(SystemArgumentsService.getIsDocker());
    agent.setAgentHttpPort(agentConfig.getHttpPort());
    agent.setAgentHttpsPort(agentConfig.getHttpsPort());
    if (isAutoRegistration) {
      SystemDTO system = new SystemDTO();
      system.setTitle(StringUtils.defaultIfBlank(System.getProperty("TS_AUTO_REGISTRATION_TITLE"),
          SystemUtil.getComputerName()));
      // Integer.getInteger reads a system property; an unset or non-numeric value falls back to
      // the agent's own port.
      system.setPort(Integer.getInteger("TS_AUTO_REGISTRATION_HTTP_PORT", agentConfig.getHttpPort()));
      system.setHttpsPort(Integer.getInteger("TS_AUTO_REGISTRATION_HTTPS_PORT", agentConfig.getHttpsPort()));
      // The ports this agent really listens on, not the DTO's defaults.
      system.setAgentHttpPort(agentConfig.getHttpPort());
      system.setAgentHttpsPort(agentConfig.getHttpsPort());
      system.setAgentDebuggerPort(agentConfig.getDebuggerPort());
      system.setDrifterServerPort(agentConfig.getDrifterServerPort());
      agent.setSystem(system);
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> request = new ObjectMapper().convertValue(agent, Map.class);
    // Removing through values() removes whole entries, so an unset field such as a null ipAddress
    // is absent from the body rather than sent as null.
    request.values().removeIf(value -> value == null);
    // Added after the null filter, so activationKey is present even when key is null.
    request.put("activationKey", key);
    request.put("autoRegistration", isAutoRegistration);
    return request;
  }
}
