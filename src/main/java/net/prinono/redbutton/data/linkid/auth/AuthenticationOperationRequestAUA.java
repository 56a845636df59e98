package net.prinono.redbutton.data.linkid.auth;

/**
 * Operation of type REQUEST_AUA asking for the usage agreement text in the given language.
 */
public class AuthenticationOperationRequestAUA extends AuthenticationOperation {
    private static final String TYPE = "REQUEST_AUA";

    private String language;

    public AuthenticationOperationRequestAUA(String language) {
        super(TYPE);
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
