// Replaces the maker's test engine library, which cannot be had: a plain stand-in for the service
// that relays the Windows recorder's events to the drifter. The recorder (WinTestAutomation.exe)
// runs only on Windows and its protocol is not known here, so it is registered with no methods.
package com.draralio.testengine.desktop.grpc.server;

import com.draralio.testengine.desktop.grpc.client.WindowsElementRecorderGrpcClient;

import io.grpc.BindableService;
import io.grpc.ServerServiceDefinition;

public class WindowsElementRecorderDrifterEventService implements BindableService {
  private final WindowsElementRecorderGrpcClient client;

  public WindowsElementRecorderDrifterEventService(WindowsElementRecorderGrpcClient client) {
    this.client = client;
  }

  @Override
  public ServerServiceDefinition bindService() {
    return ServerServiceDefinition.builder("desktop.WindowsElementRecorderDrifterEventService").build();
  }
}
