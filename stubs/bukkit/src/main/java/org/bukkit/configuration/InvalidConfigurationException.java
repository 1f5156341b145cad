// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.configuration;

/**
 * Thrown when a configuration's text cannot be read.
 */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
