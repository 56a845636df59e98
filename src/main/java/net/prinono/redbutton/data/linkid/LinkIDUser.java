package net.prinono.redbutton.data.linkid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationConfiguration;

/**
 * A linkID account: its credentials, its identity (attribute name to a list of value maps with
 * "name", "id" and "value") and the applications it subscribed to. Equal when all values are.
 */
public class LinkIDUser implements Serializable {

    private String userName;
    private String password;
    private String email;
    private Map<String, List<Map<String, Object>>> identity;
    private List<PublicApplicationConfiguration> subscriptions;

    public LinkIDUser(String userName, String password) {
        this(userName, password, null);
    }

    public LinkIDUser(String userName, String password, String email) {
        this.userName = userName;
        this.password = password;
        this.email = email;
    }

    /**
     * Copies the identity down to its value maps, so edits of the copy's identity never reach
     * the original.
     */
    public LinkIDUser(LinkIDUser user) {
        this(user.userName, user.password, user.email);
        if (user.identity != null) {
            identity = new HashMap<String, List<Map<String, Object>>>();
            for (Map.Entry<String, List<Map<String, Object>>> attribute : user.identity.entrySet()) {
                List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> value : attribute.getValue())
                    values.add(value == null ? null : new HashMap<String, Object>(value));
                identity.put(attribute.getKey(), values);
            }
        }
        if (user.subscriptions != null)
            subscriptions = new ArrayList<PublicApplicationConfiguration>(user.subscriptions);
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public Map<String, List<Map<String, Object>>> getIdentity() {
        return identity;
    }

    public void setIdentity(Map<String, List<Map<String, Object>>> identity) {
        this.identity = identity;
    }

    public List<PublicApplicationConfiguration> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<PublicApplicationConfiguration> subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof LinkIDUser))
            return false;
        LinkIDUser other = (LinkIDUser) o;
        return Objects.equals(userName, other.userName) && Objects.equals(password, other.password)
                && Objects.equals(email, other.email) && Objects.equals(identity, other.identity)
                && Objects.equals(subscriptions, other.subscriptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, password, email, identity, subscriptions);
    }
}
