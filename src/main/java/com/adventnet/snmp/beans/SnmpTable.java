/*
 * The table state that ClippedTable pages through: the column names and MIB nodes, which columns
 * are writable, the rows fetched (each an array of variable bindings, one a column) and the OID of
 * the first column, which bounds the table. setValueAt writes one cell to the agent.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.applet.Applet;
import java.util.Vector;

public class SnmpTable extends SnmpTarget {
    Vector columns;
    Vector nodes;
    String[] columnNames;
    boolean[] editable;
    int[] rootoid;
    Vector tableData = new Vector();
    Thread thisThread;
    /** Milliseconds between fetches; at zero or below the table is fetched once. */
    int pollInterval;

    public SnmpTable() {}

    public SnmpTable(Applet applet) {
        super(applet);
    }

    /**
     * Sets the cell at row and col on the agent with the text of value, typed by the column's MIB
     * syntax; only writable columns are set.
     */
    public void setValueAt(Object value, int row, int col) {
        if (editable == null || !editable[col] || row >= tableData.size())
            return;
        SnmpOID[] saved = oidList;
        oidList = new SnmpOID[] {((SnmpVarBind[]) tableData.elementAt(row))[col].getObjectID()};
        try {
            snmpSet(value.toString());
        } catch (DataException e) {
            error = e.getMessage();
        } finally {
            oidList = saved;
        }
    }
}
