package com.draralio.agent.mobile;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draralio.agent.CloudStandIn;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.exception.DeviceExceptionHandler;
import com.draralio.agent.http.FileDownloader;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.mappers.MobileDeviceMapperImpl;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.TestEngineConfig;

/**
 * A registered agent's device registry, wired as the context wires it, reporting to the cloud
 * stand-in; the devices the stand-in keeps for the agent are read back.
 */
public class DeviceReports {
  public final CloudStandIn cloud;
  public final AgentConfig agentConfig = new AgentConfig();
  /**
   * This client is also handed to the iOS services, so downloads go through the same client and
   * cache.
   */
  public final HttpClient httpClient = new HttpClient(new FileDownloader());
  public final DeviceContainer container;
  public final DeviceExceptionHandler handler;

  public DeviceReports() throws Exception {
    PathUtil.getInstance().setPathsFromContext();
    cloud = CloudStandIn.get();
    TestEngineConfig.getInstance().setCloudServerUrl(cloud.url);
    // register() returns the agent's unique id first and its JWT API key second.
    String[] agent = cloud.register();
    agentConfig.setUniqueId(agent[0]);
    agentConfig.setJwtApiKey(agent[1]);
    // The container is built after agentConfig holds the registered identity.
    container = new DeviceContainer(agentConfig, httpClient, new MobileDeviceMapperImpl());
    handler = new DeviceExceptionHandler(container);
  }

  /** The device as the stand-in keeps it for this agent; a missing node when never reported. */
  public JsonNode reported(String uniqueId) throws Exception {
    JsonNode agents = new ObjectMapper().readTree(cloud.send("GET", "/_stub/agents", null).body());
    return agents.path(agentConfig.getUniqueId()).path("devices").path(uniqueId);
  }
}
