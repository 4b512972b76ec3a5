/*
 * Reports an Appium command failure for a session in two steps. First it records the error line in
 * the session's inspection log, through the log service the factory selects for the agent's type.
 * Then it posts the message and full stack trace to the server's failure endpoint with a bearer
 * key from AgentConfig. Sessions whose id is null or the literal "undefined" are skipped entirely.
 * Only IOException is caught and logged; other runtime exceptions propagate to the caller.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.constants.AgentType;
import com.draralio.agent.exception.AppiumCommandExecutionException;
import com.draralio.agent.factory.MobileInspectionLogServiceFactory;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.request.MobileInspectionActionFailureRequest;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MobileInspectionFailureService {
    private static final Logger log = LogManager.getLogger(MobileInspectionFailureService.class);
    private final HttpClient httpClient;
    private final AgentConfig agentConfig;
    private final MobileInspectionLogServiceFactory mobileInspectionLogServiceFactory;

    /**
     * The local log entry is written before the HTTP post, so it is recorded even when the post
     * fails.
     */
    public void notifyMobileInspectionFailure(AppiumCommandExecutionException ex) {
        try {
            String sessionId = ex.getSessionId();
            log.debug("Sending failure alert to webapp for sessionId = " + sessionId);
            // The debug line above is emitted even for skipped sessions, since the id check comes
            // after it.
            if (sessionId == null || "undefined".equals(sessionId)) {
                return;
            }

            // commons-lang3 getMessage yields the short class name followed by ": " and the
            // message; this same text goes both to the session log and to the request.
            String errorMessage = ExceptionUtils.getMessage(ex);
            AgentType agentType = agentConfig.getAgentType();
            this.mobileInspectionLogServiceFactory.getService(agentType).logMobileInspectionError(sessionId, errorMessage);
            String url = ServerURLBuilder.mobileInspectionFailureURL();

            MobileInspectionActionFailureRequest request = new MobileInspectionActionFailureRequest();
            request.setSessionId(sessionId);
            request.setFailureMessage(errorMessage);
            request.setFullStackTrace(ExceptionUtils.getStackTrace(ex));

            String authHeader = "Bearer " + agentConfig.getJwtApiKey();
            // The response is read as a plain Object and ignored; only an IOException from the
            // post is handled.
            httpClient.post(url, request, new TypeReference<Object>() {}, authHeader);
        } catch (IOException e) {
            log.error(e,e);
        }
    }

    @Autowired
    public MobileInspectionFailureService(final HttpClient httpClient, final AgentConfig agentConfig, final MobileInspectionLogServiceFactory mobileInspectionLogServiceFactory) {
        this.httpClient = httpClient;
        this.agentConfig = agentConfig;
        this.mobileInspectionLogServiceFactory = mobileInspectionLogServiceFactory;
    }
}
