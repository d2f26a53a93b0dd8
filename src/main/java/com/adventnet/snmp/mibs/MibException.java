package com.adventnet.snmp.mibs;

/** Raised when a MIB module cannot be found, read or parsed. */
public class MibException extends Exception {
    public MibException(String message) {
        super(message);
    }
}
