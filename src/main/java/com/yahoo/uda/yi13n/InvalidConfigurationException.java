package com.yahoo.uda.yi13n;

/**
 * Denotes that a configuration is invalid for one reason or another
 */
public class InvalidConfigurationException extends Exception {
    /**
     * Keeps serialized instances compatible if this class changes.
     */
    private static final long serialVersionUID = -2691080508491728808L;

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

}
