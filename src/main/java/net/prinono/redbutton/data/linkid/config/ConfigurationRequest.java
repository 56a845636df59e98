/*
 * Serializable holder for a list of configuration operations. The list is null until setOperations
 * stores the caller's list reference as is.
 */
package net.prinono.redbutton.data.linkid.config;

import java.io.Serializable;
import java.util.List;

public class ConfigurationRequest implements Serializable {
    List<ConfigurationOperation> operations;

    public ConfigurationRequest() {
    }

    public List<ConfigurationOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<ConfigurationOperation> operations) {
        this.operations = operations;
    }
}
