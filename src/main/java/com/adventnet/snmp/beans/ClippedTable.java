/*
 * Pages through an SNMP table num_row rows at a time, keeping the OID lists where pages start on
 * two stacks: one for plain browsing and one for browsing from a chosen instance, picked by
 * index_flag. setTableOID reads the columns from the loaded MIB, builds the OID list and starts a
 * thread running run(), which fills tableData with varbinds and stringData with their text. After
 * a full page run() pushes the current OID list, so the navigation methods go back or forward by
 * popping or peeking a stack and then calling run() again. setStringOID must be called before
 * setIndexForIndex.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.applet.Applet;
import java.util.Stack;
import java.util.Vector;

public class ClippedTable extends SnmpTable implements Runnable {
  Stack stack, stackInd;
  SnmpOID subOidList[];
  String stringData[][];

public  ClippedTable()
{
  super();
}

public ClippedTable(Applet applet)
{
	super(applet);
}

/**
 * The MIB of the table must be loaded before calling this method.
 */

public void setTableOID(String oid) throws DataException
{
	SnmpOID snmpOID = mibOps.getSnmpOID(oid);
	MibNode mn = mibOps.getMibNode(snmpOID);
	if (mn == null)
	{
		throw new DataException("Cannot find MIB node for table.  Correct MIB must be loaded: "+oid);
	}
	columns = mn.getTableItems(); /// Get the Columns from the Mib
    
	if (columns == null || columns.size() == 0)
	{
		throw new DataException("Not a table.  No columns: "+oid);
	}
	nodes = mibOps.getNodesFromNames(columns);

	/* 
	*  Check if the nodes are accessible
	*/
	while (columns.size() > 0) 
	{
		// Only the leading column is tested on each pass: columns are dropped from the front until
		// one has an accepted access value, and the columns after it stay unchecked; num_col keeps
		// the count as it stood when the loop stopped.
		num_col = columns.size();
		MibNode node = (MibNode ) nodes.firstElement();
		// accepted access values
		if ((node.getAccess() == MibNode.READ_ONLY) || (node.getAccess() == MibNode.READ_CREATE) ||( node.getAccess() == MibNode.READ_WRITE))
			break;
		System.err.println("Column inaccessible.  Drop: "+node);
		columns.removeElementAt(0);
		nodes.removeElementAt(0);
	  
	}      
	columnNames = new String[columns.size()];
	editable = new boolean[columns.size()];
	for (int i = 0; i < columnNames.length; i++) {
		// Reset for every column, so after the loop it holds the enumeration count of the last
		// column only.
		enumint_size = 0;
		columnNames[i] = (String)columns.elementAt(i);
		MibNode node = (MibNode) nodes.elementAt(i);
		if (node.isWriteable()) {
			editable[i] = true;
		}
		if (node.getSyntax().getEnumint()!=null)
			enumint_size = node.getSyntax().getEnumint().length;
	}
    
	setObjectIDList(columnNames);
	// rootoid is the prefix run() tests rows against and printoid() strips from row OIDs.
	rootoid = (int[]) oidList[0].toValue();
	// Any live fetch thread is stopped first, so one thread runs run() over the new column set.
	if (thisThread != null && thisThread.isAlive())
		thisThread.stop();
	thisThread = new Thread(this);
	thisThread.start();
}

/**
 * Saves the current OID list as the start of the next page, on the stack that matches the current
 * mode.
 */
void copyIndex()
{
	if (index_flag)	// For Index
		stackInd.push(oidList);
	else
		stack.push(oidList);
}

/**
 * Unwinds the plain stack to its bottom entry, the list pushed by setObjectIDList or
 * setSnmpOIDList, leaves it as the only entry and reloads the first page.
 */
public void emptyStack()
{
	if (stack == null) 
		return;
	while (!stack.empty())  // to get the first pushed element
	{
		oidList = (SnmpOID []) stack.pop();
	}
	stack.push(oidList);	// to push it back
	run();
}

/**
 * Leaves oidList at the oldest entry of the index stack and empties that stack, without fetching.
 */
public void emptyStackInd()
{
	if (stackInd == null) 
		return;
	while (!stackInd.empty())  // to get the first pushed element
	{
		oidList = (SnmpOID []) stackInd.pop();
	}
}

// Builds one OID per column for the instance given by setStringOID
public void setIndexForIndex()
{
	SnmpOID newList[] = new SnmpOID[oidList.length];
	
	// Entry j-1 is rootoid, then .1, the column number j and the instance string; with rootoid
	// 1.2.3 and stroid "7", j=2 gives .1.2.3.1.2.7.
	for (int j=1;j<=oidList.length;j++)
	{
		StringBuffer str = new StringBuffer();
		for (int k = 0; k < rootoid.length; k++) 
		{
			str.append( "." );
			str.append(rootoid[k]);      
		}
		str.append(".1." + j + "." + stroid);
		newList[j-1] = new SnmpOID(str.toString());
	}
	oidList = newList;
	subOidList = oidList;
	stackInd.push(subOidList);
	run();
}

