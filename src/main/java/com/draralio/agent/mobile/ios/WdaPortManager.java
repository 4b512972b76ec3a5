package com.draralio.agent.mobile.ios;

import com.draralio.agent.utils.NetworkUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * WebDriver Agent (WDA) and MJPEG port manager
 */
@Component
public class WdaPortManager {
    private static final Logger log = LogManager.getLogger(WdaPortManager.class);

    /**
     * The preferred port equals the range start, so if it is taken the range loop checks it again
     * before moving on to 8101.
     */
    private static final Integer WDA_PREFERRED_PORT = 8100;
    private static final Integer WDA_PORT_RANGE_START = 8100;
    private static final Integer WDA_PORT_RANGE_END = 8200;

    private static final Integer MJPEG_PREFERRED_PORT = 9100;
    private static final Integer MJPEG_PORT_RANGE_START = 9100;
    private static final Integer MJPEG_PORT_RANGE_END = 9200;

    // Thread-safe port tracking
    private static final Set<Integer> allocatedWdaPorts = Collections.synchronizedSet(new HashSet<>());
    /**
     * Static sets hold allocations across every instance of this component, while the synchronized
     * methods lock only their own instance.
     */
    private static final Set<Integer> allocatedMjpegPorts = Collections.synchronizedSet(new HashSet<>());

    /**
     * A port counts as available only if the OS reports it free and this manager has not already
     * handed it out. Ports stay reserved until releaseWdaPort is called.
     */
    public synchronized int getFreeWdaPort() throws IOException {
        // Try to get preferred port first
        if (isPortAvailable(WDA_PREFERRED_PORT)) {
            allocatedWdaPorts.add(WDA_PREFERRED_PORT);
            log.info("Allocated preferred WDA port: {}", WDA_PREFERRED_PORT);
            return WDA_PREFERRED_PORT;
        }

        // Try to find a free port in the predefined range
        for (int port = WDA_PORT_RANGE_START; port <= WDA_PORT_RANGE_END; port++) {
            if (isPortAvailable(port)) {
                allocatedWdaPorts.add(port);
                log.info("Allocated WDA port from range: {}", port);
                return port;
            }
        }

        // If all else fails, use NetworkUtil to find a free port
        int port = NetworkUtil.getFreePort();
        // The fallback port may lie outside 8100-8200. The allocated-set check stops this manager
        // handing out the same port twice.
        if (!allocatedWdaPorts.contains(port)) {
            allocatedWdaPorts.add(port);
            log.info("Allocated WDA port from random selection: {}", port);
            return port;
        }

        // If we somehow got a port that's already allocated, try again
        return getFreeWdaPort();
    }

    /**
     * Ports handed out but not yet bound by their process still look free to the OS, so the set
     * check covers that gap.
     */
    private boolean isPortAvailable(int port) {
        return NetworkUtil.isPortFree(port) && !allocatedWdaPorts.contains(port);
    }

    public synchronized void releaseWdaPort(int port) {
        if (allocatedWdaPorts.remove(port)) {
            log.info("Released WDA port: {}", port);
        }
    }

    /**
     * Not synchronized on the instance; the synchronized set makes this single lookup consistent.
     */
    public boolean isPortAllocated(int port) {
        return allocatedWdaPorts.contains(port);
    }

    /**
     * Same order as getFreeWdaPort, tracked separately: preferred 9100, then 9100-9200, then any
     * free port.
     */
    public synchronized int getFreeMjpegPort() throws IOException {
        // Try to get preferred port first
        if (isMjpegPortAvailable(MJPEG_PREFERRED_PORT)) {
            allocatedMjpegPorts.add(MJPEG_PREFERRED_PORT);
            log.info("Allocated preferred MJPEG port: {}", MJPEG_PREFERRED_PORT);
            return MJPEG_PREFERRED_PORT;
        }

        // Try to find a free port in the predefined range
        for (int port = MJPEG_PORT_RANGE_START; port <= MJPEG_PORT_RANGE_END; port++) {
            if (isMjpegPortAvailable(port)) {
                allocatedMjpegPorts.add(port);
                log.info("Allocated MJPEG port from range: {}", port);
                return port;
            }
        }

        // If all else fails, use NetworkUtil to find a free port
        int port = NetworkUtil.getFreePort();
        if (!allocatedMjpegPorts.contains(port)) {
            allocatedMjpegPorts.add(port);
            log.info("Allocated MJPEG port from random selection: {}", port);
            return port;
        }

        // If we somehow got a port that's already allocated, try again
        return getFreeMjpegPort();
    }

    /**
     * Checks only MJPEG allocations, so a port handed out for WDA is not excluded here.
     */
    private boolean isMjpegPortAvailable(int port) {
        return NetworkUtil.isPortFree(port) && !allocatedMjpegPorts.contains(port);
    }

    public synchronized void releaseMjpegPort(int port) {
        if (allocatedMjpegPorts.remove(port)) {
            log.info("Released MJPEG port: {}", port);
        }
    }

    public boolean isMjpegPortAllocated(int port) {
        return allocatedMjpegPorts.contains(port);
    }
}
