/*
 * Receives traps, converts SNMPv2 ones into SNMPv1 form and passes the result to each registered
 * listener in registration order. convertTrap returns SNMPv1 PDUs and PDUs without bindings
 * unchanged; otherwise it takes the uptime from a sysUpTime first binding and the trap identity
 * from an snmpTrapOID second binding to fill a new SNMPv1 PDU. compare does the OID prefix
 * matching both checks rely on.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.Snmp3Message;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpTimeticks;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <CODE>NotificationAdaptor</CODE> converts an SNMPv2 trap
 * to SNMPv1 trap format before passing it on to its listeners.
 */

public class NotificationAdaptor implements TrapListener
{

public void receivedTrap(TrapEvent evt)
{
	TrapEvent newEvent = convertTrap(evt);

	Enumeration e = listeners.elements();
	while(e.hasMoreElements())
	{
		((TrapListener)e.nextElement()).receivedTrap(newEvent);
	}
}

Vector listeners = new Vector();

public void addTrapListener(TrapListener listener)
{
	listeners.addElement(listener);
}

public void removeTrapListener(TrapListener listener)
{
	listeners.removeElement(listener);
}

protected TrapEvent convertTrap(TrapEvent event)
{
	SnmpPDU pdu;
	SnmpPDU newPdu = null;
	int i, size, size1;
	int trapOid[];
	int newTrapOid[];

	pdu = event.getTrapPDU();

	size = pdu.getVariableBindings().size();
	// An SNMPv1 PDU needs no conversion.
	if (pdu.getVersion() == SnmpTarget.VERSION1 || size == 0)
		return event; //no conversion to be made... nothing

	/* In an SNMPv2 trap the first varbind is sysUpTime; its value
	   becomes the uptime of the SNMPv1 trap
	*/
	trapOid = SnmpTarget.upTime;
	if (compare(pdu.getObjectID(0).toIntArray(),
		trapOid, trapOid.length))
	{
		SnmpVar var;

		var = pdu.getVariable(0);

		/* The varbind is 'sysUpTime' OID. Now check if the value
		is a timeticks object
		*/
		if (! (var instanceof SnmpTimeticks))
		{
			return new TrapEvent(event.getSource(), pdu);
		}

		/* Create a new SNMPv1 trap PDU.
		*/
		newPdu = new SnmpPDU();

		newPdu.setCommand(SnmpTarget.SNMPTRAP);
		newPdu.setReqid(pdu.getReqid());
		((Snmp3Message) newPdu.getMsg()).setMsgID(
			((Snmp3Message) pdu.getMsg()).getMsgID());
		newPdu.setContextName(pdu.getContextName());
		newPdu.setContextID(pdu.getContextID());
		newPdu.setRemoteHost(pdu.getRemoteHost());
		newPdu.setRemotePort(pdu.getRemotePort());

		// Every binding after the first is copied in order, so the snmpTrapOID binding stays in
		// the list; only the uptime binding moves into the PDU's uptime field.
		Vector vbs = (Vector) pdu.getVariableBindings().clone();
		size1 = vbs.size();
		/* Now add the rest of the varbinds from the variable
		    binding list as such
		*/
		for (i = 1; i < size1; i++) 
			newPdu.addVariableBinding(
			(SnmpVarBind) vbs.elementAt(i));

		newPdu.setUpTime(((SnmpTimeticks) var).longValue());
	}

	/* Now convert the snmpTrapOID value into the generic trap type
	   or the enterprise and specific trap type
	*/
	trapOid = SnmpTarget.snmpTrapOid;
	if (compare(pdu.getObjectID(1).toIntArray(),
		trapOid, trapOid.length))
	{
		SnmpVar var;

		var = pdu.getVariable(1);

		/* The varbind is 'snmpTrapOID' OID. Now check if the value
		is an OID object
		*/
		if (! (var instanceof SnmpOID))
		{
			return event;
		}

		int genericTrap[] = SnmpTarget.genericTrap;
		int genTrapOid[] = ((SnmpOID) var).toIntArray();

		// A trap OID equal to the generic prefix plus one component maps to generic type last
		// component minus one, so a last component of 3 gives type 2; a longer OID under the
		// prefix leaves the type unset.
		if (compare(genericTrap, genTrapOid, genericTrap.length))
		{
			if (genTrapOid.length == genericTrap.length + 1)
			{
				newPdu.setTrapType(
					genTrapOid[genTrapOid.length - 1] -1);
			}
		}
		else
		{
			// The enterprise is the trap OID without its last component, or without its last two
			// when the second-to-last is 0, and the last becomes the specific type:
			// 1.3.6.1.4.1.99.0.5 and 1.3.6.1.4.1.99.5 both give enterprise 1.3.6.1.4.1.99 and
			// specific type 5.
			newPdu.setTrapType(6); // enterprise specific
			if (genTrapOid[genTrapOid.length - 2] == 0)
				newTrapOid = new int[genTrapOid.length - 2];
			else
				newTrapOid = new int[genTrapOid.length - 1];
			System.arraycopy(genTrapOid, 0, newTrapOid, 0,
				newTrapOid.length);
			newPdu.setEnterprise(new SnmpOID(newTrapOid));
			newPdu.setSpecificType(
				genTrapOid[genTrapOid.length - 1]);
		}

		try {
			//This is done to set the agentAddress field of v1 pdu
			newPdu.setAgentAddress(
				java.net.InetAddress.getByName(
				pdu.getRemoteHost()));
		}
		catch(SecurityException e)
		{
			try{
				newPdu.setAgentAddress(
				java.net.InetAddress.getByName(
				"0.0.0.0"));
			}
			catch(Exception ee){}
		}
		catch(UnknownHostException e)
		{
			try{
				newPdu.setAgentAddress(
				java.net.InetAddress.getByName(
				"0.0.0.0"));
			}
			catch(Exception ee){}
		}

		return new TrapEvent(event.getSource(), newPdu);
	}

	return event;
}

/**
 * True when both arrays hold at least len elements and their first len agree: {1,2,3} and {1,2}
 * match for len 2 but not for len 3.
 */
boolean compare(int[] target, int[] test, int len)
{
	if (!(target.length >= len && test.length >= len))
		return false;

	for (int i = 0; i < len; i++)
	{
		if (target[i] != test[i])
			return false;
	}

	return true;
}
}
