/*
 * Runs WinTestAutomation.exe as a child process on Windows. start returns immediately and launches
 * the process on a new thread, with stdout and stderr written to winTestAutomation.log under the
 * logs path. stop first posts a shutdown request to a fixed local HTTPS endpoint (this step can be
 * turned off with an environment variable), waits up to four seconds, and then force-kills the
 * process if it is still alive. The running flag is set by the launch thread after the process
 * starts and is cleared by stop.
 */
package com.draralio.agent.windows;

import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.config.WindowsAutomationConfig;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Log4j2
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class WinTestAutomationServer {
    /**
     * Assigned on the launch thread and read by stop; it stays null if the launch fails.
     */
    private Process winTestAutomationProcess;
    private File winTestAutomationExe;
    private File logFilePath;
    private String serverIpAddress;
    /**
     * Set true only inside the launch thread after the process starts. stop resets it even when
     * nothing was running or stopping failed.
     */
    @Getter
    private Boolean running = false;
    @Getter
    private String serverURL;
    private final WindowsAutomationConfig windowsAutomationConfig;

    /**
     * The host and port are fixed and do not depend on the hostname read from the configuration.
     */
    private static final String SHUTDOWN_URL = "https://localhost:50054/api/shutdown";

    /**
     * The running check comes before the OS check, and the paths are resolved again on every call,
     * before the executable is checked for.
     */
    public void start() {
        if (running) {
            log.info("WinTestAutomationServer already running - Skipping start");
            return;
        }
        if(!SystemUtils.IS_OS_WINDOWS) {
            log.debug("WinTestAutomationServer cannot be run in non windows OS.");
            return;
        }
        winTestAutomationExe = new File(PathUtil.getInstance().getWinTestAutomationExecutablePath());
        serverIpAddress = windowsAutomationConfig.getGrpcServerHostname();
        logFilePath = new File(PathUtil.getInstance().getLogsPath() + File.separator +
                "winTestAutomation.log");
        if(!winTestAutomationExe.exists()) {
            log.info("WinTestAutomation.exe is not present present yet - Skipping start");
            return;
        }

        // Launching on a separate thread means start returns before the process exists, so running
        // can still read false right after start returns.
        new Thread(() -> {
            try {
                ProcessBuilder processBuilder = new ProcessBuilder(winTestAutomationExe.getAbsolutePath());
                processBuilder.directory(new File(PathUtil.getInstance().getWinTestAutomationPath()));
                // stderr is merged into stdout and both go to the log file, which is replaced on
                // each launch.
                processBuilder.redirectErrorStream(true);
                processBuilder.redirectOutput(logFilePath);
                winTestAutomationProcess = processBuilder.start();
                running = true;
                log.info("WinTestAutomationServer Server Started...");
            } catch (IOException e) {
                log.error("Error in starting WinTestAutomation.exe", e);
            }
        }).start();
    }

    /**
     * Any exception, including one from the forced kill, is only logged, and the method always
     * finishes by clearing the running flag.
     */
    @PreDestroy
    public void stop() {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        log.debug("Stopping WinTestAutomationServer Server...");
        try {
            if (winTestAutomationProcess != null && winTestAutomationProcess.isAlive()) {
                // Try a graceful shutdown first when enabled; force-kill the process if it
                // is still alive afterwards.
                if (gracefulShutdownEnabled()) {
                    tryGracefulShutdown();
                }
                if (winTestAutomationProcess.isAlive()) {
                    winTestAutomationProcess.destroyForcibly();
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        log.debug("WinTestAutomationServer Server Stopped...");
        running = false;
    }

    // Graceful shutdown is on by default; setting TS_WTA_GRACEFUL_SHUTDOWN=false disables it.
    private static boolean gracefulShutdownEnabled() {
        // Only a case-insensitive "false" disables the graceful step; for example "FALSE" disables
        // it, while "0" or "no" leave it on.
        String value = System.getenv("TS_WTA_GRACEFUL_SHUTDOWN");
        return value == null || !value.equalsIgnoreCase("false");
    }

    // Ask WinTestAutomation to shut down via its local endpoint. Best-effort: any failure or
    // timeout is only logged so the caller's force-kill fallback runs. The endpoint's
    // certificate is accepted without verification.
    private void tryGracefulShutdown() {
        try {
            postShutdown();
            // Wait a few seconds for the process to exit before the caller falls back to a force kill.
            if (winTestAutomationProcess.waitFor(4, TimeUnit.SECONDS)) {
                log.info("WinTestAutomation exited gracefully (terminal sessions released).");
            } else {
                log.debug("WinTestAutomation did not exit within 4s of the shutdown request.");
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and returns, so the caller's isAlive check and forced
            // kill still run.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.debug("Graceful WinTestAutomation shutdown failed: {}", e.getMessage());
        }
    }

    /**
     * Posts an empty body with a 1.5 s connect timeout and a 2.5 s read timeout. A status outside
     * 200–299 throws, so the wait for exit is skipped and the caller force-kills at once.
     */
    private void postShutdown() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SHUTDOWN_URL).openConnection();
        connection.setSSLSocketFactory(trustAllContext().getSocketFactory());
        // Accepts any hostname in the endpoint's certificate, to go with the trust manager set
        // just above.
        connection.setHostnameVerifier((hostname, session) -> true);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(1500);
        connection.setReadTimeout(2500);
        // Send an empty request body.
        connection.setDoOutput(true);
        // Opening and closing the output stream sends the POST with an empty body; getResponseCode
        // below then completes the request.
        connection.getOutputStream().close();
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code < 200 || code >= 300) {
            throw new IOException("shutdown endpoint returned HTTP " + code);
        }
    }

    /**
     * Builds a TLSv1.2 context whose trust manager performs no checks, so any server certificate
     * chain passes. The null key managers and null random source select the defaults.
     */
    private static SSLContext trustAllContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return context;
    }

}
