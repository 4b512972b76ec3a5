/*
 * Boots the full agent context as an agent already registered with CloudStandIn, on free debugger
 * ports. The one test swaps the keystore the cloud serves for one that holds a certificate but no
 * private key, then builds and starts the gRPC server by reflection and checks its port still
 * accepts connections. The cloud's original keystore is put back afterwards.
 */
package com.draralio.agent;

import com.draralio.agent.services.GrpcActivationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The debugger's gRPC server of a registered agent, built with the certificate the cloud stand-in
 * issues.
 */
@SpringBootTest(classes = DraralioAgent.class)
class GrpcActivationServiceTest {
  /**
   * Must match the -storepass given to keytool, since the generated store is opened and the new
   * one saved with it.
   */
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static CloudStandIn cloud;
  private static int debuggerPort;

  @Autowired
  private GrpcActivationService grpcActivationService;

  /**
   * Runs before the context is built, so the agent is registered and its ports are set by the time
   * its beans start.
   */
  @DynamicPropertySource
  static void registeredAgent(DynamicPropertyRegistry registry) throws Exception {
    cloud = CloudStandIn.get();
    cloud.registeredAgent(registry);
    debuggerPort = AgentLifecycleTest.freePort();
    int httpsPort = AgentLifecycleTest.freePort();
    registry.add("agent.debuggerPort", () -> debuggerPort);
    registry.add("agent.debuggerHttpsPort", () -> httpsPort);
  }

  @Test
  void aCertificateWithoutItsKeyLeavesTheServerOnHttp() throws Exception {
    // The stand-in's keystore (made once, then served) replaced by one that holds a certificate
    // alone.
    Path store = cloud.data.resolve("agent-web-server.p12");
    // Kept so the finally block can restore the file, or delete it if there was none.
    byte[] before = Files.exists(store) ? Files.readAllBytes(store) : null;
    Path full = Files.createTempDirectory("keystore").resolve("full.p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
        "-keystore", full.toString(), "-storepass", "changeit").redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // keytool makes an RSA key pair with a self-signed certificate; a non-zero exit fails the test
    // here.
    assertTrue(keytool.waitFor() == 0);
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(new ByteArrayInputStream(Files.readAllBytes(full)), PASSWORD);
    KeyStore certificateOnly = KeyStore.getInstance("PKCS12");
    // load(null, null) makes an empty store, which then gets only the trusted certificate entry
    // and no private key.
    certificateOnly.load(null, null);
    certificateOnly.setCertificateEntry("agent", keyStore.getCertificate("agent"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    certificateOnly.store(bytes, PASSWORD);
    Files.write(store, bytes.toByteArray());
    try {
      // Both private methods are called by reflection, in this order: build the server, then start
      // it.
      ReflectionTestUtils.invokeMethod(grpcActivationService, "initializeServer");
      ReflectionTestUtils.invokeMethod(grpcActivationService, "start");
      assertTrue(AgentLifecycleTest.listening(debuggerPort));
    } finally {
      // Stopping the server and restoring the keystore keeps later tests on the shared server from
      // getting the certificate-only store.
      grpcActivationService.stop();
      if (before == null) {
        Files.delete(store);
      } else {
        Files.write(store, before);
      }
    }
  }
}
