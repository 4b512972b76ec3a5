/*
 * Carries the extension URL, the separate Firefox extension URL and the version as a mutable bean.
 * Lombok's @Data generates only the methods a class does not already declare, so every accessor,
 * equals, hashCode and toString written out here is the one actually used. Equality and hashing
 * cover all three fields, and null is handled for each of them.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class AccessibilityTestExtensionDetailsDTO {
    private String extensionUrl;
    private String firefoxExtensionUrl;
    private String version;
    
    public String getExtensionUrl() {
        return extensionUrl;
    }
    
    public String getFirefoxExtensionUrl() {
        return firefoxExtensionUrl;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setExtensionUrl(final String extensionUrl) {
        this.extensionUrl = extensionUrl;
    }
    
    public void setFirefoxExtensionUrl(final String firefoxExtensionUrl) {
        this.firefoxExtensionUrl = firefoxExtensionUrl;
    }
    
    public void setVersion(final String version) {
        this.version = version;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AccessibilityTestExtensionDetailsDTO)) return false;
        final AccessibilityTestExtensionDetailsDTO other = (AccessibilityTestExtensionDetailsDTO) o;
        if (!other.canEqual(this)) return false;
        final Object this$extensionUrl = this.getExtensionUrl();
        final Object other$extensionUrl = other.getExtensionUrl();
        if (this$extensionUrl == null ? other$extensionUrl != null : !this$extensionUrl.equals(other$extensionUrl))
            return false;
        final Object this$firefoxExtensionUrl = this.getFirefoxExtensionUrl();
        final Object other$firefoxExtensionUrl = other.getFirefoxExtensionUrl();
        if (this$firefoxExtensionUrl == null ? other$firefoxExtensionUrl != null : !this$firefoxExtensionUrl.equals(other$firefoxExtensionUrl))
            return false;
        final Object this$version = this.getVersion();
        final Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
        return true;
    }
    
    /**
     * A subclass overrides this to refuse equality with plain instances of this class, which keeps
     * a.equals(b) and b.equals(a) consistent.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AccessibilityTestExtensionDetailsDTO;
    }
    
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $extensionUrl = this.getExtensionUrl();
        result = result * PRIME + ($extensionUrl == null ? 43 : $extensionUrl.hashCode());
        final Object $firefoxExtensionUrl = this.getFirefoxExtensionUrl();
        result = result * PRIME + ($firefoxExtensionUrl == null ? 43 : $firefoxExtensionUrl.hashCode());
        final Object $version = this.getVersion();
        result = result * PRIME + ($version == null ? 43 : $version.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        // A null field is printed as the text "null", so an unset value cannot be told apart from
        // the literal string "null".
        return "AccessibilityTestExtensionDetailsDTO(extensionUrl=" + this.getExtensionUrl() + ", firefoxExtensionUrl=" + this.getFirefoxExtensionUrl() + ", version=" + this.getVersion() + ")";
    }
}
