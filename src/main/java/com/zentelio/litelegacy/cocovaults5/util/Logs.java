/*
 * Routes the plugin's console messages to one java.util.logging Logger: info, success and debug
 * write at INFO, warn at WARNING and error at SEVERE. Debug lines are dropped until setDebug(true)
 * and carry the constructor's name as a prefix.
 */
package com.zentelio.litelegacy.cocovaults5.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The plugin's console output; debug lines only while Debug-Mode is on. */
public final class Logs {

    private final Logger logger;
    private final String name;
    /**
     * Volatile so a setDebug call on one thread is seen by debug calls on any other.
     */
    private volatile boolean debug;

    public Logs(Logger logger, String name) {
        this.logger = logger;
        this.name = name;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void info(String message) {
        logger.info(message);
    }

    /** A finished step worth pointing out. */
    public void success(String message) {
        logger.info("\u2714 " + message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }

    public void debug(String message) {
        if (debug) {
            logger.info("[" + name + " debug] " + message);
        }
    }
}
