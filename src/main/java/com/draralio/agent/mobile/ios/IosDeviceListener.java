package com.draralio.agent.mobile.ios;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draralio.agent.exception.DeviceExceptionHandler;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.utils.AgentStartupDialog;
import com.draralio.agent.windows.WinAppsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.annotation.PreDestroy;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Polls the iOS device tool for attached devices: a new device is read, its developer image
 * mounted, and it is kept in the DeviceContainer and reported; a device no longer listed is
 * reported offline.
 */
@Component
public class IosDeviceListener implements Runnable {
  private static final Logger log = LogManager.getLogger(IosDeviceListener.class);
  private static final String SCAN_TASK = "iosDeviceScan";
  private static final long POLL_INTERVAL_MS = 5000;
  private static final long TUNNEL_WAIT_MS = 15000;
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final DeviceContainer deviceContainer;
  private final IosDeviceService iosDeviceService;
  private final DeviceExceptionHandler deviceExceptionHandler;
  private final WinAppsService winAppsService;
  // Devices handled since they were attached, whether kept or failed. A device whose developer
  // image failed is tried again only after it is attached again, as the error message asks.
  private final Set<String> handled = ConcurrentHashMap.newKeySet();
  // Every device of the last listing, read or not: one that goes is forgotten with its error, so
  // a locked device attached again is told about again.
  private final Set<String> listed = ConcurrentHashMap.newKeySet();
  private Process tunnelProcess;
  // The last listing failure: the same one is logged once, not on every poll.
  private String listError;

  public IosDeviceListener(DeviceContainer deviceContainer, IosDeviceService iosDeviceService,
                           DeviceExceptionHandler deviceExceptionHandler, WinAppsService winAppsService) {
    this.deviceContainer = deviceContainer;
    this.iosDeviceService = iosDeviceService;
    this.deviceExceptionHandler = deviceExceptionHandler;
    this.winAppsService = winAppsService;
  }

