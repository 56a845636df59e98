/*
 * Operation of type CONFIRM_IDENTITY that carries attribute values, plus either a blanket
 * confirmAll flag or sets of confirmed and rejected attribute names. The constructors decide
 * confirmAll. The setters only assign, so changing the name sets later does not recompute
 * confirmAll.
 */
package net.prinono.redbutton.data.linkid.auth;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthenticationOperationConfirmIdentity extends AuthenticationOperation {
    private static final String TYPE = "CONFIRM_IDENTITY";

    /**
     * True means every attribute is confirmed. It is set by the constructors, or directly through
     * setConfirmAll.
     */
    private boolean confirmAll;
    private Set<String> confirmedAttributeNames;
    private Set<String> rejectedAttributeNames;

    /**
     * Keyed by attribute name. Each value is a list of value rows, and each row is a list of
     * objects.
     */
    private Map<String, List<List<Object>>> attributeValues;

    /**
     * Confirms all attributes. The two name sets stay null.
     */
    public AuthenticationOperationConfirmIdentity(Map<String, List<List<Object>>> attributeValues) {
        super(TYPE);
        confirmAll = true;
        this.attributeValues = attributeValues;
    }

    public AuthenticationOperationConfirmIdentity(Set<String> confirmedAttributeNames,
                                                  Set<String> rejectedAttributeNames,
                                                  Map<String, List<List<Object>>> attributeValues) {
        super(TYPE);
        // confirmAll is true only when both sets are null or empty. For example, confirmed={"a"}
        // with rejected=null gives false. Null and an empty set are treated alike.
        confirmAll = (rejectedAttributeNames == null || rejectedAttributeNames.size() == 0) &&
                (confirmedAttributeNames == null || confirmedAttributeNames.size() == 0);
        this.confirmedAttributeNames = confirmedAttributeNames;
        this.rejectedAttributeNames = rejectedAttributeNames;
        this.attributeValues = attributeValues;
    }

    /**
     * Leaves confirmAll false and every collection null until the setters fill them.
     */
    public AuthenticationOperationConfirmIdentity() {
        super(TYPE);
    }

    public boolean isConfirmAll() {
        return confirmAll;
    }

    public void setConfirmAll(boolean confirmAll) {
        this.confirmAll = confirmAll;
    }

    public Set<String> getConfirmedAttributeNames() {
        return confirmedAttributeNames;
    }

    public void setConfirmedAttributeNames(Set<String> confirmedAttributeNames) {
        this.confirmedAttributeNames = confirmedAttributeNames;
    }

    public Set<String> getRejectedAttributeNames() {
        return rejectedAttributeNames;
    }

    public void setRejectedAttributeNames(Set<String> rejectedAttributeNames) {
        this.rejectedAttributeNames = rejectedAttributeNames;
    }

    public Map<String, List<List<Object>>> getAttributeValues() {
        return attributeValues;
    }

    public void setAttributeValues(Map<String, List<List<Object>>> attributeValues) {
        this.attributeValues = attributeValues;
    }
}
