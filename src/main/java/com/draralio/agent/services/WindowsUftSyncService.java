/*
 * Sends the UFT installation path found by the registry checker to the server by patching this
 * agent's record, on a background thread. The path goes in a new AgentDTO, with the agent UUID in
 * the URL and the JWT API key as a bearer token. The outcome is only logged, and nothing is
 * returned to the caller.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.browsers.services.WindowsUftRegistryCheckerService;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.AgentDTO;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.testengine.http.HttpResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class WindowsUftSyncService {

    private static final Logger log = LogManager.getLogger(WindowsUftSyncService.class);

    private final AgentConfig agentConfig;
    private final WindowsUftRegistryCheckerService windowsUftRegistryCheckerService;
    private final HttpClient httpClient;


    public void syncInstallationPathInBackground() {
        // Calls are not deduplicated; each call's executor lets its worker thread go once the sync
        // is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::syncInstallationPath);
        // shutdown after execute still lets the submitted task run to the end but refuses any
        // further tasks.
        executor.shutdown();
    }

    /**
     * Every exception, including one from the registry lookup, is caught and logged here, so no
     * failure escapes to the executor thread and nothing is retried.
     */
    private void syncInstallationPath() {
        try {
            String uftInstallationPath = windowsUftRegistryCheckerService.getUftInstallationPath();
            String uuid = agentConfig.getUUID();
            // Only the UFT path is set here; every other field of the DTO keeps whatever its
            // constructor gives it.
            AgentDTO agentDTO = new AgentDTO();
            agentDTO.setUftInstallationPath(uftInstallationPath);
            String authHeader = "Bearer " + agentConfig.getJwtApiKey();
            HttpResponse<AgentDTO> response = httpClient.patch(ServerURLBuilder.agentURL(uuid),
                    agentDTO, new TypeReference<AgentDTO>() {
                    }, authHeader);
            log.debug("Agent browser Patch response {}" , response);
            // Only status 200 counts as success; any other code, including other 2xx codes such as
            // 204, takes the failure branch and is logged at info.
            if (response.getStatusCode() == HttpStatus.OK.value()) {
                log.debug("Finished updating UFT Installation Path details");
            } else {
                log.info("Failed to update UFT Details to application server");
                log.info("Error code: {}  - {}", response.getStatusCode(), response.getStatusMessage());
            }
        } catch (Exception e) {
            log.error("Failed to sync UFT Details : {}", e.getMessage(), e);
        }
    }

    /**
     * Constructor
     */
    @Autowired
    public WindowsUftSyncService(final AgentConfig agentConfig, final WindowsUftRegistryCheckerService windowsUftRegistryCheckerService, final HttpClient httpClient) {
        this.agentConfig = agentConfig;
        this.windowsUftRegistryCheckerService = windowsUftRegistryCheckerService;
        this.httpClient= httpClient;
    }
}
