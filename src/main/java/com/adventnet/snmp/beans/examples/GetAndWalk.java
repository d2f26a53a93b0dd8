/*
 * Example: GETs sysDescr.0 from an agent and walks its system group with SnmpTarget.
 * Usage: GetAndWalk host port community
 */
package com.adventnet.snmp.beans.examples;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpVarBind;

public class GetAndWalk {
    public static void main(String[] args) throws Exception {
        // Fewer than three arguments prints the usage line and ends with status 1.
        if (args.length < 3) {
            System.err.println("Usage: GetAndWalk host port community");
            System.exit(1);
        }
        SnmpTarget target = new SnmpTarget();
        target.loadMibs("mibs/RFC1213-MIB");
        target.setTargetHost(args[0]);
        target.setTargetPort(Integer.parseInt(args[1]));
        target.setCommunity(args[2]);
        target.setSnmpVersion(SnmpTarget.VERSION2C);

        target.setObjectID("sysDescr.0");
        // A null reply means the get failed, so the target's error text is printed in its place.
        String descr = target.snmpGet();
        System.out.println("sysDescr.0 = " + (descr != null ? descr : target.getErrorString()));

        target.setObjectID("system");
        // A null result marks a failed walk and is reported with the target's error text;
        // otherwise only the first binding of each row is printed, since a single object ID was
        // set.
        SnmpVarBind[][] rows = target.snmpGetAllVariableBindings();
        if (rows == null)
            System.out.println("walk failed: " + target.getErrorString());
        else
            for (int i = 0; i < rows.length; i++) {
                SnmpVarBind vb = rows[i][0];
                MibOperations mibs = target.getMibOperations();
                // Names and values go through the target's MibOperations, so a loaded label such
                // as sysDescr.0 replaces the numeric OID, and an enumerated integer prints as
                // label(n).
                System.out.println(mibs.toString(vb.getObjectID()) + " = " + mibs.toString(vb.getVariable(), vb.getObjectID()));
            }
        System.exit(0);
    }
}
