/*
 * Stand-in for the linkID SDK's attribute group (the SDK is not served anywhere): a friendly name
 * and the attributes shown under it.
 */
package net.prinono.safeonline.sdk.api.ws.config;

import java.io.Serializable;
import java.util.List;

public class ApplicationAttributeGroup implements Serializable {

    private String friendly;
    private List<PublicApplicationAttribute> attributes;

    public String getFriendly() {
        return friendly;
    }

    public List<PublicApplicationAttribute> getAttributes() {
        return attributes;
    }
}
