/*
 * Operation of type REGISTER carrying an application name, a device name, device credentials and a
 * language. The three-argument constructor delegates to the four-argument one with "en", which in
 * turn delegates to the no-argument one that sets the type, so every constructor sets the type.
 */
package net.prinono.redbutton.data.linkid.auth;

import java.util.Map;

public class AuthenticationOperationRegister extends AuthenticationOperation {
    private static final String TYPE = "REGISTER";

    private String applicationName;
    private String deviceName;
    private Map<String, String> deviceCredentials;

    private String language;

    /**
     * The language is stored exactly as passed, even when it is null. The credentials map is kept
     * by reference.
     */
    public AuthenticationOperationRegister(String applicationName, String deviceName,
                                           Map<String, String> credentials, String language) {
        // Required so that super(TYPE) runs; the fields below are then assigned on top of it.
        this();
        this.applicationName = applicationName;
        this.deviceName = deviceName;
        deviceCredentials = credentials;
        this.language = language;
    }

    /**
     * Same as the four-argument form, with language "en".
     */
    public AuthenticationOperationRegister(String applicationName, String deviceName,
                                           Map<String, String> credentials) {
        this(applicationName, deviceName, credentials, "en");
    }

    /**
     * Sets only the type, so every field stays null until the setters assign it.
     */
    public AuthenticationOperationRegister() {
        super(TYPE);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Map<String, String> getDeviceCredentials() {
        return deviceCredentials;
    }

    public void setDeviceCredentials(Map<String, String> deviceCredentials) {
        this.deviceCredentials = deviceCredentials;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
