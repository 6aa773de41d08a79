/*
 * Wraps Log4j loggers, looked up by name or by class, in the bridge's own Logger type.
 */
package com.ralviro.bridge.logging;

import org.apache.logging.log4j.LogManager;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(final String name) {
        // Each call builds a new wrapper, even for a name asked for before.
        return new Logger(LogManager.getLogger(name));
    }

    public static Logger getLogger(final Class<?> clazz) {
        return new Logger(LogManager.getLogger(clazz));
    }
}
