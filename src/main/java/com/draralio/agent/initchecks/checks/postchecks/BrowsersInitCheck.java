/*
 * Start-up post-check that passes when the browser service lists at least one browser, and sets
 * the inherited error and message text for the failure case.
 */
package com.draralio.agent.initchecks.checks.postchecks;

import com.draralio.agent.initchecks.PostCheck;
import com.draralio.agent.services.AgentBrowserService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BrowsersInitCheck extends PostCheck {
    private static final Logger log = LogManager.getLogger(BrowsersInitCheck.class);
    private final AgentBrowserService agentBrowserService;

    @Autowired
    public BrowsersInitCheck(final AgentBrowserService agentBrowserService) {
        this.error = "Browser not found";
        this.message = "Please install a browser and try again.";
        this.agentBrowserService = agentBrowserService;
    }

    public boolean performCheck() {
        try {
            // The list size decides the result: 0 browsers gives false, 2 gives true.
            int size = this.agentBrowserService.getBrowserList().size();
            log.info("Found {} browsers", size);
            return size > 0;
        } catch (Exception e) {
            log.info("Browser check failed: {}", e.getMessage());
            return false;
        }
    }
}