  @Override
  public void run() {
    AgentStartupDialog.markInProgress(SCAN_TASK);
    // On Windows the tool reaches devices through Apple's device service.
    if (SystemUtils.IS_OS_WINDOWS && !winAppsService.isAmdsInstalled()) {
      deviceExceptionHandler.handleError("Apple Mobile Device Service", DeviceExceptionHandler.ERR_DRIVER_INSTALL, null);
      AgentStartupDialog.markCompleted(SCAN_TASK);
      return;
    }
    try {
      startIosTunnelProcesses(3);
    } catch (DraralioException e) {
      log.error("iOS tunnel not started; devices on iOS 17 and later cannot be driven: {}", e.getMessage());
    }
    scan();
    AgentStartupDialog.markCompleted(SCAN_TASK);
    while (!Thread.currentThread().isInterrupted()) {
      try {
        Thread.sleep(POLL_INTERVAL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      scan();
    }
  }

  /**
   * One poll of the attached devices.
   */
  void scan() {
    List<String> udids;
    try {
      udids = listDevices();
    } catch (DraralioException e) {
      if (!Objects.equals(e.getMessage(), listError)) {
        log.error("Could not list iOS devices: {}", e.getMessage());
      }
      listError = e.getMessage();
      return;
    }
    listError = null;
    for (String udid : new ArrayList<>(listed)) {
      if (!udids.contains(udid)) {
        listed.remove(udid);
        handled.remove(udid);
        deviceContainer.removeDevice(udid);
      }
    }
    listed.addAll(udids);
    for (String udid : udids) {
      if (!handled.contains(udid)) {
        connect(udid);
      }
    }
  }

  /**
   * A device that is locked or not trusted cannot be read: the user is told once, and it is read
   * again on the next poll.
   */
  private void connect(String udid) {
    MobileDevice device;
    try {
      device = readDevice(udid);
    } catch (DraralioException e) {
      String code = lockdownError(e.getMessage());
      if (code == null) {
        log.error("Could not read iOS device {}: {}", udid, e.getMessage());
      } else if (!code.equals(deviceContainer.getAgentDeviceError(udid))) {
        MobileDevice unread = new MobileDevice();
        unread.setUniqueId(udid);
        unread.setName(udid);
        unread.setOsName(MobileDevice.IOS);
        deviceExceptionHandler.handleError("iOS device " + udid, code, unread);
      }
      return;
    }
    handled.add(udid);
    try {
      iosDeviceService.mountDeveloperImage(device);
    } catch (DraralioException e) {
      return;
    }
    device.setIsInitialised(true);
    deviceContainer.addDevice(device);
  }

  /**
   * The error names are lockdownd's, as the tool passes them on.
   */
  static String lockdownError(String output) {
    if (output == null) {
      return null;
    }
    if (output.contains("PasswordProtected")) {
      return DeviceExceptionHandler.ERR_LOCKED;
    }
    if (output.contains("PairingDialogResponsePending") || output.contains("UserDeniedPairing")
        || output.contains("InvalidHostID")) {
      return DeviceExceptionHandler.ERR_TRUST;
    }
    return null;
  }

  private List<String> listDevices() throws DraralioException {
    JsonNode list = json(iosDeviceService.runTool("list")).path("deviceList");
    List<String> udids = new ArrayList<>();
    list.forEach(udid -> udids.add(udid.asText()));
    return udids;
  }

  private MobileDevice readDevice(String udid) throws DraralioException {
    JsonNode info = json(iosDeviceService.runTool("info", "--udid=" + udid));
    MobileDevice device = new MobileDevice();
    device.setUniqueId(udid);
    device.setName(info.path("DeviceName").asText(udid));
    device.setOsName(MobileDevice.IOS);
    device.setOsVersion(text(info, "ProductVersion"));
    device.setProductModel(text(info, "ProductType"));
    device.setAbi(text(info, "CPUArchitecture"));
    device.setIsOnline(true);
    device.setIsEmulator(false);
    return device;
  }

  /**
   * The tool logs lines before its JSON answer; the answer is its last line.
   */
  private static JsonNode json(String output) throws DraralioException {
    String[] lines = output.trim().split("\\R");
    try {
      return MAPPER.readTree(lines[lines.length - 1]);
    } catch (Exception e) {
      throw new DraralioException("Unexpected answer from the iOS device tool: " + output.trim());
    }
  }

  private static String text(JsonNode node, String field) {
    return node.hasNonNull(field) ? node.get(field).asText() : null;
  }

  /**
   * Devices on iOS 17 and later are reached through a tunnel that the tool keeps open. A running
   * tunnel is stopped and a new one started; each attempt waits until the tool lists the tunnel.
   */
  public synchronized void startIosTunnelProcesses(int attempts) throws DraralioException {
    for (int attempt = 1; attempt <= attempts; attempt++) {
      stopTunnel();
      tunnelProcess = iosDeviceService.startTool("tunnel", "tunnel", "start", "--userspace");
      long until = System.currentTimeMillis() + TUNNEL_WAIT_MS;
      while (tunnelProcess.isAlive() && System.currentTimeMillis() < until) {
        if (iosDeviceService.tool("tunnel", "ls").exitCode() == 0) {
          log.info("iOS tunnel started");
          return;
        }
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new DraralioException("Interrupted while starting the iOS tunnel");
        }
      }
      log.warn("iOS tunnel attempt {} of {} failed", attempt, attempts);
    }
    stopTunnel();
    throw new DraralioException("iOS tunnel did not start after " + attempts + " attempts");
  }

  // The tunnel is a child of the agent and must not outlive it.
  @PreDestroy
  public synchronized void stopTunnel() {
    if (tunnelProcess != null) {
      tunnelProcess.descendants().forEach(ProcessHandle::destroy);
      tunnelProcess.destroy();
      tunnelProcess = null;
    }
  }
}
