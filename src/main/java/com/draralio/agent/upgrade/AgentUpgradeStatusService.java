/*
 * Reports the status and message of an agent upgrade to the server with a POST to the agent's
 * upgrade status URL, using the agent's JWT API key as a bearer token. updateStatus wraps the
 * values in a request and swallows any error, while updateAgentUpgradeStatus lets an IOException
 * reach its caller.
 */
package com.draralio.agent.upgrade;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.upgrade.enums.AgentUpgradeStatus;
import com.draralio.agent.upgrade.request.AgentUpgradeStatusUpdateRequest;
import com.draralio.testengine.http.HttpResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class AgentUpgradeStatusService {
    private static final Logger log = LogManager.getLogger(AgentUpgradeStatusService.class);

    private final HttpClient httpClient;
    private final AgentConfig agentConfig;

    public void updateStatus(AgentUpgradeStatus status, String message) {
        try {
            AgentUpgradeStatusUpdateRequest request = new AgentUpgradeStatusUpdateRequest();
            request.setStatus(status);
            request.setMessage(message);
            updateAgentUpgradeStatus(request);
        } catch (Exception e) {
            log.error("Failed to update status {}", e.getMessage(), e);
        }
    }

    public void updateAgentUpgradeStatus(AgentUpgradeStatusUpdateRequest request) throws IOException {
        log.info("Updating agent upgrade status {} ", request);
        String authHeader = "Bearer " + agentConfig.getJwtApiKey();
        String url = ServerURLBuilder.agentUpgradeStatusURL(agentConfig.getUUID());
        // The response body is read as a plain Object and otherwise ignored; only its status code
        // is logged.
        HttpResponse<Object> response = httpClient.post(url, request, new TypeReference<Object>() {}, authHeader);
        log.debug("Agent upgrade status response code: {}", response.getStatusCode());
    }

    /**
     * AgentUpgradeService builds this class directly with new even though it is also a Spring
     * bean; it holds no state beyond these two dependencies.
     */
    public AgentUpgradeStatusService(final HttpClient httpClient,
                                     final AgentConfig agentConfig) {
        this.httpClient = httpClient;
        this.agentConfig = agentConfig;
    }
}
