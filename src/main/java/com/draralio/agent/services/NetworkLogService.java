/*
 * Runs network checks for the agent. initialise only performs a reachability check through
 * AgentService with notification turned off. speedTest reads the total bytes sent and received
 * across all OSHI network interfaces, waits for the configured delay, refreshes the interfaces and
 * reads them again. It converts the two differences to Mbps and logs them when either is under 50.
 * The samples and timestamps live in instance fields written by getBytes and read back by
 * speedTest.
 */
package com.draralio.agent.services;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

@Service
public class NetworkLogService {
  private static final Logger log = LogManager.getLogger(NetworkLogService.class);
  private final AgentService agentService;
  /**
   * Sample state shared between speedTest and getBytes; the Prev fields hold the first reading and
   * the Curr fields hold the second.
   */
  private long timeStampPrev;
  private long timeStampCurr;
  private long bytesSentPrev = 0;
  private long bytesRecvPrev = 0;
  private long bytesSentCurr = 0;
  private long bytesRecvCurr = 0;
  // 2 sec delay between samples for speed calculation
  private long delay = 2000;

  public void initialise() {
    log.debug("Starting Network Log Service ...");
    pingServer();
  }

  /**
   * Passes notify=false to the app connection check.
   */
  private void pingServer() {
    Boolean notify = false;
    log.debug("Checking App is Reachable");
    agentService.checkAppConnection(notify);
  }

  private void speedTest() {
    try {
      log.info("Starting Network Speed Test");
      SystemInfo systemInfo = new SystemInfo();
      HardwareAbstractionLayer hardware = systemInfo.getHardware();
      NetworkIF[] networkIFs = hardware.getNetworkIFs().toArray(new NetworkIF[0]);
      boolean isPrev = true;
      // The start timestamp is taken before the first byte reading so the interval covers the
      // whole wait.
      timeStampPrev = System.currentTimeMillis();
      if (networkIFs.length == 0) {
        log.info("Unable to fine Network speed as no network interface found");
        return;
      }
      getBytes(networkIFs, isPrev);
      waitForNetworkTraffic(delay);
      // OSHI counters are snapshots; without updateAttributes the second reading would repeat the
      // first and both speeds would come out as 0.
      for (NetworkIF networkIF : networkIFs) {
        // Get updated data.
        networkIF.updateAttributes();
      }
      timeStampCurr = System.currentTimeMillis();
      getBytes(networkIFs, !isPrev);
      double uploadSpeedMbps =
          getSpeedInMbps(bytesSentCurr, bytesSentPrev, timeStampPrev, timeStampCurr);
      double downloadSpeedMbps =
          getSpeedInMbps(bytesRecvCurr, bytesRecvPrev, timeStampPrev, timeStampCurr);
      // Speeds are logged only when download or upload is below 50 Mbps; faster links produce no
      // output.
      if (downloadSpeedMbps < 50 || uploadSpeedMbps < 50) {
        log.info("Download Speed: " + downloadSpeedMbps + " Mbps");
        log.info("Upload Speed: " + uploadSpeedMbps + " Mbps");
      }
    } catch (Exception e) {
      log.error("Error while collecting Network Details: {}", e.getMessage(), e);
    }
  }

  /**
   * Sums the counters over every interface, then stores the totals in the Prev or Curr fields
   * depending on isPrev.
   */
  private void getBytes(NetworkIF[] networkIFs, boolean isPrev) {
    long bytesRecv = 0;
    long bytesSent = 0;
    for (NetworkIF networkIF : networkIFs) {
      bytesRecv += networkIF.getBytesRecv();
      bytesSent += networkIF.getBytesSent();
    }
    if (isPrev) {
      bytesRecvPrev = bytesRecv;
      bytesSentPrev = bytesSent;
    } else {
      bytesSentCurr = bytesSent;
      bytesRecvCurr = bytesRecv;
    }
  }

  /**
   * Bytes per millisecond are converted to megabits per second: 25,000,000 bytes over 2000 ms
   * gives 25e6*1000*8 / (2000*1e6) = 100 Mbps. The value is rounded to four decimals, and
   * Locale.US keeps the dot separator so parseDouble can read it back.
   */
  private double getSpeedInMbps(long currBytes, long prevBytes, long timeStampPrev, long timeStampCurr) {
    double speed = (double) ((currBytes - prevBytes) * 1000 * 8) / (((timeStampCurr - timeStampPrev) * 1000000));
    return Double.parseDouble(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(speed));
  }

  /**
   * An interruption ends the wait early; it is logged and the second sample is taken anyway.
   */
  private void waitForNetworkTraffic(long delay) {
    try {
      Thread.sleep(delay);
    } catch (Exception e) {
      log.info("Error while waiting for network traffic {}", e.getMessage(), e);
    }
  }

  @Autowired
  public NetworkLogService(final AgentService agentService) {
    this.agentService = agentService;
  }
}
