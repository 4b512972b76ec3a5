/*
 * Start-up post-check that passes only when the agent service reports a working connection to the
 * server. The constructor fills the inherited message and error text, so they are ready before any
 * check runs.
 */
package com.draralio.agent.initchecks.checks.postchecks;

import com.draralio.agent.initchecks.PostCheck;
import com.draralio.agent.services.AgentService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Post-check that fails when the agent cannot reach the Draralio server.
 */
@Component
public class AppConnectionInitCheck extends PostCheck {
    private static final Logger log = LogManager.getLogger(AppConnectionInitCheck.class);
    private final AgentService agentService;

    @Autowired
    public AppConnectionInitCheck(final AgentService agentService) {
        this.message = "Unable to connect To Draralio server. Please check your internet connectivity";
        this.error = "Communication Error";
        this.agentService = agentService;
    }

    @Override
    public boolean performCheck() {
        try {
            // The false argument is passed unchanged to the service, and its boolean result
            // becomes the check result.
            return this.agentService.checkAppConnection(false);
        } catch (Exception e) {
            log.info("App connection check failed : {}", e.getMessage());
            return false;
        }
    }

}
