/*
 * Start-up pre-check that the HTTP port is free, found by briefly binding a server socket to it.
 */
package com.draralio.agent.initchecks.checks.prechecks;

import com.draralio.agent.initchecks.PreCheck;

import java.io.IOException;
import java.net.ServerSocket;

import org.springframework.stereotype.Service;

@Service
public class PortsInitCheck extends PreCheck {
    private static int PORT = 8383;

    public PortsInitCheck() {
        // The TS_HTTP_PORT system property overrides the default of 8383, and every new instance
        // rewrites the shared static PORT.
        String httpPort = System.getProperty("TS_HTTP_PORT", "8383");
        PORT = Integer.valueOf(httpPort);
        this.error = "PortError";
        this.message = "Ports not available. Please check port availability and try again.";
    }

    public boolean performCheck() {
        try {
            // Binding works only if nothing else holds the port, and try-with-resources releases
            // the socket again when the block exits.
            try (ServerSocket checkSocket = new ServerSocket(PortsInitCheck.PORT)) {
                checkSocket.close();
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

}
