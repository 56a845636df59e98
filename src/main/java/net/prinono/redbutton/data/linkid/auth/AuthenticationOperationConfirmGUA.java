/*
 * Operation of type CONFIRM_GUA with no fields of its own; only its type string is carried.
 */
package net.prinono.redbutton.data.linkid.auth;

public class AuthenticationOperationConfirmGUA
        extends AuthenticationOperation {
    private static final String TYPE = "CONFIRM_GUA";

    public AuthenticationOperationConfirmGUA() {
        super(TYPE);
    }
}
