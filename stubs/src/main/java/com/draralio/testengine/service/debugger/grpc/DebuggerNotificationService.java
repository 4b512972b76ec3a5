// Replaces the maker's test engine library, which cannot be had: a plain stand-in for one of the
// engine's debugger gRPC services. Its messages belong to the engine's debugger protocol, which is
// not known here, so it is registered on the agent's gRPC server with no methods.
package com.draralio.testengine.service.debugger.grpc;

import io.grpc.BindableService;
import io.grpc.ServerServiceDefinition;

public class DebuggerNotificationService implements BindableService {
  @Override
  public ServerServiceDefinition bindService() {
    return ServerServiceDefinition.builder("debugger.DebuggerNotificationService").build();
  }
}