/**
 * Re-fetches the page now shown: unless the end was reached, the top holds the next page's start,
 * so it is popped and the entry below is used; at the end nothing was pushed and the top is
 * already the current start.
 */
public void callRunPaintIndex()
{
	if (stackInd.size() > 1)	// i.e),contain more than one element
	{
		if (!end_flagInd)	// i.e) contains both prev and next values
			oidList = (SnmpOID []) stackInd.pop();
		oidList = (SnmpOID []) stackInd.peek();
	}
	if (stackInd.size() == 1 && end_flagInd)
		oidList = (SnmpOID []) stackInd.peek();
	run();
}

public void callRunPaintOrigin()
{
	if (stack.size() > 1)	// i.e),contain more than one element
	{
		if (!end_flag)	// i.e) contains both prev and next values
			oidList = (SnmpOID []) stack.pop();
		oidList = (SnmpOID []) stack.peek();
	}
	if (stack.size() == 1 && end_flag)
		oidList = (SnmpOID []) stack.peek();
	run();
}

/**
 * Forward restarts from the top entry. Back, with entries L0,L1,L2 while showing the page from L1,
 * pops L2 and L1 and runs from L0; at the end no L2 exists, so one pop suffices. A lone entry is
 * pushed back, so paging never goes before the first page.
 */
public void setIndex()
{
	if (stack.empty()) return;
	if (next)
		oidList = (SnmpOID []) stack.peek();
	else
	{
		oidList = (SnmpOID []) stack.pop();

		if (stack.empty())
		  stack.push(oidList);
		else if (end_flag)
		{
		  oidList = (SnmpOID []) stack.peek();
		}
		else
		{
		  oidList = (SnmpOID []) stack.pop();
		  if (stack.empty())
		    stack.push(oidList);
		  oidList = (SnmpOID []) stack.peek();
		}
	}
	run();
}


public void setIndexInd()
{
	if (stackInd.empty()) return;
	if (next)
		oidList = (SnmpOID []) stackInd.peek();
	else
	{
		oidList = (SnmpOID []) stackInd.pop();

		if (stackInd.empty())
		  stackInd.push(oidList);
		else if (end_flagInd)
		{
		  oidList = (SnmpOID []) stackInd.peek();
		}
		else
		{
		  oidList = (SnmpOID []) stackInd.pop();
		  if (stackInd.empty())
		    stackInd.push(oidList);
		  oidList = (SnmpOID []) stackInd.peek();
		}
	}
	run();
}

/**
 * Returns the components of the row's first OID after rootoid: rootoid 1.2.3 and OID 1.2.3.4.5
 * give "4.5". A negative row or no data gives a single space; a row past the end reads row 0.
 */
public StringBuffer printoid(int instance)
{
	SnmpVarBind[] svb;
	StringBuffer buf = new StringBuffer();
        if ((instance < 0) || (tableData.size() == 0))
        {
                buf.append(" ");
                return buf;
        }
        else if (instance >= tableData.size())
          instance = 0;	// Assigned to avoid exception when next,last

        svb = (SnmpVarBind []) tableData.elementAt(instance);

        int tempint[] = (int []) svb[0].getObjectID().toValue();

	// the instance part of the OID after rootoid
	int h;
	for (h = 0; h < (tempint.length - rootoid.length - 1); h++)
	{
		buf.append(tempint[rootoid.length+h] + ".");
	}
	buf.append(tempint[(rootoid.length+h)]);
	return buf;
}

/**
 * Each pass fetches at most num_row rows; it stops early on a timeout, or when oidList[0] leaves
 * rootoid's subtree, which sets the current mode's end flag. Exceptions are printed and the loop
 * repeats; with pollInterval at or below zero it returns after one pass.
 */
