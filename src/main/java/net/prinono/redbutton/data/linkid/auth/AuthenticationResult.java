/*
 * Serializable result of an authentication exchange. It holds a status code, an error message, the
 * user id, a Base64 assertion string, the next steps, the subscribed application configurations,
 * the identity attributes and two usage agreement texts. Every field is null until its setter is
 * called, and toString prints a summary of most of them.
 */
package net.prinono.redbutton.data.linkid.auth;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import net.prinono.safeonline.sdk.api.ws.auth.AuthenticationStatusCode;
import net.prinono.safeonline.sdk.api.ws.auth.AuthenticationStep;
import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationConfiguration;

public class AuthenticationResult implements Serializable {
    private AuthenticationStatusCode status;
    private String errorMessage;
    private String userId;
    private String b64Assertion;
    /**
     * Steps returned with the result, in list order.
     */
    private List<AuthenticationStep> nextSteps;
    /**
     * List of public configurations for subscribed applications.
     */
    private List<PublicApplicationConfiguration> subscriptions;
    /**
     * Keyed by attribute name. Each value is a list of maps from string keys to values. This shape
     * differs from the nested lists in the confirm identity operation.
     */
    private Map<String, List<Map<String, Object>>> identity;

    /**
     * Application usage agreement text, kept apart from the global usage agreement below.
     */
    private String applicationUsageAgreement;
    private String globalUsageAgreement;

    public AuthenticationStatusCode getStatus() {
        return status;
    }

    public void setStatus(AuthenticationStatusCode status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getB64Assertion() {
        return b64Assertion;
    }

    public void setB64Assertion(String b64Assertion) {
        this.b64Assertion = b64Assertion;
    }

    public List<AuthenticationStep> getNextSteps() {
        return nextSteps;
    }

    public void setNextSteps(List<AuthenticationStep> nextSteps) {
        this.nextSteps = nextSteps;
    }

    public List<PublicApplicationConfiguration> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<PublicApplicationConfiguration> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public Map<String, List<Map<String, Object>>> getIdentity() {
        return identity;
    }

    public void setIdentity(Map<String, List<Map<String, Object>>> identity) {
        this.identity = identity;
    }

    public String getApplicationUsageAgreement() {
        return applicationUsageAgreement;
    }

    public void setApplicationUsageAgreement(String applicationUsageAgreement) {
        this.applicationUsageAgreement = applicationUsageAgreement;
    }

    public String getGlobalUsageAgreement() {
        return globalUsageAgreement;
    }

    public void setGlobalUsageAgreement(String globalUsageAgreement) {
        this.globalUsageAgreement = globalUsageAgreement;
    }

    /**
     * Lists every field except the two usage agreements. Null fields print as "null" through
     * string concatenation, so toString does not throw on an empty result.
     */
    @Override
    public String toString() {
        return "AuthenticationResult{" +
                "status=" + status +
                ", errorMessage='" + errorMessage + '\'' +
                ", userId='" + userId + '\'' +
                ", b64Assertion='" + b64Assertion + '\'' +
                ", nextSteps=" + nextSteps +
                ", subscriptions=" + subscriptions +
                ", identity=" + identity +
                '}';
    }
}
