package com.adventnet.snmp.beans;

/**
 * Raised when a value cannot be turned into an SNMP variable or a request cannot be built.
 */
public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }
}