public void run()
{
    if (index_flag)
	end_flagInd = false;
    else
      end_flag = false;
    while(true) try
    {
      row_count = 0;
      if (num_row == 0) return;

                int maxNumRows = num_row;

		stringData = new String[maxNumRows][num_col];
                if (targetHost != null && !targetHost.trim().equals("") && oidList != null)
                {
		polling = true;
                tableData = new Vector();

                while (row_count++ < maxNumRows)
                {
                    SnmpVarBind[] data = null;

			// In index mode the first row uses an exact GET; if that finds nothing, oidList
			// switches to subOidList and GETNEXT is used, as for later rows and whenever
			// alwaysGetNext is set.
			if (!index_flag || alwaysGetNext)
				data = snmpGetNextVariableBindings();
			else
			{
				if (row_count == 1)
					data = snmpGetVariableBindings();
				if (data == null) // if row_count == 1 then
					// index does not exist.
				{
					if (row_count == 1)
					setsubOidList();
					data = snmpGetNextVariableBindings();
				}
			}
                    if (data == null)
                    {
                        System.err.println("Timed out "+getErrorString());
                        break;
                    }
                    if (SnmpTarget.isInSubTree(rootoid, oidList[0]))
                    {
			if (index_flag)
				end_flagInd = false;
			else
			        end_flag = false;
			for (int i = 0; i < columns.size(); i++)
                        {
				stringData[row_count-1][i] = mibOps.toString(data[i].getVariable(), data[i].getObjectID());
                        }
			tableData.addElement(data);
                    }
                    else
                    {
		 	if (index_flag)
				end_flagInd = true;
			else
			        end_flag = true;
                        break;
                    }
                }

		// row_count ends one past the rows stored: with num_row 10, a full page leaves 11 and ten
		// indices, while leaving the subtree on the fourth fetch leaves 4 and three indices.
		indeces = new int [row_count-1];
		for (int i = 0; i < indeces.length; i++)	// For Origin and Table Bean
		{
			indeces[i] = i;
		}

	polling = false;

	// Only a page that did not reach the end saves its OID list, so after the last page the top is
	// that page's own start.
	if (index_flag)
       	{
		if (!end_flagInd)
			copyIndex();
	}
	else if (!end_flag)
		copyIndex();
	}

		if(pollInterval <= 0) return; // if not polling, return immediately.

		// this portion occurs for polling mode only
		Thread.sleep(pollInterval);  // sleep for polling
    }
    catch (Exception e)
    {
        System.err.println("Error in SnmpTable Bean"+e);
        e.printStackTrace();
    }
}

public void setvalue(Object obj, int row, int col)
{
	super.setValueAt(obj,row,col);
}

protected void finalize() throws Throwable
{
  thisThread.stop();
  super.finalize();
}

/**
 * Both stacks restart, with the plain stack seeded by the starting list that emptyStack returns
 * to.
 */
public void setObjectIDList(String objectList[])
{
	super.setObjectIDList(objectList);
	stack = new Stack();
	stackInd = new Stack();
	stack.push(oidList);
}

public void setSnmpOIDList(SnmpOID[] objectList)
{
	oidList=objectList;
	stack = new Stack();
	stackInd = new Stack();
	stack.push(oidList);
}

public int getStackSize()
{
	if (stack == null) return 0;
	return stack.size();
}

public int getStackSizeInd()
{
	if (stackInd == null) return 0;
	return stackInd.size();
}

/**
 * Returns null rather than throwing when nothing was fetched or the row or column lies outside the
 * last page's bounds.
 */
public String getStringValueAt(int rows, int cols)
{
	if (stringData == null) return null;
	if (stringData.length <= rows) return null;
	if (stringData[0].length <= cols) return null;
	return stringData[rows][cols];
}

public void setStringValueAt(String value, int rows, int cols)
{
	stringData[rows][cols] = value;
}

public void setsubOidList()
{
	oidList = subOidList;
}

public boolean getIndFlag()
{
	return index_flag;
}

public void setIndFlag()
{
	index_flag = true;
}

public void resetIndFlag()
{
	index_flag = false;
}

public boolean getEndFlag()
{
	return end_flag;
}
public boolean getEndFlagInd()
{
	return end_flagInd;
}

public boolean getNext()
{
	return next;
}

public void setNext(boolean flag)
{
	next = flag;
}

public void setNext_1(boolean flag)
{
	alwaysGetNext = flag;
}

public int getRowCount()
{
	if(polling) return 0;
	return row_count;
}

public void setRowCount(int count)
{
	row_count = count;
}

public Vector getColumns()
{
	return columns;
}

public int getNumRows()
{
	return num_row;
}

public void setNumRows(int num)
{
	num_row = num;
}

public int getNumCols()
{
	return num_col;
}

public void setNumCols(int num)
{
	num_col = num;
}

public void setStringOID(String instance)
{
	stroid = instance;
}

boolean next = false;
int num_col, num_row;
int row_count;
public int indeces[];
/**
 * Set by run() when a page reaches the table's end, meaning no next-page entry was pushed.
 */
boolean end_flag = false;
boolean end_flagInd = false;
boolean index_flag = false;
boolean polling = false;
int enumint_size;
/**
 * Forces GETNEXT for every row in index mode.
 */
boolean alwaysGetNext = false;
String stroid;
}
