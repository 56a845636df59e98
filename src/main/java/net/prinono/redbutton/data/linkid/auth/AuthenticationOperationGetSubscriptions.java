/*
 * Operation of type GET_SUBSCRIPTIONS carrying an application name, a device name, device
 * credentials and a language. It has the same shape as the authenticate operation but no continue
 * flag, and it is filled either by the three-argument constructor or through the setters.
 */
package net.prinono.redbutton.data.linkid.auth;

import java.util.Map;

public class AuthenticationOperationGetSubscriptions
        extends AuthenticationOperation {
    private static final String TYPE = "GET_SUBSCRIPTIONS";

    private String applicationName;
    private String deviceName;
    private Map<String, String> deviceCredentials;
    private String language;

    /**
     * Sets only the type, so every field stays null, including language.
     */
    public AuthenticationOperationGetSubscriptions() {
        super(TYPE);
    }

    /**
     * Runs the no-argument constructor first so the type is set. Language is fixed at "en", and
     * the credentials map is kept by reference.
     */
    public AuthenticationOperationGetSubscriptions(String application, String deviceName,
                                                   Map<String, String> credentials) {
        this();
        this.applicationName = application;
        this.deviceCredentials = credentials;
        this.deviceName = deviceName;
        this.language = "en";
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
