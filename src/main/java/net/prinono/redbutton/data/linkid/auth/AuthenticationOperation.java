/*
 * Serializable base for every authentication operation: each subclass passes its own fixed type
 * string to the constructor, and getType returns it.
 */
package net.prinono.redbutton.data.linkid.auth;

import java.io.Serializable;

public abstract class AuthenticationOperation implements Serializable {
    protected final String type;

    public String getType() {
        return type;
    }

    protected AuthenticationOperation(String type) {
        this.type = type;
    }
}
