/*
 * Operation of type UNSUBSCRIBE carrying an application name, a device name, device credentials
 * and a language. It is filled either by the three-argument constructor or through the setters.
 */
package net.prinono.redbutton.data.linkid.auth;

import java.util.Map;

public class AuthenticationOperationUnsubscribe extends AuthenticationOperation {
    private static final String TYPE = "UNSUBSCRIBE";

    private String language;
    private String applicationName;

    private String deviceName;
    private Map<String, String> deviceCredentials;

    /**
     * Sets only the type, so every field stays null.
     */
    public AuthenticationOperationUnsubscribe() {
        super(TYPE);
    }

    /**
     * Unlike the constructors of the other operations, this one gives language no default, so it
     * stays null unless setLanguage is called.
     */
    public AuthenticationOperationUnsubscribe(String application, String deviceName,
                                              Map<String, String> credentials) {
        this();
        applicationName = application;
        this.deviceName = deviceName;
        deviceCredentials = credentials;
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
