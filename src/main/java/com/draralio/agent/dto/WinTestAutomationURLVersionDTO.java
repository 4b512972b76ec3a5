/*
 * Holds a version string with its related URLs; Lombok @Data generates accessors.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class WinTestAutomationURLVersionDTO {
    private String zipUrl;
    private String zipSha256Url;
    private String ieRecorderContentScriptUrl;
    private String version;
}
