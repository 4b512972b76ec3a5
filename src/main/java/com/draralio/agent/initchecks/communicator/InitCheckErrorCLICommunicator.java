/*
 * Writes init-check errors to the log.
 */
package com.draralio.agent.initchecks.communicator;

import com.draralio.agent.initchecks.CheckError;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class InitCheckErrorCLICommunicator  {
    private static final Logger log = LogManager.getLogger(InitCheckErrorCLICommunicator.class);

    public void addError(CheckError error) {
        // Each error is logged at error level as its title, then its message.
        log.error("{} : {}", error.getError(), error.getMessage());
    }

}
