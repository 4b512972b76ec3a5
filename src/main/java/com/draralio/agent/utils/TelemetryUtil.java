/*
 * Collects tracing values from Log4j's ThreadContext and run details from an optional environment
 * into a string map for telemetry. Any exception is logged and the map built so far is returned,
 * so entries added after the failing step, including X-TASK-CATEGORY, may be absent.
 */
package com.draralio.agent.utils;

import com.draralio.testengine.entity.EnvironmentEntity;

import java.time.Instant;
import java.util.HashMap;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class TelemetryUtil {

    private static final Logger log = LogManager.getLogger(TelemetryUtil.class);

    public static HashMap<String, String> getMetaDetails(Optional<EnvironmentEntity> environmentEntity, String runType) {

        HashMap<String, String> meta = new HashMap<String, String>();

        try {
            String requestId = ThreadContext.get("X-Request-Id");
            String tenantSchema = ThreadContext.get("X-Tenant-Schema");
            // The origin ID falls back to the current request ID when the thread context lacks
            // one; absent context keys are stored as null values.
            String originRequestId = ThreadContext.get("X-Origin-Request-Id") == null
                                    ? requestId : ThreadContext.get("X-Origin-Request-Id");
            String virtualThread = "true";
            meta.put("X-REQUEST-ID", requestId);
            meta.put("X-ORIGIN-REQUEST-ID", originRequestId);
            meta.put("X-TENANT-SCHEMA", tenantSchema);
            meta.put("X-IS-VIRTUAL-THREAD", virtualThread);
            // The start time is the moment this map is built, written as an ISO-8601 instant.
            meta.put("X-START-TIME", Instant.now().toString());

            if (environmentEntity.isPresent()) {
                EnvironmentEntity env = environmentEntity.get();
                if(env.getRunMetaData() != null){
                    // Run metadata overrides the caller's runType, so an environment that has
                    // metadata always reports ADHOC-RUN or RUN.
                    runType = env.getRunMetaData().getIsAdHocRun() ? "ADHOC-RUN" : "RUN";
                    meta.put("X-EXECUTION-TYPE", env.getRunMetaData().getTriggerType().name());
                }
                meta.put("X-LAB-VENDOR", env.getExecutionLabType().getDispName());
                meta.put("X-TENANT-ID", env.getEnvSettings().getTenantId());
                meta.put("X-APPLICATION-TYPE", env.getApplicationType().getName());
                meta.put("X-ENVIRONMENT-RESULT-ID", env.getEnvironmentResultId().toString());
            }

            meta.put("X-TASK-CATEGORY", runType);
        }catch (Exception e){
            log.error("Error occurred while getting meta data: {}", e.getMessage(), e);
        }
        return meta;
    }
}
