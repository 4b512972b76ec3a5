/*
 * Drives AndroidDeviceListener with Mockito IDevice mocks against a DeviceReports registry, then
 * checks both the local DeviceContainer and what the CloudStandIn server keeps for the agent.
 * Connect and disconnect reports can reach the server after the listener call returns, so until
 * polls the server before those assertions. The first test walks devices through initial sync,
 * connect, disconnect and shutdown; the second feeds handleState an online and then an offline
 * state for one serial.
 */
package com.draralio.agent.mobile.android;

import com.android.ddmlib.IDevice;
import com.draralio.agent.dto.AgentDeviceDTO;
import com.draralio.agent.exception.DeviceExceptionHandler;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.mappers.MobileDeviceMapperImpl;
import com.draralio.agent.mobile.DeviceReports;
import com.draralio.agent.mobile.MobileDevice;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class AndroidDeviceListenerTest {

  /**
   * Name, SDK level and model are fixed for every mock; only the serial and online state vary, and
   * isOffline is always the negation of isOnline.
   */
  private static IDevice device(String serial, boolean online) {
    IDevice device = mock(IDevice.class);
    when(device.getSerialNumber()).thenReturn(serial);
    when(device.getName()).thenReturn("google-pixel_7-" + serial);
    when(device.getProperty("ro.build.version.sdk")).thenReturn("35");
    when(device.getProperty("ro.product.model")).thenReturn("Pixel 7");
    when(device.isOnline()).thenReturn(online);
    when(device.isOffline()).thenReturn(!online);
    return device;
  }

  private static void until(DeviceReports reports, String uniqueId, boolean online) throws Exception {
    // Polls up to 50 times at 100 ms, about five seconds, until the reported isOnline equals the
    // wanted value; a missing node reads as the opposite of the wanted value, so the loop keeps
    // waiting. It returns quietly on timeout, leaving the assertion that follows to fail.
    for (int i = 0; i < 50 && reports.reported(uniqueId).path("isOnline").asBoolean(!online) != online; i++) {
      Thread.sleep(100);
    }
  }

  @Test
  void devicesAreKeptAndReportedUntilTheyGoAndTheAgentStops() throws Exception {
    DeviceReports reports = new DeviceReports();
    AndroidDeviceListener listener = new AndroidDeviceListener(reports.container, new MobileDeviceMapperImpl(),
        reports.handler);
    // A device the server still shows online from an earlier run.
    AgentDeviceDTO stale = new AgentDeviceDTO();
    stale.setUniqueId("OLD1");
    stale.setOsName(MobileDevice.ANDROID);
    stale.setIsOnline(true);
    reports.container.reportDevice(stale);
    listener.syncInitialDeviceStatus();
    // After the initial sync the server must show OLD1 offline; the default true makes a missing
    // node fail the check too.
    assertFalse(reports.reported("OLD1").path("isOnline").asBoolean(true));

    listener.deviceConnected(device("S1", true));
    listener.deviceConnected(device("S2", true));
    // Waits on the later device only; the S1 assertions that follow rely on its report having
    // arrived as well.
    until(reports, "S2", true);
    assertEquals("Pixel 7", reports.container.getDevice("S1").getProductModel());
    assertEquals("Android", reports.reported("S1").path("osName").asText());
    assertTrue(reports.reported("S2").path("isOnline").asBoolean());

    listener.deviceDisconnected(device("S1", true));
    until(reports, "S1", false);
    assertFalse(reports.reported("S1").path("isOnline").asBoolean(true));
    // A disconnected device is gone from the container: getDevice throws rather than returning
    // null.
    assertThrows(DraralioException.class, () -> reports.container.getDevice("S1"));

    // Shutdown is checked with no polling, so the offline report and the emptied container are
    // expected as soon as the call returns.
    listener.updateDeviceStatusOnShutDown();
    assertFalse(reports.reported("S2").path("isOnline").asBoolean(true));
    assertTrue(reports.container.getDevices().isEmpty());
  }

  @Test
  void aDeviceGoingOfflineIsDroppedWithAnUnstableUsbError() throws Exception {
    DeviceReports reports = new DeviceReports();
    AndroidDeviceListener listener = new AndroidDeviceListener(reports.container, new MobileDeviceMapperImpl(),
        reports.handler);
    listener.handleState(device("S3", true));
    // The same serial seen offline after online is dropped, tagged ERR_USB_UNSTABLE and shown
    // offline on the server.
    listener.handleState(device("S3", false));
    assertThrows(DraralioException.class, () -> reports.container.getDevice("S3"));
    assertEquals(DeviceExceptionHandler.ERR_USB_UNSTABLE, reports.container.getAgentDeviceError("S3"));
    assertFalse(reports.reported("S3").path("isOnline").asBoolean(true));
  }
}
