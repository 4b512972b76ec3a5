/*
 * Builds a list of -D JVM options that reproduce the current headless, data directory, proxy and
 * SSL settings. The POSIX variant emits bare entries, and the Windows variant wraps each entry in
 * double quotes. Settings that are unset or false are left out, except TS_IS_HEADLESS and
 * TS_DATA_DIR, which are always emitted.
 */
package com.draralio.agent.arguments;

import com.draralio.agent.utils.PathUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class UpgradeArgumentsService {
    private static final Logger log = LogManager.getLogger(UpgradeArgumentsService.class);

    public static List<String> getPosixSystemArguments() {
        List<String> jvmProperties = new ArrayList<>();

        // Headless and Docker are folded into one flag: a Docker agent with TS_IS_HEADLESS unset
        // gets -DTS_IS_HEADLESS=true, and TS_IS_DOCKER itself is not passed on.
        jvmProperties.add("-DTS_IS_HEADLESS=" + (SystemArgumentsService.getIsHeadless() || SystemArgumentsService.getIsDocker()));

        // With no TS_DATA_DIR, the default data path from PathUtil is written out explicitly, so
        // the option is present either way.
        if (SystemArgumentsService.getTsDataDir() != null) {
            jvmProperties.add("-DTS_DATA_DIR=" + SystemArgumentsService.getTsDataDir());
        } else {
            jvmProperties.add("-DTS_DATA_DIR=" + PathUtil.getInstance().getDraralioDataPath());
        }

        // Proxy settings
        if (SystemArgumentsService.getHttpProxyHost() != null) {
            jvmProperties.add("-Dhttp.proxyHost=" + SystemArgumentsService.getHttpProxyHost());
        }
        if (SystemArgumentsService.getHttpProxyPort() != null) {
            jvmProperties.add("-Dhttp.proxyPort=" + SystemArgumentsService.getHttpProxyPort());
        }
        if (SystemArgumentsService.getHttpsProxyHost() != null) {
            jvmProperties.add("-Dhttps.proxyHost=" + SystemArgumentsService.getHttpsProxyHost());
        }
        if (SystemArgumentsService.getHttpsProxyPort() != null) {
            jvmProperties.add("-Dhttps.proxyPort=" + SystemArgumentsService.getHttpsProxyPort());
        }
        // Boolean flags appear only when true, since a missing property already reads as false.
        if (SystemArgumentsService.getUseJavaSystemProxy()) {
            jvmProperties.add("-Djava.net.useSystemProxies=true");
        }
        if (SystemArgumentsService.getUseTsSystemProxy()) {
            jvmProperties.add("-DTS_USE_SYSTEM_PROXY=true");
        }
        if (SystemArgumentsService.getUseTsAutoDetectProxy()) {
            jvmProperties.add("-DTS_AUTO_DETECT_PROXY=true");
        }

        // Unlike the Windows list, this list does not carry the trust store type.
        if (SystemArgumentsService.getTsDelegateSSLValidation()) {
            jvmProperties.add("-DTS_DELEGATE_SSL_VALIDATION=true");
        }
        log.debug("POSIX JVM properties {}", jvmProperties);
        return jvmProperties;
    }

    public static List<String> getWindowsSystemArguments() {
        List<String> jvmProperties = new ArrayList<>();
        // Each whole -D entry sits inside double quotes, so a value with spaces, such as a data
        // directory under C:\Program Files, stays a single argument.
        jvmProperties.add("\"-DTS_IS_HEADLESS=" + (SystemArgumentsService.getIsHeadless() || SystemArgumentsService.getIsDocker()) + "\"");

        if (SystemArgumentsService.getTsDataDir() != null) {
            jvmProperties.add("\"-DTS_DATA_DIR=" + SystemArgumentsService.getTsDataDir() + "\"");
        } else {
            jvmProperties.add("\"-DTS_DATA_DIR=" + PathUtil.getInstance().getDraralioDataPath() + "\"");
        }

        // Proxy settings
        if (SystemArgumentsService.getHttpProxyHost() != null) {
            jvmProperties.add("\"-Dhttp.proxyHost=" + SystemArgumentsService.getHttpProxyHost() + "\"");
        }
        if (SystemArgumentsService.getHttpProxyPort() != null) {
            jvmProperties.add("\"-Dhttp.proxyPort=" + SystemArgumentsService.getHttpProxyPort() + "\"");
        }
        if (SystemArgumentsService.getHttpsProxyHost() != null) {
            jvmProperties.add("\"-Dhttps.proxyHost=" + SystemArgumentsService.getHttpsProxyHost() + "\"");
        }
        if (SystemArgumentsService.getHttpsProxyPort() != null) {
            jvmProperties.add("\"-Dhttps.proxyPort=" + SystemArgumentsService.getHttpsProxyPort() + "\"");
        }
        if (SystemArgumentsService.getUseJavaSystemProxy()) {
            jvmProperties.add("\"-Djava.net.useSystemProxies=true\"");
        }
        if (SystemArgumentsService.getUseTsSystemProxy()) {
            jvmProperties.add("\"-DTS_USE_SYSTEM_PROXY=true\"");
        }
        if (SystemArgumentsService.getUseTsAutoDetectProxy()) {
            jvmProperties.add("\"-DTS_AUTO_DETECT_PROXY=true\"");
        }
        if (SystemArgumentsService.getTsDelegateSSLValidation()) {
            jvmProperties.add("\"-DTS_DELEGATE_SSL_VALIDATION=true\"");
        }
        // Only this variant passes javax.net.ssl.trustStoreType on, and only when it is set.
        if (SystemArgumentsService.getSslTrustStoreType() != null) {
            jvmProperties.add("\"-Djavax.net.ssl.trustStoreType=" + SystemArgumentsService.getSslTrustStoreType() + "\"");
        }
        log.debug("Windows JVM properties {}", jvmProperties);
        return jvmProperties;
    }
}
