/*
 * Runs IosDeviceListener scans over the device list served by IosToolStandIn and checks the
 * container, the recorded device errors and the server's view. Devices listed with plain fields
 * are kept and reported online, while those marked state=locked or state=untrusted get ERR_LOCKED
 * or ERR_TRUST and reach the server not at all. Rewriting devices.txt between scans changes what
 * the next scan sees.
 */
package com.draralio.agent.mobile.ios;

import com.draralio.agent.exception.DeviceExceptionHandler;
import com.draralio.agent.mobile.DeviceReports;
import com.draralio.agent.windows.WinAppsService;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IosDeviceListenerTest {

  @Test
  void listedDevicesAreKeptAndReportedAndLockedOrUntrustedOnesGiveTheirError() throws Exception {
    // Each line gives a udid and then pipe-separated fields; IosToolStandIn writes the text to
    // state/devices.txt.
    IosToolStandIn tool = new IosToolStandIn("""
        A1 | DeviceName=iPhone One | ProductVersion=17.2 | ProductType=iPhone15,4
        B2 | DeviceName=iPad Two | ProductVersion=16.7
        C3 | state=locked
        D4 | state=untrusted
        """);
    DeviceReports reports = new DeviceReports();
    reports.agentConfig.setIosToolPath(tool.path);
    IosDeviceService service = new IosDeviceService(reports.agentConfig, reports.httpClient, new WdaPortManager(),
        new DevImageProxyDownloaderService(reports.agentConfig, reports.httpClient), reports.handler);
    IosDeviceListener listener = new IosDeviceListener(reports.container, service, reports.handler,
        new WinAppsService());

    listener.scan();
    assertEquals("iPhone One", reports.container.getDevice("A1").getName());
    assertEquals("17.2", reports.reported("A1").path("osVersion").asText());
    assertTrue(reports.reported("B2").path("isOnline").asBoolean());
    assertEquals(DeviceExceptionHandler.ERR_LOCKED, reports.container.getAgentDeviceError("C3"));
    assertEquals(DeviceExceptionHandler.ERR_TRUST, reports.container.getAgentDeviceError("D4"));
    // A locked device has its error recorded locally but no node on the server at all.
    assertTrue(reports.reported("C3").isMissingNode());

    // B2 is unplugged and C3 unlocked.
    Files.writeString(tool.state.resolve("devices.txt"), "A1 | DeviceName=iPhone One\nC3 | DeviceName=iPhone Three\n");
    listener.scan();
    // A device dropped from the list is reported offline; the default true makes a missing node
    // fail as well.
    assertFalse(reports.reported("B2").path("isOnline").asBoolean(true));
    assertEquals("iPhone Three", reports.container.getDevice("C3").getName());
    // Once C3 lists as a usable device its earlier locked error is cleared to null.
    assertNull(reports.container.getAgentDeviceError("C3"));
  }
}
