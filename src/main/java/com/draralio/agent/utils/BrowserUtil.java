/*
 * Opens help pages in the user's browser, picking the page and anchor from an error code. When no
 * UI may be shown, the URL is only logged.
 */
package com.draralio.agent.utils;

import com.draralio.testengine.TestEngineConfig;

import java.awt.Desktop;
import java.net.URI;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrowserUtil {
    private final static Logger log = LogManager.getLogger(BrowserUtil.class);

    public static void openAgentErrorsPage(String errorCode) {
        if (errorCode == null) {
            return;
        }
        String url;
        // PROXY, UNKNOWN and ERROR become anchors on the setup-issues page, and SETUP opens that
        // page without an anchor. Any other code is used as an anchor on the mobile-device page.
        switch (errorCode) {
            case "PROXY", "UNKNOWN", "ERROR":
                url = "https://docs.example/agent/troubleshooting/setup-issues/#" + errorCode;
                break;
            case "SETUP":
                url = "https://docs.example/agent/troubleshooting/setup-issues/";
                break;
            default:
                url = "https://docs.example/troubleshooting/agent/mobile-device-not-displayed-recorder/#" + errorCode;
        }
        openBrowser(url);
    }

    public static void openBrowser(String url) {
        if (TestEngineConfig.canShowUi()) {
            try {
                // If the Desktop browse action is unavailable, Linux falls back to xdg-open. Other
                // systems do nothing.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop desktop = Desktop.getDesktop();
                    desktop.browse(new URI(url));
                } else if (SystemUtils.IS_OS_LINUX) {
                    Runtime runTime = Runtime.getRuntime();
                    // pass the url as a single argument so it is never split into extra arguments
                    String[] args = {"xdg-open", url};
                    runTime.exec(args);
                }
            } catch (Exception e) {
                // Failures are logged and not propagated to the caller.
                log.error(e);
            }
        } else {
            log.info("For more info, visit " + url);
        }
    }
}
