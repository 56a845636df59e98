/*
 * Stand-in for the linkID SDK's attribute data types (the SDK is not served anywhere).
 */
package net.prinono.safeonline.sdk.api.attribute;

public enum DataType {
    STRING,
    INTEGER,
    DOUBLE,
    BOOLEAN,
    DATE,
    COMPOUNDED
}
