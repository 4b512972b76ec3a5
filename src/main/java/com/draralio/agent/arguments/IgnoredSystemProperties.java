/*
 * Holds the key prefixes that argument syncing leaves out, so JVM, OS, logging and registration
 * properties are neither written to nor read back from the arguments file.
 */
package com.draralio.agent.arguments;

import java.util.Set;

public final class IgnoredSystemProperties {
    private IgnoredSystemProperties() {
    }

    /**
     * Each entry is matched with startsWith, so an entry ending in a dot covers a whole namespace,
     * while one like java.version also catches any longer key beginning with that text, such as
     * java.version.date.
     */
    public static final Set<String> IGNORED_KEYS = Set.of(
            // java environmental keys
            "apple.", "awt.", "com.sun.", "jboss.", "jetty.", "kotlinx.",
            "org.jboss.", "reactor.", "spring.", "sun.", "wrapper.",
            "java.awt.", "java.class.",

            // java specific keys
            "java.home", "java.io.", "java.library.path", "java.protocol.handler.pkgs",
            "java.rmi.", "java.runtime.", "java.specification.", "java.vendor",
            "java.version", "java.vm.",

            // os specific keys
            "os.",
            "user.",
            "file.",
            "line.separator",
            "path.separator",
            "PID",

            // Specific system based
            "jdk.debug", "management.endpoints", "native.encoding",
            "CONSOLE_LOG_CHARSET", "FILE_LOG_CHARSET", "stderr.",
            "stdout.",
            "log4j2.",

            // Draralio System Registration
            "TS_ACTIVATION_KEY",
            "TS_AUTO_REGISTRATION_HTTP_PORT",
            "TS_AUTO_REGISTRATION_HTTPS_PORT",
            "TS_AUTO_REGISTRATION_KEY",
            "TS_AUTO_REGISTRATION_TITLE"
    );
}
