package com.adventnet.snmp.snmp2;

/**
 * Counts of the messages the user-based security model rejected or answered with a report.
 */
public class USMStats {
    public static int unsupportedSecLevels;
    public static int notInTimeWindows;
    public static int unknownUserNames;
    public static int unknownEngineIDs;
    public static int wrongDigests;
    public static int decryptionErrors;
}
