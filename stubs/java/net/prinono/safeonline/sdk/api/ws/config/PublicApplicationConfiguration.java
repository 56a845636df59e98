/*
 * Stand-in for the linkID SDK's public application configuration (the SDK is not served
 * anywhere): an application's name, its friendly name and its attribute groups.
 */
package net.prinono.safeonline.sdk.api.ws.config;

import java.io.Serializable;
import java.util.List;

public class PublicApplicationConfiguration implements Serializable {

    private String name;
    private String friendlyName;
    private List<ApplicationAttributeGroup> groups;

    public String getName() {
        return name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public List<ApplicationAttributeGroup> getGroups() {
        return groups;
    }
}
