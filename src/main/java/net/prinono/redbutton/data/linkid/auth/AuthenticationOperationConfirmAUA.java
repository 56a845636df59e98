/*
 * Operation of type CONFIRM_AUA with no fields of its own; only its type string is carried.
 */
package net.prinono.redbutton.data.linkid.auth;

public class AuthenticationOperationConfirmAUA extends AuthenticationOperation {
    private static final String TYPE = "CONFIRM_AUA";

    public AuthenticationOperationConfirmAUA() {
        super(TYPE);
    }
}
