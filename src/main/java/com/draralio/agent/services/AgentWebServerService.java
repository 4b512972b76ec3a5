/*
 * Fetches the HTTPS keystore for this agent with a GET on its certificate URL, authorised with the
 * stored API key. It needs the id and key that registration stores. It throws
 * AgentWebServerException when either is missing, or when the reply is not a 200 with a body;
 * transport errors surface as IOException.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.AgentWebServerConfigDTO;
import com.draralio.agent.exception.AgentWebServerException;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.testengine.http.HttpResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Service;

/**
 * Fetches the keystore the agent serves HTTPS with; the server issues one per registered agent.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class AgentWebServerService {
  private final AgentConfig agentConfig;
  private final HttpClient httpClient;

  public AgentWebServerConfigDTO getWebServerCertificate() throws IOException, AgentWebServerException {
    if (agentConfig.getUUID() == null || agentConfig.getJwtApiKey() == null) {
      throw new AgentWebServerException("Agent is not registered, no certificate to fetch");
    }
    HttpResponse<AgentWebServerConfigDTO> response = httpClient.get(
        ServerURLBuilder.agentCertificateURL(agentConfig.getUUID()),
        new TypeReference<>() {}, "Bearer " + agentConfig.getJwtApiKey());
    // A 200 with an empty body fails too, so a caller never receives null.
    if (response.getStatusCode() != 200 || response.getResponseEntity() == null) {
      throw new AgentWebServerException("Could not fetch the web server certificate: " + response.getStatusCode());
    }
    return response.getResponseEntity();
  }
}
