/*
 * Serves gRPC calls for certificate retrieval, health status, a client handshake, and opening the
 * registration page in a browser. Each call sends one message and then completes. The exception is
 * a handshake that fails with a DraralioException, which is reported through onError instead.
 * Reads go to the shared AgentConfig, AgentWebServer, upgrade and download services. Only the
 * handshake writes: it stores the client's version and port in AgentConfig, saves the config, and
 * sets a JVM system property.
 */
package com.draralio.agent.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.proto.agent.AgentHomeServiceGrpc;
import com.proto.agent.AgentResponse;
import com.proto.agent.CertificateResponse;
import com.proto.agent.DrifterDetails;
import com.proto.agent.Status;
import com.proto.agent.StatusResponse;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.services.CFTDownloadService;
import com.draralio.agent.upgrade.AgentUpgradeService;
import com.draralio.agent.utils.BrowserUtil;
import com.draralio.agent.utils.NetworkReachabilityService;
import com.draralio.agent.utils.PathUtil;
import com.draralio.agent.utils.SystemUtil;
import com.draralio.agent.ws.server.AgentWebServer;

import io.grpc.stub.StreamObserver;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AgentHomeService extends AgentHomeServiceGrpc.AgentHomeServiceImplBase {

    private static final Logger log = LogManager.getLogger(AgentHomeService.class);
    private final AgentConfig agentConfig;
    private final AgentWebServer agentWebServer;
    private final AgentUpgradeService upgradeService;
    private final NetworkReachabilityService networkReachabilityService;
    private final CFTDownloadService cftDownloadService;

    /**
     * Dependencies are passed in directly, with no injection annotation, so whoever registers this
     * gRPC service has to construct it.
     */
    public AgentHomeService(AgentConfig agentConfig, AgentWebServer agentWebServer, AgentUpgradeService upgradeService, NetworkReachabilityService networkReachabilityService, CFTDownloadService cftDownloadService) {
        this.agentConfig = agentConfig;
        this.agentWebServer = agentWebServer;
        this.upgradeService = upgradeService;
        this.networkReachabilityService = networkReachabilityService;
        this.cftDownloadService = cftDownloadService;
    }

    @Override
    public void getCertificate(Empty request, StreamObserver<CertificateResponse> responseObserver) {
        log.info("Received request for Certificate");
        // ByteString.copyFrom copies the certificate and key byte arrays into immutable protobuf
        // values.
        CertificateResponse response = CertificateResponse.newBuilder()
                .setCertificate(ByteString.copyFrom(agentWebServer.getCertificate()))
                .setKey(ByteString.copyFrom(agentWebServer.getKey()))
                .build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void getHealthStatus(Empty request, StreamObserver<StatusResponse> responseObserver) {
        log.info("Received request for health check");
        // Generated protobuf setters reject null strings, so a missing latest version is sent as
        // an empty string.
        String latestDrifterVersion = agentConfig.getLatestDrifterVersion();
        StatusResponse response = StatusResponse.newBuilder()
            .setIsActive(Boolean.parseBoolean(agentConfig.getIsActive()))
            .setIsUpgradeInProgress(upgradeService.isUpgradeInProgress())
            .setType(Status.SUCCESSFUL)
            .setCftDownloadStatus(cftDownloadService.getCFTDownloadStatus())
            .setLatestDrifterVersion(latestDrifterVersion != null ? latestDrifterVersion : "")
            .setForceUpgradeDrifter(Boolean.TRUE.equals(agentConfig.getForceUpgradeDrifter()))
            .build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void performHandshake(DrifterDetails drifterDetails, StreamObserver<AgentResponse> responseObserver) {
        log.info("Received request for agent and drifter handshake: {}", drifterDetails);
        String drifterServerPort = null;
        try {
            // If either the agent UUID or the client version is blank, a FAILED response is sent
            // and nothing is stored or saved.
            if (StringUtils.isBlank(agentConfig.getUUID()) || StringUtils.isBlank(drifterDetails.getVersion())) {
                AgentResponse agentUuidResponse = AgentResponse.newBuilder().setType(Status.FAILED).build();
                responseObserver.onNext(agentUuidResponse);
                responseObserver.onCompleted();
                return;
            }
            // The version is stored before the port is parsed. A bad port string therefore leaves
            // the new version set in memory but unsaved.
            agentConfig.setDrifterVersion(drifterDetails.getVersion());
            // With no port supplied, the stored port is left unchanged and the response carries an
            // empty port string.
            if (drifterDetails.getServerPort() != null && !drifterDetails.getServerPort().isEmpty()) {
                drifterServerPort = drifterDetails.getServerPort();
                // Integer.valueOf throws NumberFormatException on a non-numeric port. That is not
                // a DraralioException, so it escapes the catch below and onError is never called.
                agentConfig.setDrifterServerPort(Integer.valueOf(drifterServerPort));
                // Exposes the port JVM-wide under this property key, so other code can read it
                // without going through AgentConfig.
                System.setProperty("draralio.drifter.port", drifterServerPort);
            }
            // The updated version and port are persisted before the response is built. A
            // DraralioException anywhere in this block skips the response and goes to onError.
            agentConfig.saveConfig();
            AgentResponse agentUuidResponse = AgentResponse.newBuilder()
                .setHostName(SystemUtil.getComputerName())
                .setOs(SystemUtil.getSystemOsType().getValue())
                .setOsVersion(SystemUtil.getOsVersion())
                .setAgentVersion(agentConfig.getAgentVersion())
                .setJwtApiKey(agentConfig.getJwtApiKey())
                .setIsRegistered(agentConfig.getRegistered())
                .setUniqueId(agentConfig.getUUID())
                .setIpAddress(SystemUtil.getIpAddress())
                .setIsInstaller(new File(PathUtil.getInstance().getRootPath() + File.separator + "installer").exists())
                .setServerUrl(agentConfig.getServerUrl())
                .setIsActive(Boolean.parseBoolean(agentConfig.getIsActive()))
                .setHttpPort(agentWebServer.getDefaultHttpPort())
                .setHttpsPort(agentWebServer.getDefaultHttpsPort())
                .setDebuggerPort(agentConfig.getDebuggerPort().toString())
                .setDrifterServerPort(drifterServerPort != null ? drifterServerPort : "")
                .setType(Status.SUCCESSFUL)
                .build();
            responseObserver.onNext(agentUuidResponse);
            responseObserver.onCompleted();
        } catch (DraralioException e) {
            log.error("Agent and drifter handshake has failed. {}", e.getMessage(), e);
            responseObserver.onError(e);
        }
    }

    @Override
    public void openAgentRegistrationPage(Empty request, StreamObserver<Empty> responseObserver) {
        log.info("Received request for open registration page");
        // A null result from the reachability check means the HTTPS registration URL can be
        // reached; any error string makes the call fall back to the HTTP URL.
        String error = networkReachabilityService.checkUrlReachable(agentWebServer.getAgentRegistrationHttpsUrl());
        String registerURL = (error == null) ? agentWebServer.getAgentRegistrationHttpsUrl() : agentWebServer.getAgentRegistrationHttpUrl();
        log.info("Register url: {}", registerURL);
        BrowserUtil.openBrowser(registerURL);
        // An empty reply is sent whatever the browser launch did, so the caller gets no signal
        // about whether a page actually opened.
        responseObserver.onNext(Empty.newBuilder().build());
        responseObserver.onCompleted();
    }
}
