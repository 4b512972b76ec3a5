package com.draralio.agent.mobile.ios;

import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.utils.PathUtil;

import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Copies a device's crash reports into the logs folder, under ios-crash-logs/<result id>/<udid>,
 * where a flare picks them up with the rest of the logs.
 */
@Component
public class IosCrashLogService {
  private static final Logger log = LogManager.getLogger(IosCrashLogService.class);
  private final IosDeviceService iosDeviceService;

  public IosCrashLogService(IosDeviceService iosDeviceService) {
    this.iosDeviceService = iosDeviceService;
  }

  /**
   * Runs on its own thread, so the caller goes on at once; a failure is only logged.
   */
  public void collectCrashLogsAsync(MobileDevice device, String environmentResultId) {
    Thread.ofVirtual().name("ios-crash-logs-" + device.getUniqueId()).start(() -> {
      Path target = Path.of(PathUtil.getInstance().getLogsPath(), "ios-crash-logs", environmentResultId,
          device.getUniqueId());
      try {
        target.toFile().mkdirs();
        iosDeviceService.runTool("crash", "cp", "*", target.toString(), "--udid=" + device.getUniqueId());
        log.info("Crash logs of {} copied to {}", device.getUniqueId(), target);
      } catch (Exception e) {
        log.error("Could not collect crash logs of {}: {}", device.getUniqueId(), e.getMessage());
      }
    });
  }
}
