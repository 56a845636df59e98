/*
 * Stand-in for the linkID SDK's authentication steps (the SDK is not served anywhere): the steps
 * that a successful authentication without an assertion can still ask for.
 */
package net.prinono.safeonline.sdk.api.ws.auth;

public enum AuthenticationStep {
    IDENTITY_CONFIRMATION_EXPLICIT,
    IDENTITY_CONFIRMATION_IMPLICIT
}
