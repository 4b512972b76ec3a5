/*
 * Builds the settings the external upgrade manager needs and writes them as a block-style YAML
 * file at the path PathUtil supplies. construct fills an AgentUpgradeConfig from the server's
 * upgrade details, the agent's configured endpoints and local paths. createUpgradeConfigFile then
 * turns that into a map, dumps it, and returns the written file so its path can go on the
 * manager's command line.
 */
package com.draralio.agent.upgrade;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draralio.agent.arguments.SystemArgumentsService;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.upgrade.config.AgentUpgradeConfig;
import com.draralio.agent.upgrade.dto.AgentUpgradeEntityDTO;
import com.draralio.agent.utils.PathUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class AgentUpgradeConfigService {

    private static final Logger log = LogManager.getLogger(AgentUpgradeConfigService.class);

    protected static File createUpgradeConfigFile(AgentUpgradeEntityDTO upgradeDetails, AgentConfig agentConfig) {
        String filePath = PathUtil.getInstance().getUpgradeManagerConfigFilePath();
        File file = new File(filePath);
        log.debug("Creating upgrade yaml file at {}", filePath);

        AgentUpgradeConfig config = construct(upgradeDetails, agentConfig);
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        // Converting to JSON and back turns the bean into a plain map keyed by its field names, so
        // SnakeYAML writes ordinary keys with no Java type tag; Gson skips null fields by default,
        // so values left unset, such as the starter paths, are left out of the file.
        Map<String, Object> configMap = gson.fromJson(gson.toJson(config), type);

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);

        Yaml yaml = new Yaml(options);
        // FileWriter replaces any existing file, and an IOException is rethrown unchecked, so
        // AgentUpgradeService's catch of Exception reports it as a failed upgrade.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            yaml.dump(configMap, writer);
            log.info("Upgrade config YAML written successfully.");
            return file;
        } catch (IOException e) {
            log.error("Failed to write upgrade config YAML", e);
            throw new RuntimeException("Error writing YAML file", e);
        }
    }

    private static AgentUpgradeConfig construct(AgentUpgradeEntityDTO upgradeDetails, AgentConfig agentConfig) {
        log.debug("Constructing agent upgrade config");
        AgentUpgradeConfig config = new AgentUpgradeConfig();
        config.setTsRootDir(PathUtil.getInstance().getRootPath());
        config.setTsDataDir(PathUtil.getInstance().getDraralioDataPath());

        config.setUpgradePackageDownloadURL(upgradeDetails.getUpgradePackageDownloadUrl());
        config.setPingUrl(agentConfig.getAgentHealthCheckUrl());
        config.setCanStopUrl(agentConfig.getAgentBaseCanStopUrl());
        config.setStopEndpointURL(agentConfig.getAgentStarterStopAgentHttpsUrl());
        config.setStartEndpointURL(agentConfig.getAgentStarterStartAgentHttpsUrl());

        // The stop-PID and start-command entries are set only when the server asks for an agent
        // starter upgrade and the agent is not running in Docker; otherwise they stay null and do
        // not appear in the YAML.
        if (upgradeDetails.getShouldUpgradeAgentStarter() && !SystemArgumentsService.getIsDocker()) {
            config.setStopPidFilePath(PathUtil.getInstance().getAgentStarterPidFilePath());
            config.setStartCommand(PathUtil.getInstance().getAgentStarterBinaryFilePath());
        }

        config.setUpgradeStatusUpdateURL(agentConfig.getUpgradeStatusUpdateURL());
        log.debug("Agent upgrade config created {}", config);
        return config;
    }
}
