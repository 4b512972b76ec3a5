/*
 * Performs a platform-dependent hard reset for a test environment. For an iOS mobile app it
 * removes WDA from the device, restarts the iOS tunnel processes and reinstalls WDA for an
 * execution run, then starts crash-log collection in the background. For a Windows app it restarts
 * the WinAppDriver server. Any other application type is only logged.
 */
package com.draralio.agent.services;

import com.draralio.agent.constants.RunType;
import com.draralio.agent.dto.IosWdaResponseDTO;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.mobile.ios.IosCrashLogService;
import com.draralio.agent.mobile.ios.IosDeviceListener;
import com.draralio.agent.mobile.ios.IosDeviceService;
import com.draralio.agent.request.WDAInstallRequest;
import com.draralio.agent.windows.WinAppDriverService;
import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.service.ObjectMapperService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HardResetSessionActionsService {

    private static final Logger log = LogManager.getLogger(HardResetSessionActionsService.class);
    private final IosDeviceService iosDeviceService;
    private final IosCrashLogService iosCrashLogService;
    private final DeviceContainer deviceContainer;
    private final IosDeviceListener iosDeviceListener;
    private final ObjectMapperService objectMapperService;
    private final WinAppDriverService winAppDriverService;

    /**
     * The iOS check runs first. A mobile app on any other platform goes on to the Windows check
     * and, unless that matches, is only logged.
     */
    public void resetSession(EnvironmentEntity environmentEntity) throws DraralioException {

        ApplicationType applicationType = environmentEntity.getApplicationType();
        // getEnvSettings() is read before any branch, so a null value fails the call even for
        // Windows apps.
        Platform platform = environmentEntity.getEnvSettings().getPlatform();

        if (ApplicationType.isMobileApp(applicationType) && Platform.iOS == platform) {
            handleIOSHardResetSession(environmentEntity);
        } else if (ApplicationType.isWindows(applicationType)) {
            handleWindowsLiteHardResetSession();
        } else {
            log.debug("No hard reset session required for application type: {}", applicationType);
        }
    }

    /**
     * The steps run in this fixed order. A failure thrown by any of them stops the rest, so no new
     * WDA is set up and no crash logs are collected.
     */
    private void handleIOSHardResetSession(EnvironmentEntity environmentEntity) throws DraralioException {
        log.info("Starting iOS hard reset session for device UUID: {}", environmentEntity.getAgentDeviceUuid());
        MobileDevice mobileDevice = deviceContainer.getDevice(environmentEntity.getAgentDeviceUuid());
        iosDeviceService.cleanupWda(mobileDevice);
        iosDeviceListener.startIosTunnelProcesses(3);
        iosDeviceService.setupWda(prepareWdaInstallRequest(environmentEntity, mobileDevice));
        // Collection is asynchronous, so the method logs success without waiting for it; the
        // result id serves as its key.
        iosCrashLogService.collectCrashLogsAsync(mobileDevice, String.valueOf(environmentEntity.getEnvironmentResultId()));
        log.info("Successfully completed iOS hard reset session for device UUID: {}", environmentEntity.getAgentDeviceUuid());
    }

    /**
     * The environment's stored WDA details are converted through the object mapper into the DTO
     * shape the install request expects. The run type is always EXECUTION here.
     */
    private WDAInstallRequest prepareWdaInstallRequest(EnvironmentEntity environment, MobileDevice mobileDevice) {
        WDAInstallRequest request = new WDAInstallRequest();
        IosWdaResponseDTO details = objectMapperService.convertValue(environment.getIosWdaDetails(), IosWdaResponseDTO.class);
        request.setRunType(RunType.EXECUTION);
        request.setIosWdaDetails(details);
        request.setMobileDevice(mobileDevice);
        request.setEnvironmentResultId(environment.getEnvironmentResultId());
        return request;
    }

    /**
     * Needs no environment data; the restart covers the whole WinAppDriver server.
     */
    private void handleWindowsLiteHardResetSession() {
        log.info("Starting Windows hard reset session");
        winAppDriverService.restartWinAppDriverServer();
        log.info("Successfully completed Windows hard reset session");
    }

    /**
     * Constructor injection; every collaborator is required.
     */
    @Autowired
    public HardResetSessionActionsService(final IosDeviceService iosDeviceService,
                                          final IosCrashLogService iosCrashLogService,
                                          final DeviceContainer deviceContainer,
                                          final IosDeviceListener iosDeviceListener,
                                          final ObjectMapperService objectMapperService,
                                          final WinAppDriverService winAppDriverService) {
        this.iosDeviceService = iosDeviceService;
        this.iosCrashLogService = iosCrashLogService;
        this.deviceContainer = deviceContainer;
        this.iosDeviceListener = iosDeviceListener;
        this.objectMapperService = objectMapperService;
        this.winAppDriverService = winAppDriverService;
    }
}
