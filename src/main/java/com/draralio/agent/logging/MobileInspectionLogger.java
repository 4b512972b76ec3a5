package com.draralio.agent.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * This class is responsible for logging the mobile inspection data.
 */

@SuppressWarnings("unused")
public final class MobileInspectionLogger extends ExtendedLoggerWrapper {
    /**
     * Wraps a Log4j logger and adds two custom levels, with every event tagged by
     * MOBILE_INSPECTION_LOG_MARKER.
     */
    private static final long serialVersionUID = 75525381968501L;
    /**
     * Passed as the caller's class name so that location info points past this wrapper to the real
     * caller.
     */
    private static final String FQCN = MobileInspectionLogger.class.getName();
    /**
     * In Log4j a lower number is more severe: DEBUG is 500 and ERROR is 200. At 499 this level is
     * on at a DEBUG threshold but off at INFO (400).
     */
    private static final Level MOBILE_DEBUG = Level.forName("MOBILE_DEBUG", 499);
    /**
     * At 199 this level is just more severe than ERROR, so it is on whenever ERROR is.
     */
    private static final Level MOBILE_ERROR = Level.forName("MOBILE_ERROR", 199);
    private static final Marker MOBILE_INSPECTION_LOG_MARKER = MarkerManager.getMarker("MOBILE_INSPECTION_LOG_MARKER");
    private final ExtendedLoggerWrapper logger;

    /**
     * Instantiates a new Mobile inspection logger.
     */
    private MobileInspectionLogger(final Logger logger) {
        // The cast fails with ClassCastException if the given logger is not an AbstractLogger.
        super((AbstractLogger) logger, logger.getName(), logger.getMessageFactory());
        this.logger = this;
    }

    /**
     * Create mobile inspection logger mobile inspection logger.
     *
     * @return the mobile inspection logger
     */
    public static MobileInspectionLogger create() {
        // Named after the calling class.
        final Logger wrapped = LogManager.getLogger();
        return new MobileInspectionLogger(wrapped);
    }

    /**
     * Create mobile inspection logger mobile inspection logger.
     *
     * @param clazz the clazz
     * @return the mobile inspection logger
     */
    public static MobileInspectionLogger create(Class<?> clazz) {
        final Logger wrapped = LogManager.getLogger(clazz);
        return new MobileInspectionLogger(wrapped);
    }

    /**
     * Mobile debug.
     *
     * @param message the message
     * @param params  the params
     */
    public void mobileDebug(final String message, final Object... params) {
        logIfEnabled(MOBILE_DEBUG, message, params);
    }

    /**
     * Mobile error.
     *
     * @param message the message
     * @param params  the params
     */
    public void mobileError(final String message, final Object... params) {
        logIfEnabled(MOBILE_ERROR, message, params);
    }

    /**
     * Log if enabled.
     *
     * @param level   the level
     * @param message the message
     * @param params  the params
     */
    public void logIfEnabled(Level level, final String message, final Object... params) {
        // With no params the message goes through as the argument of "{}", so any braces in it are
        // printed as they are, not treated as placeholders.
        if(params == null || params.length == 0) {
            logger.logIfEnabled(FQCN, level, MOBILE_INSPECTION_LOG_MARKER, "{}", message);
            return;
        }
        logger.logIfEnabled(FQCN, level, MOBILE_INSPECTION_LOG_MARKER, message, params);

    }


    /**
     * Returns the level name "MOBILE_DEBUG", for matching by level name.
     */
    public static String getDebugLevelText() {
        return MOBILE_DEBUG.toString();
    }

    public static String getErrorLevelText() {
        return MOBILE_ERROR.toString();
    }
}
