package com.draralio.agent.services;

import com.draralio.agent.browsers.AgentBrowser;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.testengine.entity.EnvSettings;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.OsBrowserType;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DriversUpdateServiceTest {

  @Test
  void executionIsPinnedToTheNewestInstalledVersionOfItsOwnBrowser() {
    List<AgentBrowser> installed = List.of(browser(OsBrowserType.Chrome, "120.0.1"),
        browser(OsBrowserType.Chrome, "122.0.3"), browser(OsBrowserType.Firefox, "130.0"),
        browser(OsBrowserType.Chrome, "121.0.9"));
    AgentBrowserService browsers = new AgentBrowserService(null, null) {
      @Override
      public List<AgentBrowser> getBrowserList() {
        return installed;
      }
    };
    CommonUtil commonUtil = new CommonUtil() {
      @Override
      public boolean isHybridAgent() {
        return true;
      }
    };
    DriversUpdateService service = new DriversUpdateService(browsers, commonUtil);

    assertEquals("122.0.3", pinned(service, "GoogleChrome"));
    assertEquals("", pinned(service, "Safari"));
  }

  private static String pinned(DriversUpdateService service, String browser) {
    EnvironmentEntity environment = new EnvironmentEntity();
    environment.setEnvSettings(new EnvSettings());
    environment.getEnvSettings().setBrowser(browser);
    service.syncDrivers(environment);
    return environment.getEnvSettings().getBrowserVersion();
  }

  private static AgentBrowser browser(OsBrowserType type, String version) {
    AgentBrowser browser = new AgentBrowser();
    browser.setName(type);
    browser.setVersion(version);
    browser.setMajorVersion(Integer.parseInt(version.substring(0, version.indexOf('.'))));
    return browser;
  }
}
