package net.prinono.redbutton.data.linkid.config;

/**
 * Operation of type APPLICATION_CONFIGURATION asking for the public configuration of one
 * application.
 */
public class ApplicationConfigurationOperation extends ConfigurationOperation {
    private static final String TYPE = "APPLICATION_CONFIGURATION";

    private String applicationName;

    public ApplicationConfigurationOperation(String applicationName) {
        super(TYPE);
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
