/* Stand-in for the Paper server API: thrown when a configuration text is not valid YAML or not a map. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException() {}
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
