// Replaces the maker's test engine library, which cannot be had: a plain stand-in for the client
// of the Windows recorder (WinTestAutomation.exe), which runs only on Windows. It connects to
// nothing, so the agent's context builds on every machine.
package com.draralio.testengine.desktop.grpc.client;

import org.springframework.stereotype.Component;

@Component
public class WindowsElementRecorderGrpcClient {
}
