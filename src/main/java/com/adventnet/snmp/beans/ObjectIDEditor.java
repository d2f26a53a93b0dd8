/*
 * Property editor for an object ID string; its custom editor offers a text field plus a MIB
 * browser window from which the selected node's OID can be copied in.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.ui.MibBrowser;

import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyEditorSupport;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ObjectIDEditor extends PropertyEditorSupport {
    /** Browser shared by every BrowserFrame, created on first use. */
    static MibBrowser mbrowser;

    public boolean supportsCustomEditor() {
        return true;
    }

    public Component getCustomEditor() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String text = getAsText();
        JTextField field = new JTextField(text == null ? "" : text, 20);
        field.addActionListener(e -> setAsText(field.getText()));
        field.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent e) {
                if (!field.getText().equals(getAsText()))
                    setAsText(field.getText());
            }
        });
        JButton browse = new JButton("Browse..."), use = new JButton("Use selected");
        browse.addActionListener(e -> {
            BrowserFrame f = new BrowserFrame();
            f.pack();
            f.setVisible(true);
        });
        use.addActionListener(e -> {
            String oid = mbrowser == null ? null : mbrowser.getSelectedOID();
            if (oid != null) {
                field.setText(oid);
                setAsText(oid);
            }
        });
        p.add(field);
        p.add(browse);
        p.add(use);
        return p;
    }
}
