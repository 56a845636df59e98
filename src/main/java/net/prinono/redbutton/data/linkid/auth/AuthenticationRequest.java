/*
 * Serializable container for an ordered list of authentication operations of mixed subtypes; each
 * element reports its own type through getType.
 */
package net.prinono.redbutton.data.linkid.auth;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class AuthenticationRequest implements Serializable {
    /**
     * Package-private, so classes in this package can also reach the list directly.
     */
    List<AuthenticationOperation> operations;

    public List<AuthenticationOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<AuthenticationOperation> operations) {
        this.operations = operations;
    }

    /**
     * Stores the given list as is, so a null list stays null.
     */
    public AuthenticationRequest(List<AuthenticationOperation> operations) {
        this.operations = operations;
    }

    /**
     * Starts with an empty LinkedList that callers can add operations to.
     */
    public AuthenticationRequest() {
        operations = new LinkedList<AuthenticationOperation>();
    }
}
