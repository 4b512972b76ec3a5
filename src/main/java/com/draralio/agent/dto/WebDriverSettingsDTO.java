/*
 * Mutable settings bean for a web driver connection; Lombok @Data generates its accessors, equals
 * and hashCode.
 */
package com.draralio.agent.dto;

import com.draralio.testengine.drivers.WebDriverCapability;
import lombok.Data;

import java.net.URL;
import java.util.List;

@Data
public class WebDriverSettingsDTO {
	private List<WebDriverCapability> webDriverCapabilities;
	private URL webDriverServerUrl;
	private String wsEndpoint;
	private String tenantId;
	private String connectTunnelHostname;
	/**
	 * Boxed Integer, so an unset port stays null rather than zero.
	 */
	private Integer connectTunnelPort;
	private String privateGridUsername;
	private String privateGridPassword;
}
