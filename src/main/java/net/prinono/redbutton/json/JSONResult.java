package net.prinono.redbutton.json;

import java.io.Serializable;

/**
 * The envelope every JSON server answer comes in: a code (0 for success, -1 for a non-generic
 * error, -2 for a version error), the error descriptions and the result itself.
 */
public class JSONResult<R> implements Serializable {

    private int code;
    private String technicalDescription;
    private String userDescription;
    private String[] userDescriptionArguments;
    private R result;

    public int getCode() {
        return code;
    }

    public String getTechnicalDescription() {
        return technicalDescription;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public String[] getUserDescriptionArguments() {
        return userDescriptionArguments;
    }

    public R getResult() {
        return result;
    }
}
