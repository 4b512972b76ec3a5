/*
 * Checks the server for a newer agent build and, when one is available, hands the upgrade to a
 * separate upgrade-manager process. A run backs off if executions are active or an earlier manager
 * is still alive, then fetches the upgrade details. Only when upgradeAvailable is true does it
 * download the manager, write its YAML config through AgentUpgradeConfigService and launch it.
 * After the launch AgentUpgradeStopService marks the upgrade as staged, and a failure clears that
 * stage; the outcome is posted through AgentUpgradeStatusService.
 */
package com.draralio.agent.upgrade;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.arguments.SystemArgumentsService;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.services.PIDService;
import com.draralio.agent.upgrade.dto.AgentUpgradeEntityDTO;
import com.draralio.agent.upgrade.enums.AgentUpgradeStatus;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class AgentUpgradeService {

    private static final Logger log = LogManager.getLogger(AgentUpgradeService.class);

    private final HttpClient httpClient;
    private final AgentConfig agentConfig;
    private final AgentUpgradeStopService upgradeStopService;

    /**
     * Both entry points lock this bean, so automatic and manual runs take turns within this
     * instance; force is true only for the manual one.
     */
    public synchronized void performAutomaticUpgrade() {
        performUpgrade(false);
    }

    public synchronized void performManualUpgrade() {
        performUpgrade(true);
    }

    private void performUpgrade(boolean force) {
        if (upgradeStopService.isExecutionInProgress()) {
            log.info("Skipping upgrade scheduled checks - execution in progress");
            return;
        }
        if (isUpgradeInProgress()) {
            log.info("Skipping upgrade scheduled checks - Agent upgrade is already running");
            return;
        }

        AgentUpgradeEntityDTO upgradeDetails = fetchUpgradeDetails(force);
        if (upgradeDetails == null)
            return;

        // Boolean.TRUE.equals treats a missing upgradeAvailable value the same as false.
        if (!Boolean.TRUE.equals(upgradeDetails.getUpgradeAvailable())) {
            logUpgradeStatus(upgradeDetails);
            return;
        }

        handleAgentUpgrade(upgradeDetails);
    }

    public boolean isUpgradeInProgress() {
        // The same PID file path is passed to the manager with --pid-file, so a live process with
        // that PID means an earlier launch is still working; a null PID counts as not in progress.
        String upgradePIDFilePath = PathUtil.getInstance().getUpgradeManagerPidFilePath();
        Long pid = PIDService.getPidFromFile(Paths.get(upgradePIDFilePath));
        if (pid == null) {
            log.debug("No valid PID found. Upgrade is not in progress.");
            return false;
        }

        boolean isProcessRunning = PIDService.isProcessRunning(pid);
        log.debug("Upgrade process with PID {} is {}.", pid, isProcessRunning ? "running" : "not running");
        return isProcessRunning;
    }

    private AgentUpgradeEntityDTO fetchUpgradeDetails(boolean force) {
        try {
            MultiValueMap<String, String> queryParams = constructQueryParams(force);
            String url = ServerURLBuilder.agentUpgradeDetailsURL(agentConfig.getUUID(), queryParams);
            String authHeader = "Bearer " + agentConfig.getJwtApiKey();
            // Any exception, from building the URL through to the request itself, becomes null, so
            // the caller only has to check for null.
            HttpResponse<AgentUpgradeEntityDTO> response = httpClient.get(
                    url, new TypeReference<AgentUpgradeEntityDTO>() {}, authHeader
            );
            log.debug("Upgrade details fetch response status: {}", response.getStatusCode());
            return response.getResponseEntity();
        } catch (Exception e) {
            log.error("Failed to fetch agent upgrade details {}", e.getMessage(), e);
            return null;
        }
    }

    private MultiValueMap<String, String> constructQueryParams(boolean force) {
        MultiValueMap<String, String> queryParameters = new LinkedMultiValueMap<>();
        // Only a Mac that reports aarch64 or arm64 adds arch=arm; for example, a manual check
        // there sends arch=arm, force=true and currentVersion, in that order.
        if (SystemUtils.IS_OS_MAC && ("aarch64".equalsIgnoreCase(SystemUtils.OS_ARCH) || "arm64".equalsIgnoreCase(SystemUtils.OS_ARCH))) {
            queryParameters.add("arch", "arm");
        }
        queryParameters.add("force", String.valueOf(force));
        queryParameters.add("currentVersion", agentConfig.getAgentVersion());
        return queryParameters;
    }

    private void logUpgradeStatus(AgentUpgradeEntityDTO upgradeDetails) {
        String latestVersion = upgradeDetails.getLatestAgentVersion();
        String currentVersion = agentConfig.getAgentVersion();
        // A null latest version is not equal to the current one, so it is logged as a new version
        // being available.
        if (currentVersion.equals(latestVersion)) {
            log.info("Agent is up to date. Version: {}", currentVersion);
        } else {
            log.info("New agent version available. Current: {}, Latest: {}", currentVersion, latestVersion);
        }
    }

    private void handleAgentUpgrade(AgentUpgradeEntityDTO upgradeDetails) {
        // The finally block always posts a status: RUNNING with an empty message after a launch,
        // or FAILURE with the error text; the finally still runs before the return in the catch.
        String message = "";
        AgentUpgradeStatus status = AgentUpgradeStatus.RUNNING;
        try {
            upgradeAgent(upgradeDetails);
        } catch (Exception e) {
            status = AgentUpgradeStatus.FAILURE;
            message = "Failed to upgrade agent - " + e.getMessage();
            log.error(message, e);
            upgradeStopService.clearUpgradeStaged();
            return;
        } finally {
            log.debug("Updating agent upgrade status: {}", status);
            new AgentUpgradeStatusService(httpClient, agentConfig).updateStatus(status, message);
        }
    }

    private void upgradeAgent(AgentUpgradeEntityDTO upgradeDetails) throws IOException {
        String latestVersion = upgradeDetails.getLatestAgentVersion();
        String currentVersion = agentConfig.getAgentVersion();
        log.info("Upgrading agent version from {} to {}", currentVersion, latestVersion);

        // The order matters: the binary is downloaded and made executable before it is run, and
        // the config file must exist first because its path is a command argument.
        String downloadUrl = upgradeDetails.getUpgradeManagerDownloadUrl();
        String upgradeManagerBinaryFilePath = PathUtil.getInstance().getUpgradeManagerBinaryFilePath();
        downloadUpgradeManager(downloadUrl, upgradeManagerBinaryFilePath);

        new File(upgradeManagerBinaryFilePath).setExecutable(true);

        File upgradeConfigFile = AgentUpgradeConfigService.createUpgradeConfigFile(upgradeDetails, agentConfig);

        List<String> command = createUpgradeCommand(upgradeManagerBinaryFilePath, upgradeConfigFile.getAbsolutePath());
        runUpgradeManager(command);

        // Reached only after the process has started; an earlier exception skips this, and
        // handleAgentUpgrade clears the stage.
        upgradeStopService.markUpgradeStaged();
    }

    private void downloadUpgradeManager(String url, String downloadFilePath) throws IOException {
        try {
            httpClient.downloadFile(url, downloadFilePath);
        } catch (IOException e) {
            log.error("Failed to download upgrade Manager {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Gives, for example, [binary, --pid-file, pid path, --config, config path,
     * --delegate-ssl-validation, false].
     */
    private List<String> createUpgradeCommand(String binFilePath, String configFilePath) {
        List<String> command = new ArrayList<>();
        command.add(binFilePath);
        command.add("--pid-file");
        command.add(PathUtil.getInstance().getUpgradeManagerPidFilePath());
        command.add("--config");
        command.add(configFilePath);
        command.add("--delegate-ssl-validation");
        command.add(SystemArgumentsService.getTsDelegateSSLValidation() ? "true" : "false");
        return command;
    }

    private void runUpgradeManager(List<String> command) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        injectProxy(processBuilder);
        processBuilder.inheritIO();
        // start does not wait for the manager to finish; the agent goes on at once while the child
        // writes to this process's stdout and stderr.
        processBuilder.start();
        log.info("Upgrade Manager started with command: {}", String.join(" ", command));
    }

    private void injectProxy(ProcessBuilder processBuilder) {
        // environment() begins as a copy of this process's environment, so only the proxy
        // variables below are added or replaced for the child.
        Map<String, String> env = processBuilder.environment();
        String proxyScheme = "http";

        String httpProxy = SystemArgumentsService.getHttpProxyHost();
        String httpPort = SystemArgumentsService.getHttpProxyPort();
        String httpUser = SystemArgumentsService.getHttpProxyUsername();
        String httpPass = SystemArgumentsService.getHttpProxyPassword();
        if (httpProxy != null) {
            StringBuilder proxyValue = new StringBuilder(proxyScheme + "://");
            if (httpUser != null && httpPass != null) {
                proxyValue.append(httpUser).append(":").append(httpPass).append("@");
            }
            proxyValue.append(httpProxy);
            if (httpPort != null) {
                proxyValue.append(":").append(httpPort);
            }
            env.put("HTTP_PROXY", proxyValue.toString());
        }

        String httpsProxy = SystemArgumentsService.getHttpsProxyHost();
        String httpsPort = SystemArgumentsService.getHttpsProxyPort();
        String httpsUser = SystemArgumentsService.getHttpsProxyUsername();
        String httpsPass = SystemArgumentsService.getHttpsProxyPassword();
        if (httpsProxy != null) {
            // The HTTPS value also uses the http scheme, because proxyScheme is shared.
            StringBuilder proxyValue = new StringBuilder(proxyScheme + "://");
            if (httpsUser != null && httpsPass != null) {
                proxyValue.append(httpsUser).append(":").append(httpsPass).append("@");
            }
            proxyValue.append(httpsProxy);
            if (httpsPort != null) {
                proxyValue.append(":").append(httpsPort);
            }
            env.put("HTTPS_PROXY", proxyValue.toString());
        }

        String noProxy = System.getProperty("http.nonProxyHosts");
        if (noProxy != null) {
            // Java separates non-proxy hosts with '|' but NO_PROXY uses commas, so
            // localhost|*.internal becomes localhost,*.internal.
            env.put("NO_PROXY", noProxy.replace('|', ','));
        }
    }

    @Autowired
    public AgentUpgradeService(final HttpClient httpClient,
                               final AgentConfig agentConfig,
                               final AgentUpgradeStopService upgradeStopService) {
        this.httpClient = httpClient;
        this.agentConfig = agentConfig;
        this.upgradeStopService = upgradeStopService;
    }
}
