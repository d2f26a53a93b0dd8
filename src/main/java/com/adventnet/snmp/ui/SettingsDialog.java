/*
 * Dialog for entering SNMP target settings; "Apply" and selecting a stored v3 user send the
 * dialog to the target as a vetoable change whose old value names the command.
 */
package com.adventnet.snmp.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Vector;
import javax.swing.*;

public class SettingsDialog extends JDialog {
    /**
     * Receives every command this dialog sends; any veto it raises is ignored.
     */
    private final VetoableChangeListener target;
    private final JTextField host = new JTextField(15), port = new JTextField(), retries = new JTextField(),
            timeout = new JTextField(), user = new JTextField();
    private final JPasswordField authPass = new JPasswordField(), privPass = new JPasswordField();
    /**
     * Index 0 of each combo is blank and means nothing chosen; the getters turn it into a negative
     * sentinel.
     */
    private final JComboBox<String> version = new JComboBox<>(new String[] {"", "v1", "v2c", "v3"}),
            authProt = new JComboBox<>(new String[] {"", "NO_AUTH", "MD5", "SHA"}),
            secLevel = new JComboBox<>(new String[] {"", "noAuthNoPriv", "authNoPriv", "authPriv"});
    /** Stored entries: {host, port, user, authProt, authPass, privPass}. */
    private final Vector<String[]> entries = new Vector<>();
    /**
     * One "user@host:port" row per stored entry, in the same order as entries, so a selected row
     * index is also an entry index.
     */
    private final JList<String> users = new JList<>();

    public SettingsDialog(Frame owner, VetoableChangeListener target) {
        super(owner, "SNMP Settings");
        this.target = target;
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        Object[] rows = {"Host", host, "Port", port, "Retries", retries, "Timeout (s)", timeout,
            "Version", version, "User", user, "Auth protocol", authProt, "Auth password", authPass,
            "Priv password", privPass, "Security level", secLevel};
        // rows alternates a label with its field, and the two-column grid puts each pair on one
        // line.
        for (int i = 0; i < rows.length; i += 2) {
            fields.add(new JLabel((String) rows[i]));
            fields.add((JComponent) rows[i + 1]);
        }
        users.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        users.addListSelectionListener(e -> {
            int i = users.getSelectedIndex();
            // Sends only once the selection settles and not when it is cleared (index -1); the
            // command carries the index, as "SELECT INSTANCE2" for the third row.
            if (!e.getValueIsAdjusting() && i >= 0)
                send("SELECT INSTANCE" + i);
        });
        JButton apply = new JButton("Apply"), close = new JButton("Close");
        apply.addActionListener(e -> send("OLD INSTANCE"));
        close.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(apply);
        buttons.add(close);
        JScrollPane list = new JScrollPane(users);
        list.setBorder(BorderFactory.createTitledBorder("v3 users"));
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(list, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    private void send(String command) {
        try {
            // The old value is the command string and the new value is this dialog, so the
            // listener can read the fields through the getters.
            target.vetoableChange(new PropertyChangeEvent(this, "settings", command, this));
        } catch (PropertyVetoException ignored) {
        }
    }

    private static int num(JTextField f) {
        try {
            return Integer.parseInt(f.getText().trim());
        } catch (NumberFormatException e) {
            // -999 marks an empty or non-numeric field so callers can tell it from a real number.
            return -999;
        }
    }

    public String getHostTxt() { return host.getText().trim(); }
    public int getPortTxt() { return num(port); }
    public int getRetriesTxt() { return num(retries); }
    public int getTimeoutTxt() { return num(timeout); }
    public String getUserNameTxt() { return user.getText().trim(); }
    public String getAuthPasswdTxt() { return new String(authPass.getPassword()); }
    public String getPrivPasswdTxt() { return new String(privPass.getPassword()); }

    public int getSnmpVersion() {
        int i = version.getSelectedIndex();
        // v1, v2c and v3 map to 0, 1 and 3; for example "v3" at index 3 gives 3.
        return i <= 0 ? -999 : new int[] {0, 1, 3}[i - 1];
    }

    public int getAuthProtChoice() {
        int i = authProt.getSelectedIndex();
        // NO_AUTH, MD5 and SHA at indexes 1 to 3 become 20, 21 and 22.
        return i <= 0 ? -999 : 19 + i;
    }

    public byte getSecLevelChoice() {
        int i = secLevel.getSelectedIndex();
        // The levels map to 0, 1 and 3, so authPriv gives 3; no choice gives -111.
        return i <= 0 ? -111 : new byte[] {0, 1, 3}[i - 1];
    }

    /** Stores the entered v3 user if new and refreshes the user list. */
    public void addUsers() {
        String u = getUserNameTxt();
        // An empty name counts as known and is never stored; a name already stored is not added
        // again, even with a different host or port.
        boolean known = u.isEmpty();
        for (String[] e : entries)
            known |= e[2].equals(u);
        // The protocol is kept as its combo index so updateParameters can restore the selection,
        // and the port as its raw text.
        if (!known)
            entries.add(new String[] {getHostTxt(), port.getText().trim(), u,
                Integer.toString(authProt.getSelectedIndex()), getAuthPasswdTxt(), getPrivPasswdTxt()});
        Vector<String> names = new Vector<>();
        for (String[] e : entries)
            names.add(e[2] + "@" + e[0] + ":" + e[1]);
        // The list is rebuilt in full on each call, keeping list rows and entries in the same
        // order.
        users.setListData(names);
    }

    /** Loads stored entry n back into the host, port, user, protocol and password fields. */
    public void updateParameters(int n) {
        // Out-of-range indexes, such as -1 from a cleared selection, leave every field untouched.
        if (n < 0 || n >= entries.size())
            return;
        String[] e = entries.get(n);
        host.setText(e[0]);
        port.setText(e[1]);
        user.setText(e[2]);
        authProt.setSelectedIndex(Integer.parseInt(e[3]));
        authPass.setText(e[4]);
        privPass.setText(e[5]);
    }
}
