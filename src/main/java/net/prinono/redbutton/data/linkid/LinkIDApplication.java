package net.prinono.redbutton.data.linkid;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationConfiguration;

/**
 * A linkID application as the viewer sees it: its configuration, the attributes the viewer
 * confirmed or rejected for it, and the last assertion with its expiry. Equal when all values are.
 */
public class LinkIDApplication implements Serializable {

    private String name;
    private PublicApplicationConfiguration configuration;
    private Set<String> userConfirmedAttributes;
    private Set<String> userRejectedAttributes;
    private String authAssertion;
    private Date assertionExpirationTime;

    public LinkIDApplication(String name) {
        this.name = name;
    }

    /**
     * The copy has sets of its own, so editing them leaves the original as it was.
     */
    public LinkIDApplication(LinkIDApplication application) {
        this(application.name);
        configuration = application.configuration;
        if (application.userConfirmedAttributes != null)
            userConfirmedAttributes = new HashSet<String>(application.userConfirmedAttributes);
        if (application.userRejectedAttributes != null)
            userRejectedAttributes = new HashSet<String>(application.userRejectedAttributes);
        authAssertion = application.authAssertion;
        assertionExpirationTime = application.assertionExpirationTime;
    }

    public String getName() {
        return name;
    }

    public PublicApplicationConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(PublicApplicationConfiguration configuration) {
        this.configuration = configuration;
    }

    public Set<String> getUserConfirmedAttributes() {
        return userConfirmedAttributes;
    }

    public void setUserConfirmedAttributes(Set<String> userConfirmedAttributes) {
        this.userConfirmedAttributes = userConfirmedAttributes;
    }

    public Set<String> getUserRejectedAttributes() {
        return userRejectedAttributes;
    }

    public void setUserRejectedAttributes(Set<String> userRejectedAttributes) {
        this.userRejectedAttributes = userRejectedAttributes;
    }

    public String getAuthAssertion() {
        return authAssertion;
    }

    public void setAuthAssertion(String authAssertion) {
        this.authAssertion = authAssertion;
    }

    public Date getAssertionExpirationTime() {
        return assertionExpirationTime;
    }

    public void setAssertionExpirationTime(Date assertionExpirationTime) {
        this.assertionExpirationTime = assertionExpirationTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof LinkIDApplication))
            return false;
        LinkIDApplication other = (LinkIDApplication) o;
        return Objects.equals(name, other.name) && Objects.equals(configuration, other.configuration)
                && Objects.equals(userConfirmedAttributes, other.userConfirmedAttributes)
                && Objects.equals(userRejectedAttributes, other.userRejectedAttributes)
                && Objects.equals(authAssertion, other.authAssertion)
                && Objects.equals(assertionExpirationTime, other.assertionExpirationTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, configuration, userConfirmedAttributes, userRejectedAttributes, authAssertion,
                assertionExpirationTime);
    }
}
