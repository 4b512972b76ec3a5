package com.draralio.agent.mobile;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.AgentDeviceDTO;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.mappers.MobileDeviceMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Component;

/**
 * The devices attached to this machine, by unique id (Android serial or iOS UDID), with the last
 * error each one gave. Adding or removing a device reports it to the cloud server.
 */
@Log4j2
@Component
public class DeviceContainer {
  /**
   * Keyed by unique id. An id may have an error here and no device in devices; see
   * setAgentDeviceError.
   */
  private final Map<String, MobileDevice> devices = new ConcurrentHashMap<>();
  private final Map<String, String> deviceErrors = new ConcurrentHashMap<>();
  private final AgentConfig agentConfig;
  private final HttpClient httpClient;
  private final MobileDeviceMapper mobileDeviceMapper;

  public DeviceContainer(AgentConfig agentConfig, HttpClient httpClient, MobileDeviceMapper mobileDeviceMapper) {
    this.agentConfig = agentConfig;
    this.httpClient = httpClient;
    this.mobileDeviceMapper = mobileDeviceMapper;
  }

  public MobileDevice getDevice(String uuid) throws DraralioException {
    // ConcurrentHashMap.get throws on a null key, so a null id is turned into the not-connected
    // error instead.
    MobileDevice device = uuid == null ? null : devices.get(uuid);
    if (device == null) {
      throw new DraralioException("Device " + uuid + " is not connected to this agent");
    }
    return device;
  }

  public List<MobileDevice> getDevices() {
    // A copy, so callers can iterate while devices are added and removed.
    return new ArrayList<>(devices.values());
  }

  /**
   * A device that is added again (it came back, or changed) replaces the one kept, and its last
   * error is cleared: it answered this time.
   */
  public void addDevice(MobileDevice device) {
    devices.put(device.getUniqueId(), device);
    deviceErrors.remove(device.getUniqueId());
    log.info("Device connected: {} ({} {})", device.getUniqueId(), device.getOsName(), device.getName());
    // Sent on every add, even when nothing about the device changed.
    reportDevice(device);
  }

  /**
   * Returns the device that was kept, null for an unknown id; it is reported offline.
   */
  public MobileDevice removeDevice(String uniqueId) {
    // Clears the error even for an id that was never added.
    deviceErrors.remove(uniqueId);
    MobileDevice device = devices.remove(uniqueId);
    if (device != null) {
      log.info("Device disconnected: {}", uniqueId);
      // Marked offline on the object the caller receives, before reporting, so the server sees it
      // offline.
      device.setIsOnline(false);
      reportDevice(device);
    }
    return device;
  }

  /**
   * Kept for devices not (yet) in the container too: a device that is locked or not trusted is
   * never added, and the listener must not raise the same error on every poll.
   */
  public void setAgentDeviceError(String uniqueId, String errorCode) {
    // Nulls are skipped because ConcurrentHashMap takes no null keys or values.
    if (uniqueId != null && errorCode != null) {
      deviceErrors.put(uniqueId, errorCode);
    }
  }

  public String getAgentDeviceError(String uniqueId) {
    return deviceErrors.get(uniqueId);
  }

  /**
   * Sends the device's state to the cloud server. Nothing is sent while the agent is not
   * registered; a failure is logged, and the next change reports the device again.
   */
  public void reportDevice(MobileDevice device) {
    reportDevice(mobileDeviceMapper.map(device));
  }

  public void reportDevice(AgentDeviceDTO agentDevice) {
    String uuid = agentConfig.getUUID();
    // Needs both the agent's UUID and its JWT key. Before registration this returns without
    // sending.
    if (uuid == null || agentConfig.getJwtApiKey() == null) {
      return;
    }
    try {
      int status = httpClient.put(ServerURLBuilder.agentDevicesURL(uuid), agentDevice, new TypeReference<Object>() {},
          "Bearer " + agentConfig.getJwtApiKey()).getStatusCode();
      // Statuses of 300 and up are logged, not thrown, so the caller cannot tell the report was
      // refused.
      if (status >= 300) {
        log.error("The server refused device {}: HTTP {}", agentDevice.getUniqueId(), status);
      }
    } catch (Exception e) {
      log.error("Could not report device {} to the server: {}", agentDevice.getUniqueId(), e.getMessage());
    }
  }

  /**
   * The devices the cloud server keeps for this agent; empty while unregistered or unreachable.
   */
  public List<AgentDeviceDTO> getReportedDevices() {
    String uuid = agentConfig.getUUID();
    if (uuid == null || agentConfig.getJwtApiKey() == null) {
      return List.of();
    }
    try {
      List<AgentDeviceDTO> list = httpClient.get(ServerURLBuilder.agentDevicesURL(uuid),
          new TypeReference<List<AgentDeviceDTO>>() {}, "Bearer " + agentConfig.getJwtApiKey()).getResponseEntity();
      // A null body counts as no devices.
      return list == null ? List.of() : list;
    } catch (Exception e) {
      log.error("Could not read this agent's devices from the server: {}", e.getMessage());
      return List.of();
    }
  }
}
