/*
 * Keeps an args.yml file in the data directory and the JVM system properties in step. It loads the
 * file into a map, copies into that map each system property that is not ignored and differs from
 * the file, fills the JVM with file entries it lacks, and rewrites the file only when the first
 * step changed something. System values win over file values, and file values only fill gaps.
 */
package com.draralio.agent.arguments;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Service
public class SystemArgumentsSyncService {
    private static final Logger log = LogManager.getLogger(SystemArgumentsSyncService.class);
    private static final String ARGUMENT_FILE_NAME = "args.yml";
    /**
     * Neither field is reset between calls, so a second call to sync keeps earlier map entries and
     * an earlier modified flag.
     */
    private final Map<String, Object> properties = new HashMap<>();
    private boolean modified = false;

    /**
     * Any exception, such as malformed YAML, is logged and swallowed so that the caller carries
     * on.
     */
    public void sync() {
        try {
            performSync();
        } catch (Exception e) {
            log.error("Failed to sync system properties with arguments file {}",
                    e.getMessage(), e);
        }
    }

    private void performSync() {
        String dataDir = SystemArgumentsService.getTsDataDir();
        if (dataDir == null) {
            log.error("Skip argument sync: Data directory could not be found");
            return;
        }

        File argsFile = getArgsFile(dataDir);
        createArgsFileIfNotExists(argsFile);
        // File creation logs its own failures rather than throwing, so existence is checked again
        // here before reading.
        if (!argsFile.exists()) {
            log.error("Skip argument sync: Args file could not be created");
            return;
        }

        try (FileInputStream fis = new FileInputStream(argsFile)) {
            loadYaml(fis);
        } catch (IOException e) {
            log.error("Skip argument sync: Failed to load arguments from {}: {}",
                    ARGUMENT_FILE_NAME, e.getMessage(), e);
            return;
        }

        // Order matters: system values update the map first, so the fill-back step only adds keys
        // the JVM does not have.
        syncSystemPropertiesToFile();
        syncFileToSystemProperties();

        if (modified) {
            saveToFile(argsFile);
        }
    }

    // Load YAML into the properties map
    private void loadYaml(InputStream is) {
        Yaml yaml = new Yaml();
        // An empty file loads as null and is skipped; a file whose top level is not a mapping
        // fails the assignment and ends up in the catch in sync.
        Map<String, Object> data = yaml.load(is);
        if (data != null) {
            properties.putAll(data);
        }
    }

    private File getArgsFile(String dataDir) {
        return new File(dataDir, ARGUMENT_FILE_NAME);
    }

    private void createArgsFileIfNotExists(File argsFile) {
        if (argsFile.exists()) {
            return;
        }
        log.info("Arguments file not found. Creating a new one at {}", argsFile.getAbsolutePath());
        // The result of mkdirs is ignored because createNewFile then throws if the directory is
        // still missing.
        argsFile.getParentFile().mkdirs();
        try {
            boolean isCreated = argsFile.createNewFile();
            log.info("Arguments file created {} = {}", argsFile.getAbsolutePath(), isCreated);
        } catch (IOException e) {
            log.error("Failed to create arguments file {}", e.getMessage(), e);
        }
    }

    // Sync system properties to the properties map
    private void syncSystemPropertiesToFile() {
        System.getProperties().forEach((key, value) -> {
            // Values are compared as text against the file's object, so a file entry read as the
            // number 8080 never equals the string 8080 and is stored back as a string.
            if (key instanceof String k && !k.isEmpty() && !isIgnored(k)) {
                String systemValue = System.getProperty(k);
                Object fileValue = properties.get(k);
                if (systemValue != null && !systemValue.equals(fileValue)) {
                    properties.put(k, systemValue);
                    modified = true;
                }
            }
        });
    }

    // Sync arguments file back to system properties
    private void syncFileToSystemProperties() {
        properties.forEach((key, value) -> {
            if (key instanceof String k && !k.isEmpty() && !isIgnored(k)) {
                String systemValue = System.getProperty(k);
                // Non-string YAML values, such as true or 8080, become text through toString.
                String fileValue = value != null ? value.toString() : null;
                // An existing system property is never overwritten; only missing ones are filled
                // from the file.
                if (systemValue == null && fileValue != null) {
                    System.setProperty(k, fileValue);
                }
            }
        });
    }

    // Save the properties map to the YAML file, sorted by key
    private void saveToFile(File file) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        Yaml yaml = new Yaml(options);

        // A TreeMap copy gives a stable, key-sorted order in the written file.
        Map<String, Object> sortedProperties = new TreeMap<>(properties);

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            yaml.dump(sortedProperties, writer);
            log.info("Saved updated arguments to file.");
        } catch (IOException e) {
            log.error("Failed to save arguments to {}: {}", ARGUMENT_FILE_NAME, e.getMessage(), e);
        }
    }

    private boolean isIgnored(String key) {
        // A linear prefix scan over every ignored entry, run once per key.
        return IgnoredSystemProperties.IGNORED_KEYS.stream()
                .anyMatch(key::startsWith);
    }
}
