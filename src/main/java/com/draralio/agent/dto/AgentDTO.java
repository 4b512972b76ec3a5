/*
 * Carries an agent's settings, host details, browser list and port numbers as a plain data object,
 * and Lombok's @Data generates its getters, setters, equals, hashCode and toString.
 */
package com.draralio.agent.dto;

import com.draralio.agent.browsers.AgentBrowser;
import com.draralio.agent.enums.LogLevel;
import lombok.Data;
import lombok.ToString;

import java.util.List;

@Data
public class AgentDTO {
    private Long id;
    private String uniqueId;
    /**
     * Boxed types are used throughout, so an unset flag or port stays null rather than false or
     * zero, and callers must check for null before unboxing.
     */
    private Boolean enabled;
    private Boolean visibleToAll;
    private Boolean mobileEnabled;
    /**
     * Left out of the generated toString so the key does not show up in printed or logged output,
     * though equals and hashCode still include it.
     */
    @ToString.Exclude
    private String jwtApiKey;
    private String agentVersion;
    private String hostName;
    private Integer os;
    private String osVersion;
    private SystemDTO system;
    private Boolean isRegistered;
    private List<AgentBrowser> browserList;
    private String agentBuild;
    private String ipAddress;
    private Boolean isDocker;
    private Boolean isService;
    private Boolean isInstaller;
    private Boolean isActive;
    private String customBuild;
    private String uftInstallationPath;
    private Boolean sendLogs;
    private Boolean isObsolete;
    private LogLevel logLevel;
    private String drifterVersion;
    private Boolean useChromeForTesting;
    private Integer agentHttpPort;
    private Integer agentHttpsPort;
    private Integer agentDebuggerPort;
    private Integer drifterServerPort;
    private String latestDrifterVersion;
    private Boolean forceUpgradeDrifter;
}
