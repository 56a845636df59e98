/*
 * Stand-in for the linkID SDK's attribute type (the SDK is not served anywhere): the data type of
 * an attribute, whether the user may see it and whether linkID requires it.
 */
package net.prinono.safeonline.sdk.api.ws.config;

import java.io.Serializable;

import net.prinono.safeonline.sdk.api.attribute.DataType;

public class PublicAttributeType implements Serializable {

    private DataType type;
    private boolean userVisible;
    private boolean required;

    public DataType getType() {
        return type;
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    public boolean isRequired() {
        return required;
    }
}
