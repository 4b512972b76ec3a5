package com.draralio.agent.executions;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.mobile.AppiumService;
import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.mobile.ios.IosDeviceService;
import com.draralio.agent.services.DeviceReservationService;
import com.draralio.agent.services.DriverSessionsService;
import com.draralio.agent.services.HardResetSessionActionsService;
import com.draralio.agent.windows.WinAppDriverService;
import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.ExecutionLabType;
import com.draralio.testengine.runners.TestDeviceRunner;
import com.draralio.testengine.service.ExecutionCountStateService;

import java.util.Map;

import lombok.Setter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.context.ApplicationContext;

/**
 * One environment of an execution, run on its own thread: the device it needs is reserved and
 * prepared, the driver session its request carries is opened, the test engine's runner runs it,
 * and whatever happens the session is ended, the device released and the execution no longer
 * counted as active.
 */
public class ExecutionTask implements Runnable {
  private static final Logger log = LogManager.getLogger(ExecutionTask.class);
  // Tries of 10 s each (DeviceReservationService) to wait for a device another run holds.
  private static final int DEVICE_RESERVATION_TRIES = 30;

  private final Long environmentResultId;
  private final EnvironmentEntity environment;
  private final String tenantSchema;
  private final String requestId;
  private final String originRequestId;
  private final Map<String, Object> driverSessionRequest;
  private final ApplicationContext applicationContext;

  @Setter
  private DriverSessionsService driverSessionsService;
  // Set by the launcher when the environment names a device: the device as attached now, null if
  // it is not attached.
  @Setter
  private MobileDevice mobileDevice;
  // The services behind the session, for the engine's runner.
  @Setter
  private AppiumService appiumService;
  @Setter
  private IosDeviceService iosDeviceService;
  @Setter
  private WinAppDriverService winAppDriverService;

  public ExecutionTask(Long environmentResultId, EnvironmentEntity environment, String tenantSchema,
                       String requestId, String originRequestId, Map<String, Object> driverSessionRequest,
                       ApplicationContext applicationContext) {
    this.environmentResultId = environmentResultId;
    this.environment = environment;
    this.tenantSchema = tenantSchema;
    this.requestId = requestId;
    this.originRequestId = originRequestId;
    this.driverSessionRequest = driverSessionRequest;
    this.applicationContext = applicationContext;
  }

  @Override
  public void run() {
    // Done before anything logs, so every line of this run carries the fetch's ids.
    restoreRequestIds();
    // Only runs on a device take part in reservations (the service itself narrows them further).
    DeviceReservationService reservation =
        environment.getAgentDeviceUuid() == null ? null : new DeviceReservationService(environment);
    // Stays null until a session opens, so clean-up only ends a session that exists.
    String sessionId = null;
    try {
      if (reservation != null) {
        // 30 tries of 10 s wait up to about 300 s before the device is taken.
        reservation.waitIfDeviceReservedForExecution(DEVICE_RESERVATION_TRIES);
        reservation.reserveDeviceForExecution();
      }
      // Runs only once the device is this run's; throws if the device is not attached.
      prepare();
      sessionId = openDriverSession();
      AgentConfig agentConfig = applicationContext.getBean(AgentConfig.class);
      // Built for each run with the agent's current API key as a bearer token.
      TestDeviceRunner runner = new TestDeviceRunner(environment, applicationContext.getBean(HttpClient.class),
          "Bearer " + agentConfig.getJwtApiKey());
      log.info("Execution of environment result {} ended: {}", environmentResultId, runner.run());
    } catch (Exception e) {
      // Logged and not rethrown; the clean-up below still runs.
      log.error("Execution of environment result {} failed: {}", environmentResultId, e.getMessage(), e);
    } finally {
      // Inner try, so a failing clean-up step cannot skip the count decrement.
      try {
        // The session ends before the device is released to another run.
        endDriverSession(sessionId);
        if (reservation != null) {
          reservation.releaseDeviceFromExecution();
        }
      } catch (RuntimeException e) {
        log.warn("Clean-up after environment result {} failed: {}", environmentResultId, e.getMessage(), e);
      } finally {
        // The fetch counted this run as active; nothing else counts it out.
        ExecutionCountStateService.decrementActiveExecutionsCount();
      }
    }
  }

  // The fetch's ids were put in the fetching thread's log context; this thread starts without.
  private void restoreRequestIds() {
    putIfPresent("X-Request-Id", requestId);
    putIfPresent("X-Tenant-Schema", tenantSchema);
    putIfPresent("X-Origin-Request-Id", originRequestId);
  }

  private static void putIfPresent(String key, String value) {
    if (value != null) {
      ThreadContext.put(key, value);
    }
  }

  /**
   * A run on this machine's own devices or Windows starts from a fresh automation driver (WDA for
   * an iOS app, WinAppDriver for a Windows one); labs prepare their own.
   */
  private void prepare() throws DraralioException {
    // A named device that is not attached fails the run before any session opens.
    if (environment.getAgentDeviceUuid() != null && mobileDevice == null) {
      throw new DraralioException("Device " + environment.getAgentDeviceUuid() + " is not attached to this agent");
    }
    if (environment.getExecutionLabType() == ExecutionLabType.Hybrid) {
      applicationContext.getBean(HardResetSessionActionsService.class).resetSession(environment);
    }
  }

  /**
   * Answers the id of the session opened for the request, or null when the request carries none
   * or it is not for a session on this machine (a browser run opens its own).
   */
  private String openDriverSession() throws Exception {
    if (driverSessionRequest == null) {
      return null;
    }
    // Checked first, so a Windows run opens a Windows session even if it also names a device.
    if (environment.getApplicationType() == ApplicationType.WINDOWS) {
      return driverSessionsService.openWindowsSession(driverSessionRequest, false);
    }
    if (environment.getAgentDeviceUuid() != null) {
      return driverSessionsService.openMobileSession(environment.getAgentDeviceUuid(), driverSessionRequest, false);
    }
    log.debug("The driver session request of environment result {} is not for this machine", environmentResultId);
    return null;
  }

  private void endDriverSession(String sessionId) {
    if (sessionId == null) {
      return;
    }
    // A failure is only logged, so the device is still released and the count still drops.
    try {
      driverSessionsService.endSession(sessionId);
    } catch (Exception e) {
      log.warn("Could not end driver session {}: {}", sessionId, e.getMessage());
    }
  }
}
