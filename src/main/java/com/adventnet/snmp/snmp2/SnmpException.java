package com.adventnet.snmp.snmp2;

/**
 * Raised for errors in building, sending or parsing SNMP messages.
 */
public class SnmpException extends Exception {
    static final String[] errors = {
        "No error", "Response message would have been too large.",
        "There is no such variable name in this MIB.", "The value given has the wrong type.",
        "The variable is read only", "General Error", "No access", "Wrong type", "Wrong length",
        "Wrong encoding", "Wrong value", "No creation", "Inconsistent value", "Resource unavailable",
        "Commit failed", "Undo failed", "Authorization error", "Not writable", "Inconsistent name"
    };

    public SnmpException(String message) {
        super(message);
    }

    /**
     * The text of an error status, or of the SNMPv2 exception tags 0x80 to 0x82 kept in a binding.
     */
    public static String exceptionString(byte code) {
        switch (code) {
            case ASNTypes.NOSUCHOBJECT: return "No such object";
            case ASNTypes.NOSUCHINSTANCE: return "No such instance";
            case ASNTypes.ENDOFMIBVIEW: return "End of MIB view";
        }
        if (code >= 0 && code < errors.length)
            return errors[code];
        return "Unknown error: " + code;
    }
}
