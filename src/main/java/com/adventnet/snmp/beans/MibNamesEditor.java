/*
 * Property editor for the space-separated list of MIB files; the custom editor adds a file
 * chooser that appends the chosen path.
 */
package com.adventnet.snmp.beans;

import java.awt.Component;
import java.beans.PropertyEditorSupport;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MibNamesEditor extends PropertyEditorSupport {
    public boolean supportsCustomEditor() {
        return true;
    }

    /**
     * Builds a panel with a text field holding the whole list and a button that appends a chosen
     * file; both write the result back through setAsText.
     */
    public Component getCustomEditor() {
        JPanel p = new JPanel();
        String text = getAsText();
        JTextField field = new JTextField(text == null ? "" : text, 25);
        // Pressing Enter in the field commits its text as the new property value.
        field.addActionListener(e -> setAsText(field.getText()));
        JButton add = new JButton("Add file...");
        add.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            if (fc.showOpenDialog(p) == JFileChooser.APPROVE_OPTION) {
                String cur = field.getText().trim();
                String path = fc.getSelectedFile().getPath();
                // The new path is joined with one space, or stands alone when the field is blank:
                // "a.mib" plus "/m/b.mib" gives "a.mib /m/b.mib".
                field.setText(cur.isEmpty() ? path : cur + " " + path);
                setAsText(field.getText());
            }
        });
        p.add(field);
        p.add(add);
        return p;
    }
}
