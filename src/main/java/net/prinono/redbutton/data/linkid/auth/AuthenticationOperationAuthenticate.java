/*
 * Operation of type AUTHENTICATE that carries an application name, a device name, a map of device
 * credentials, a language and a flag for continuing with further operations. It is a plain bean:
 * either it is built with the three-argument constructor, or it is built empty and filled through
 * the setters.
 */
package net.prinono.redbutton.data.linkid.auth;

import java.util.Map;

public class AuthenticationOperationAuthenticate
        extends AuthenticationOperation {
    /**
     * Passed to the superclass by every constructor of this class, so getType always returns this
     * value.
     */
    private static final String TYPE = "AUTHENTICATE";

    private String applicationName;
    private String deviceName;
    private Map<String, String> deviceCredentials;

    private String language;
    private boolean continueOperations;

    /**
     * Sets only the type, so the strings and the map stay null and continueOperations stays false
     * until the setters assign them.
     */
    public AuthenticationOperationAuthenticate() {
        super(TYPE);
    }

    /**
     * Runs the no-argument constructor first so the type is set, then fills the fields. Language
     * defaults to "en" and continueOperations defaults to true.
     */
    public AuthenticationOperationAuthenticate(String applicationName, String deviceName,
                                               Map<String, String> credentials) {
        this();
        this.applicationName = applicationName;
        this.deviceName = deviceName;
        // The caller's map is stored as given, so later changes the caller makes to it show up in
        // this operation.
        deviceCredentials = credentials;
        language = "en";
        continueOperations = true;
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

    public boolean isContinueOperations() {
        return continueOperations;
    }

    public void setContinueOperations(boolean continueOperations) {
        this.continueOperations = continueOperations;
    }
}
