/*
 * Stand-in for the linkID SDK's authentication status codes (the SDK is not served anywhere).
 * Written from RedButton's callers: the constants they switch on, each with its own URN, which is
 * how the codes travel in JSON.
 */
package net.prinono.safeonline.sdk.api.ws.auth;

public enum AuthenticationStatusCode {

    SUCCESS("urn:net:lin-k:safe-online:ws:auth:status:Success"),
    SUBJECT_NOT_FOUND("urn:net:lin-k:safe-online:ws:auth:status:SubjectNotFound"),
    SUBJECT_ALREADY_EXISTS("urn:net:lin-k:safe-online:ws:auth:status:SubjectAlreadyExists"),
    AUTHENTICATION_FAILED("urn:net:lin-k:safe-online:ws:auth:status:AuthenticationFailed"),
    INVALID_CREDENTIALS("urn:net:lin-k:safe-online:ws:auth:status:InvalidCredentials");

    private final String urn;

    AuthenticationStatusCode(String urn) {
        this.urn = urn;
    }

    public String getURN() {
        return urn;
    }

    /**
     * @return the code with the given URN, or null when none has it.
     */
    public static AuthenticationStatusCode ofURN(String urn) {
        for (AuthenticationStatusCode code : values())
            if (code.urn.equals(urn))
                return code;
        return null;
    }
}
