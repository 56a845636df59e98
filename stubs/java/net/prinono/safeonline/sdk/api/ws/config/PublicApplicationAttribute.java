/*
 * Stand-in for the linkID SDK's application attribute (the SDK is not served anywhere): an
 * attribute an application asks for, whether it requires it, whether the user rejected it, and
 * its type.
 */
package net.prinono.safeonline.sdk.api.ws.config;

import java.io.Serializable;

public class PublicApplicationAttribute implements Serializable {

    private String name;
    private String friendly;
    private boolean required;
    private boolean rejected;
    private PublicAttributeType attributeType;

    public String getName() {
        return name;
    }

    public String getFriendly() {
        return friendly;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isRejected() {
        return rejected;
    }

    public PublicAttributeType getAttributeType() {
        return attributeType;
    }
}
