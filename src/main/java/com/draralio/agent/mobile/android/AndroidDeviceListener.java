package com.draralio.agent.mobile.android;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.draralio.agent.dto.AgentDeviceDTO;
import com.draralio.agent.exception.DeviceExceptionHandler;
import com.draralio.agent.mappers.MobileDeviceMapper;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.utils.AgentStartupDialog;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Component;

/**
 * Follows the Android devices ddmlib reports: an online device is kept in the DeviceContainer and
 * reported to the cloud server, one that goes away or offline is reported offline.
 */
@Log4j2
@Component
public class AndroidDeviceListener implements Runnable, AndroidDebugBridge.IDeviceChangeListener {
  private static final String SCAN_TASK = "androidDeviceScan";
  private static final long INITIAL_LIST_WAIT_MS = 30000;

  private final DeviceContainer deviceContainer;
  private final MobileDeviceMapper mobileDeviceMapper;
  private final DeviceExceptionHandler deviceExceptionHandler;
  // ddmlib calls listeners on its monitor thread, and reading a device's properties waits for
  // the device; the events are handled here, in the order they came.
  private final ExecutorService events = Executors.newSingleThreadExecutor();
  // Serials ddmlib told about through an event, so the first listing does not add them again.
  private final Set<String> notified = ConcurrentHashMap.newKeySet();

  public AndroidDeviceListener(DeviceContainer deviceContainer, MobileDeviceMapper mobileDeviceMapper,
                               DeviceExceptionHandler deviceExceptionHandler) {
    this.deviceContainer = deviceContainer;
    this.mobileDeviceMapper = mobileDeviceMapper;
    this.deviceExceptionHandler = deviceExceptionHandler;
  }

  /**
   * Runs once the ADB bridge exists: takes the devices already attached, then follows changes
   * through the bridge's events.
   */
  @Override
  public void run() {
    AgentStartupDialog.markInProgress(SCAN_TASK);
    AndroidDebugBridge.addDeviceChangeListener(this);
    AndroidDebugBridge bridge = AndroidDebugBridge.getBridge();
    if (bridge != null) {
      long until = System.currentTimeMillis() + INITIAL_LIST_WAIT_MS;
      while (!bridge.hasInitialDeviceList() && System.currentTimeMillis() < until) {
        sleep(200);
      }
      for (IDevice device : bridge.getDevices()) {
        if (!notified.contains(device.getSerialNumber())) {
          deviceConnected(device);
        }
      }
    } else {
      log.error("No ADB bridge; Android devices are not followed");
    }
    AgentStartupDialog.markCompleted(SCAN_TASK);
  }

  @Override
  public void deviceConnected(IDevice device) {
    notified.add(device.getSerialNumber());
    events.submit(() -> handleState(device));
  }

  @Override
  public void deviceDisconnected(IDevice device) {
    notified.remove(device.getSerialNumber());
    events.submit(() -> deviceContainer.removeDevice(device.getSerialNumber()));
  }

  @Override
  public void deviceChanged(IDevice device, int changeMask) {
    if ((changeMask & IDevice.CHANGE_STATE) != 0) {
      events.submit(() -> handleState(device));
    }
  }

  /**
   * adb shows a device "offline" when it stopped answering over USB, the usual sign of a bad
   * cable. Other states (unauthorized, still booting) wait for the next change.
   */
  void handleState(IDevice device) {
    try {
      if (device.isOnline()) {
        MobileDevice mobileDevice = mobileDeviceMapper.map(device);
        mobileDevice.setOsName(MobileDevice.ANDROID);
        mobileDevice.setIsInitialised(true);
        deviceContainer.addDevice(mobileDevice);
      } else {
        MobileDevice gone = deviceContainer.removeDevice(device.getSerialNumber());
        if (device.isOffline()) {
          MobileDevice mobileDevice = gone != null ? gone : mobileDeviceMapper.map(device);
          deviceExceptionHandler.handleError("Android device offline", DeviceExceptionHandler.ERR_USB_UNSTABLE, mobileDevice);
        }
      }
    } catch (Exception e) {
      log.error("Could not handle Android device {}", device.getSerialNumber(), e);
    }
  }

  /**
   * At start-up no device is attached yet in the agent's view, so every Android device the server
   * still shows online for this agent (from a run that did not stop cleanly) is reported offline.
   */
  public void syncInitialDeviceStatus() {
    for (AgentDeviceDTO agentDevice : deviceContainer.getReportedDevices()) {
      if (MobileDevice.ANDROID.equals(agentDevice.getOsName()) && Boolean.TRUE.equals(agentDevice.getIsOnline())) {
        agentDevice.setIsOnline(false);
        deviceContainer.reportDevice(agentDevice);
      }
    }
  }

  /**
   * The agent's one device step on shutdown, so every device it keeps, Android or iOS, is
   * reported offline.
   */
  public void updateDeviceStatusOnShutDown() {
    for (MobileDevice device : deviceContainer.getDevices()) {
      deviceContainer.removeDevice(device.getUniqueId());
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
