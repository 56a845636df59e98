package net.prinono.redbutton.data.linkid.auth;

/**
 * Operation of type REQUEST_GUA asking for the usage agreement text in the given language.
 */
public class AuthenticationOperationRequestGUA extends AuthenticationOperation {
    private static final String TYPE = "REQUEST_GUA";

    private String language;

    public AuthenticationOperationRequestGUA(String language) {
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
