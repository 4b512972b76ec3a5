/*
 * Forwards each init-check error as a task to the shared dialog.
 */
package com.draralio.agent.initchecks.communicator;

import com.draralio.agent.initchecks.CheckError;
import com.draralio.agent.initchecks.InitCheckDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class InitCheckErrorUICommunicator {
    private static final Logger log = LogManager.getLogger(InitCheckErrorUICommunicator.class);

    public void addError(CheckError error) {
        // addTask is static, so tasks collect on the InitCheckDialog class itself and do not
        // depend on which instance of this class added them.
        InitCheckDialog.addTask(error.getError(),error.getMessage());
    }

}
