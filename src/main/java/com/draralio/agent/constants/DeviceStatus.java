/*
 * Pairs each device power state with its display text, returned by getStatus.
 */
package com.draralio.agent.constants;

public enum DeviceStatus {
  SHUTDOWN("Shutdown"), BOOTED("Booted");

  private final String status;
  DeviceStatus(final String status) {
    this.status = status;
  }

  public String getStatus() {
    return status;
  }
}
