/*
 * On a hybrid agent, sets the environment's browser version to the newest installed version of its
 * configured browser. The browser name from the settings is parsed into a Browsers constant and
 * mapped to OsBrowserType. That type is then compared with each browser in AgentBrowserService's
 * list, and the version of the highest major version is kept. On other agents the environment is
 * left unchanged.
 */
package com.draralio.agent.services;

import com.draralio.agent.browsers.AgentBrowser;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.testengine.entity.Browsers;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.OsBrowserType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DriversUpdateService {
    private static final Logger log = LogManager.getLogger(DriversUpdateService.class);

    private final AgentBrowserService agentBrowserService;

    private final CommonUtil commonUtil;

    public void syncDrivers(EnvironmentEntity environmentEntity) {
        log.debug("Setting up driver for environment, " + environmentEntity.getName());
        if (commonUtil.isHybridAgent()) {
            var browser = environmentEntity.getEnvSettings().getBrowser();
            // Browsers.valueOf throws IllegalArgumentException for a name that is not a Browsers
            // constant.
            final String maxBrowserVersion = getMaxInstalledBrowserVersion(Browsers.valueOf(browser));
            environmentEntity.getEnvSettings().setBrowserVersion(maxBrowserVersion);
        }
    }

    /**
     * Returns an empty string when no installed browser matches. On equal major versions the later
     * entry wins: for 120.0.1, 119.0.2 and 120.0.5 in that order, the result is 120.0.5.
     */
    private String getMaxInstalledBrowserVersion(OsBrowserType browser) {
        int versionInt = -1;
        String version = "";
        for (AgentBrowser agentBrowser : agentBrowserService.getBrowserList()) {
            if (agentBrowser.getName() == browser) {
                int majorVersion = agentBrowser.getMajorVersion();
                versionInt = Math.max(majorVersion, versionInt);
                if (majorVersion == versionInt) {
                    version = agentBrowser.getVersion();
                }
            }
        }
        return version;
    }

    private String getMaxInstalledBrowserVersion(Browsers browser) {
        final OsBrowserType osBrowserType = getOsBrowserType(browser);
        return getMaxInstalledBrowserVersion(osBrowserType);
    }

    /**
     * Browsers without a case here map to null, and the lookup then compares each browser's name
     * against null.
     */
    private static OsBrowserType getOsBrowserType(Browsers browser) {
        return switch (browser) {
            case GoogleChrome -> OsBrowserType.Chrome;
            case MicrosoftEdge -> OsBrowserType.Edge;
            case MozillaFirefox -> OsBrowserType.Firefox;
            case Safari -> OsBrowserType.Safari;
            case InternetExplorer -> OsBrowserType.InternetExplorer;
            case GoogleChromeForTesting -> OsBrowserType.ChromeForTesting;
            default -> null;
        };
    }

    @Autowired
    public DriversUpdateService(final AgentBrowserService agentBrowserService, final CommonUtil commonUtil) {
        this.agentBrowserService = agentBrowserService;
        this.commonUtil = commonUtil;
    }
}
