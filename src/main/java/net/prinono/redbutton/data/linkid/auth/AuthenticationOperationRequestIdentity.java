/*
 * Operation of type REQUEST_IDENTITY with no fields of its own; only its type string is carried.
 */
package net.prinono.redbutton.data.linkid.auth;

public class AuthenticationOperationRequestIdentity extends AuthenticationOperation {
    private static final String TYPE = "REQUEST_IDENTITY";

    public AuthenticationOperationRequestIdentity() {
        super(TYPE);
    }
}
