/*
 * Starts, stops and restarts a WinAppDriver child process on Windows, bound to the resolved
 * localhost address and a port picked at launch. start checks the OS and the executable, then
 * under processLock launches the process and blocks until its port accepts a TCP connection. stop
 * takes the same lock, asks the process to end and force-kills it after two seconds. The launch
 * URL is published as a JVM system property that getServerURL reads back, so it is null until the
 * first launch. restart simply runs stop and then start.
 */
package com.draralio.agent.windows;

import com.draralio.agent.utils.NetworkUtil;
import com.draralio.agent.utils.PathUtil;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class WinAppDriverServer {
    /**
     * Passed as the preferred port to NetworkUtil.getFreePort, and used as the port itself if that
     * call throws.
     */
    private static final Integer DEFAULT_PORT = 4723;

    /**
     * System property key written at launch and read by getServerURL, so any code in the same JVM
     * can find the current server URL.
     */
    public static final String TS_WAD_SERVER_URL_PROPERTY = "TS_WAD_SERVER_URL";

    /**
     * Serialises start and stop so the isRunning check and the launch (or the destroy) cannot
     * interleave across threads and launch two processes.
     */
    private final Object processLock = new Object();
    /**
     * Null until the first launch and kept after the process exits, which is why liveness is
     * always checked with isAlive rather than a null test alone.
     */
    private Process winAppDriverProcess;

    /**
     * The OS and executable checks run outside the lock and return silently, so calling start
     * before the driver is downloaded is a harmless no-op.
     */
    public void start() {
        if (!SystemUtils.IS_OS_WINDOWS) {
            log.debug("WinAppDriver cannot be run on non-Windows OS.");
            return;
        }

        File exePath = new File(PathUtil.getInstance().getWinAppDriverPath(), "WinAppDriver.exe");
        if (!exePath.exists()) {
            log.debug("WinAppDriver executable not found at {} - skipping for now", exePath.getAbsolutePath());
            return;
        }

        // Holding the lock across launchWinAppDriver means a concurrent start or stop waits for
        // the whole readiness wait, up to about 30 seconds.
        synchronized (processLock) {
            if (isRunning()) {
                log.info("WinAppDriver is already running - Skipping start");
                return;
            }
            launchWinAppDriver(exePath);
        }
    }

    /**
     * The URL property is saved before the process starts, so it holds the chosen address even if
     * the launch then fails.
     */
    private void launchWinAppDriver (File exePath) {
        String protocol = "http";
        String serverIpAddress = serverIP();
        Integer serverPort = serverPort();
        String serverUrl = String.format("%s://%s:%d", protocol, serverIpAddress, serverPort);
        saveServerUrlInSystemProperties(serverUrl);

        // Launch WinAppDriver via ProcessBuilder with explicit host/port arguments.
        log.info("Launching WinAppDriver at {}:{}", serverIpAddress, serverPort);
        ProcessBuilder processBuilder = new ProcessBuilder(exePath.getAbsolutePath(), serverIpAddress, String.valueOf(serverPort));
        // Runs the executable from its own folder so relative files next to it are found.
        processBuilder.directory(exePath.getParentFile());
        // Don't capture WinAppDriver's stdout/stderr at all.
        processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);

        try {
            winAppDriverProcess = processBuilder.start();
            // Only returns once the port answers, the process dies, the thread is interrupted or
            // 30 seconds pass; none of these throws.
            waitUntilListening(serverIpAddress, serverPort);
        } catch (IOException e) {
            log.error("Failed to start WinAppDriver.", e);
        }
    }

    // Block until WinAppDriver actually accepts connections on host:port. Non-fatal:
    // a timeout or early exit only logs a warning and returns.
    private static final int READINESS_TIMEOUT_MILLIS = 30000;
    private static final int READINESS_POLL_INTERVAL_MILLIS = 250;
    /**
     * Each attempt costs up to 500 ms of connect time plus a 250 ms sleep, so a slow-failing
     * connect gives about 40 tries in the 30-second window, and a refused one gives more.
     */
    private static final int READINESS_CONNECT_TIMEOUT_MILLIS = 500;

    private void waitUntilListening(String host, int port) {
        long deadline = System.currentTimeMillis() + READINESS_TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            // Checked first on each pass so a process that crashed on startup ends the wait at
            // once instead of polling a dead port until the deadline.
            if (!isRunning()) {
                log.warn("WinAppDriver process exited before it started listening on {}:{}", host, port);
                return;
            }
            // The socket only proves the port accepts connections; try-with-resources closes it
            // immediately.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), READINESS_CONNECT_TIMEOUT_MILLIS);
                log.info("WinAppDriver is listening on {}:{}", host, port);
                return;
            } catch (IOException notReadyYet) {
                try {
                    Thread.sleep(READINESS_POLL_INTERVAL_MILLIS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so the caller can still see the interruption
                    // after this method returns.
                    Thread.currentThread().interrupt();
                    log.warn("Interrupted while waiting for WinAppDriver to start listening on {}:{}", host, port);
                    return;
                }
            }
        }
        log.warn("Timed out after {} ms waiting for WinAppDriver to listen on {}:{}",
                READINESS_TIMEOUT_MILLIS, host, port);
    }

    private boolean isRunning() {
        return winAppDriverProcess != null && winAppDriverProcess.isAlive();
    }

    /**
     * Spring calls this when the bean is destroyed, so the child process does not outlive the
     * agent.
     */
    @PreDestroy
    public void stop() {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        log.debug("Stopping WinAppDriver server...");
        synchronized (processLock) {
            try {
                if (isRunning()) {
                    // destroy asks for normal termination; the bounded waitFor below decides
                    // whether a forced kill is needed.
                    winAppDriverProcess.destroy();
                    // Fall back to a force kill if the process doesn't exit in time,
                    // keeping shutdown bounded.
                    if (!winAppDriverProcess.waitFor(2, TimeUnit.SECONDS)) {
                        log.warn("Force-killing WinAppDriver process...");
                        winAppDriverProcess.destroyForcibly();
                    }
                }
            } catch (Exception e) {
                log.error("Error while stopping WinAppDriver", e);
            }
        }
        log.debug("WinAppDriver server stopped.");
    }

    /**
     * Because start picks the port again, a restart can move the server to a different port and
     * overwrite the URL property.
     */
    public void restart() {
        try {
            stop();
        } catch (Exception e) {
            log.warn("An error occurred while stopping the WinAppDriver " +
                    "server during restart. Proceeding to start it again.", e);
        }

        try {
            start();
        } catch (Exception e) {
            log.error(
                    "Error while starting WinAppDriver server", e);
        }
    }

    /**
     * Whatever address localhost resolves to is used both as the launch argument and in the
     * published URL.
     */
    private String serverIP() {
        String address = "127.0.0.1";
        try {
            // Resolve 'localhost'; if it doesn't resolve, fall back to the loopback address.
            address = InetAddress.getByName("localhost").getHostAddress();
        } catch (UnknownHostException unknownHostException) {
            log.warn("Could not resolve 'localhost', falling back to '127.0.0.1'.", unknownHostException);
        }
        return address;
    }

    /**
     * Returns the port that NetworkUtil.getFreePort gives for DEFAULT_PORT, or DEFAULT_PORT itself
     * when that lookup throws an IOException.
     */
    private Integer serverPort() {
        try {
            return NetworkUtil.getFreePort(DEFAULT_PORT);
        } catch (IOException e) {
            log.warn("Could not find a free port, falling back to default port {}.", DEFAULT_PORT, e);
            return DEFAULT_PORT;
        }
    }

    private void saveServerUrlInSystemProperties(String serverURL) {
        System.setProperty(TS_WAD_SERVER_URL_PROPERTY, serverURL);
    }

    /**
     * Returns null before any launch; WinAppDriverService.isReachable treats that null as not
     * reachable.
     */
    public String getServerURL() {
        return System.getProperty(TS_WAD_SERVER_URL_PROPERTY);
    }

    @Autowired
    public WinAppDriverServer() {}
}
