package net.prinono.redbutton.data.linkid.config;

import java.io.Serializable;

import net.prinono.safeonline.sdk.api.ws.config.ConfigurationStatusCode;

/**
 * Outcome of a configuration operation: its status, null until set.
 */
public class ConfigurationResult implements Serializable {

    protected ConfigurationStatusCode status;

    public ConfigurationResult() {
    }

    public ConfigurationStatusCode getStatus() {
        return status;
    }
}
