/*
 * Carries the result of an application configuration request. It adds the public application
 * configuration to what ConfigurationResult holds, which includes the status that the fragment's
 * responder switches on before reading the configuration.
 */
package net.prinono.redbutton.data.linkid.config;

import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationConfiguration;

public class ApplicationConfigurationResult extends ConfigurationResult {

    /**
     * Stays null until setPublicApplicationConfiguration is called; the getter returns the stored
     * reference as is.
     */
    protected PublicApplicationConfiguration publicApplicationConfiguration;

    public ApplicationConfigurationResult() {
        super();
    }

    public PublicApplicationConfiguration getPublicApplicationConfiguration() {
        return publicApplicationConfiguration;
    }

    public void setPublicApplicationConfiguration(PublicApplicationConfiguration publicApplicationConfiguration) {
        this.publicApplicationConfiguration = publicApplicationConfiguration;
    }

}
