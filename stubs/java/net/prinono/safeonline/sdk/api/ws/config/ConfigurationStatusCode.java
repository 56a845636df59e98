/*
 * Stand-in for the linkID SDK's configuration status codes (the SDK is not served anywhere).
 * The codes travel in JSON as URNs.
 */
package net.prinono.safeonline.sdk.api.ws.config;

public enum ConfigurationStatusCode {

    SUCCESS("urn:net:lin-k:safe-online:ws:config:status:Success");

    private final String urn;

    ConfigurationStatusCode(String urn) {
        this.urn = urn;
    }

    public String getURN() {
        return urn;
    }

    /**
     * @return the code with the given URN, or null when none has it.
     */
    public static ConfigurationStatusCode ofURN(String urn) {
        for (ConfigurationStatusCode code : values())
            if (code.urn.equals(urn))
                return code;
        return null;
    }
}
