/*
 * Tracks which thread currently holds each device for hybrid iOS executions, in a static map from
 * device UUID to thread id that all instances share. A caller first calls
 * waitIfDeviceReservedForExecution, which either claims a free device or sleeps while another
 * thread holds it. It then calls reserveDeviceForExecution, and later calls
 * releaseDeviceFromExecution from the same thread. In any other lab type or platform, all three
 * methods return without touching the map.
 */
package com.draralio.agent.services;

import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.ExecutionLabType;
import com.draralio.testengine.entity.Platform;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceReservationService {

    private static final Logger log = LogManager.getLogger(DeviceReservationService.class);

    /**
     * Static, so two instances built for the same device UUID see the same reservation. The
     * concurrent map makes putIfAbsent a single atomic check-and-claim.
     */
    private static final ConcurrentHashMap<String, Long> reservedMobileLocalExecutions = new ConcurrentHashMap<>();

    /**
     * Milliseconds, since the value is passed to Thread.sleep.
     */
    private static final int RESERVATION_WAIT_TIME = 10000;

    private final EnvironmentEntity environment;

    public DeviceReservationService(EnvironmentEntity environment) {
        this.environment = environment;
    }

    public void reserveDeviceForExecution() {
        if(canSkipDeviceReservationCheck()) {
            return;
        }
        String deviceUuid = environment.getAgentDeviceUuid();
        long threadId = Thread.currentThread().getId();
        log.info("Reserving device {} for execution in thread {}", deviceUuid, threadId);
        // put overwrites any existing owner: the wait before it has reserved a free device for
        // this thread already, and once its tries run out the device is taken over.
        reservedMobileLocalExecutions.put(deviceUuid, threadId);
    }

    public void releaseDeviceFromExecution() {
        if(canSkipDeviceReservationCheck()) {
            return;
        }
        String deviceUuid = environment.getAgentDeviceUuid();
        long currentThreadId = Thread.currentThread().getId();
        Long reservedThreadId = reservedMobileLocalExecutions.get(deviceUuid);
        // Only the owning thread removes the entry. A thread whose reservation was overwritten
        // leaves the new owner in place.
        if(Objects.equals(currentThreadId, reservedThreadId)) {
            log.info("Releasing device {} from execution in thread {}", deviceUuid, reservedThreadId);
            reservedMobileLocalExecutions.remove(deviceUuid);
        } else {
            log.info("Skip releasing device {}, currentThreadId={}, reservedThreadId={}", 
                    deviceUuid, currentThreadId, reservedThreadId);
        }
    }

    /**
     * Returns the total milliseconds slept. With triesLeft 3 and the device held by another thread
     * the whole time, it sleeps three times and returns 30000 without reserving the device.
     */
    public long waitIfDeviceReservedForExecution(int triesLeft) {
        return waitIfDeviceReservedForExecutionInternal(triesLeft, 0L);
    }

    private long waitIfDeviceReservedForExecutionInternal(int triesLeft, long totalWaitTime) {
        // Checked before the skip test, so zero tries returns the accumulated time at once,
        // whatever the environment.
        if(triesLeft == 0) {
            log.info("No tries left to wait for releasing device from execution, total wait time: {}ms", totalWaitTime);
            return totalWaitTime;
        }
        if(canSkipDeviceReservationCheck()) {
            return totalWaitTime;
        }
        String deviceUuid = environment.getAgentDeviceUuid();
        long currentThreadId = Thread.currentThread().getId();
        // A free device is reserved for this thread in the same step that finds it free, so two
        // threads cannot both take it.
        Long reservedThreadId = reservedMobileLocalExecutions.putIfAbsent(deviceUuid, currentThreadId);
        if(reservedThreadId == null) {
            log.debug("Device {} is free for execution, total wait time: {}ms", deviceUuid, totalWaitTime);
            return totalWaitTime;
        } else if(Objects.equals(currentThreadId, reservedThreadId)) {
            // The calling thread holds the reservation itself, so there is nothing to wait for.
            log.warn("Device {} is already reserved in this thread {}", deviceUuid, currentThreadId);
            return totalWaitTime;
        }
        log.info("Device {} is reserved in another execution thread {}, waiting {}ms...", deviceUuid, reservedThreadId, RESERVATION_WAIT_TIME);
        try {
            Thread.sleep(RESERVATION_WAIT_TIME);
            totalWaitTime+=RESERVATION_WAIT_TIME;
        } catch (InterruptedException e) {
            log.error("Interrupted wait", e);
            // Restores the interrupt flag for the caller and returns the time waited so far
            // without a reservation.
            Thread.currentThread().interrupt();
            return totalWaitTime;
        }
        // Each held try recurses once, so the recursion depth equals the number of tries used.
        return waitIfDeviceReservedForExecutionInternal(triesLeft - 1, totalWaitTime);
    }

    private boolean canSkipDeviceReservationCheck() {
        boolean isHybrid = ExecutionLabType.Hybrid == environment.getExecutionLabType();
        boolean isIos = Platform.iOS.equals(environment.getEnvSettings().getPlatform());
        // Reservation applies only when the lab type is Hybrid and the platform is iOS; every
        // other combination skips it.
        return !isHybrid || !isIos;
    }
}
