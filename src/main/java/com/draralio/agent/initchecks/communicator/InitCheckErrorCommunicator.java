/*
 * Reports the errors gathered in the InitCheckErrors singleton once the checks have run. Each
 * error is written to the log and queued as a dialog task. Only after that, and only where
 * TestEngineConfig allows a UI, is the dialog built. With no errors it logs that the agent is
 * ready.
 */
package com.draralio.agent.initchecks.communicator;

import com.draralio.agent.initchecks.CheckError;
import com.draralio.agent.initchecks.InitCheckDialog;
import com.draralio.agent.initchecks.InitCheckErrors;
import com.draralio.testengine.TestEngineConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class InitCheckErrorCommunicator {
    private  static final Logger log = LogManager.getLogger(InitCheckErrorCommunicator.class);
    /**
     * Both communicators are created here with new, not injected, so each instance of this class
     * has its own pair.
     */
    private final InitCheckErrorUICommunicator initCheckErrorUICommunicator = new InitCheckErrorUICommunicator();
    private final InitCheckErrorCLICommunicator initCheckErrorCLICommunicator = new InitCheckErrorCLICommunicator();

    public InitCheckErrorCommunicator() {
    }

    public void show() {
        try {
            if (!InitCheckErrors.getInstance().getErrors().isEmpty()) {
                for (CheckError error : InitCheckErrors.getInstance().getErrors()) {
                    // All errors are queued before the dialog is created below, so the dialog
                    // already holds every task when it is built.
                    this.initCheckErrorCLICommunicator.addError(error);
                    this.initCheckErrorUICommunicator.addError(error);
                }

                // The dialog is created only where a UI can show; the errors are logged and
                // queued in either case.
                if (!TestEngineConfig.canShowUi()) {
                    return;
                }

                // The AWT property is set before any dialog window is created so that AWT sees it
                // when the UI starts.
                System.setProperty("apple.awt.UIElement", "true");
                InitCheckDialog.creatChecksDialog();
            } else {
                log.info("All pre-checks passed - agent is ready to start.");
            }
        } catch (Exception e) {
            log.info("Failed to show Agent Security Errors", e);
        }

    }
}
