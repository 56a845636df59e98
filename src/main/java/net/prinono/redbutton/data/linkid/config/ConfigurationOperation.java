/*
 * Serializable value that names one configuration operation by a type string fixed at
 * construction.
 */
package net.prinono.redbutton.data.linkid.config;

import java.io.Serializable;

public class ConfigurationOperation implements Serializable {
    protected final String type;

    public String getType() {
        return type;
    }

    public ConfigurationOperation(String type) {
        this.type = type;

    }
}
