/*
 * Builds a window holding the single MibBrowser kept in ObjectIDEditor's static field, creating it
 * on first use and expanding its tree's top row.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.ui.MibBrowser;
import javax.swing.JFrame;

import java.awt.BorderLayout;

class BrowserFrame extends JFrame {
	BrowserFrame() {
		super("MIB Browser");

		getContentPane().setLayout(new BorderLayout());
		if (ObjectIDEditor.mbrowser == null) 
			ObjectIDEditor.mbrowser = new MibBrowser();
		getContentPane().add("Center", ObjectIDEditor.mbrowser);
		ObjectIDEditor.mbrowser.getMibTree().tree.expandRow(0);
	}
}
