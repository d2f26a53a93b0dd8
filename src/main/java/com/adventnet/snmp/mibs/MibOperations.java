/*
 * Loads MIB text into one static tree shared by every instance, then translates names to OIDs,
 * OIDs to names and values to text. load hands each text to MibParser and collects its definitions
 * in pending, then attaches, pass after pass, every definition whose parent is known. Definitions
 * still unplaced stay pending for a later load. The first load seeds the tree with an iso root
 * plus built-in SMI nodes and types. Lookups lock MibOperations.class, the same lock the static
 * synchronized load holds while it mutates the maps and tree.
 */
package com.adventnet.snmp.mibs;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import java.applet.Applet;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Loads MIB modules and translates between names and OIDs. All instances share one JVM-wide
 * registry of what has been loaded.
 */
public class MibOperations {
    /**
     * Created on the first load with OID {1}; getMibNode only walks OIDs whose first arc is 1.
     */
    static MibNode root;
    /**
     * Set once any text has parsed; getRootNode and getMibNode return null until then.
     */
    static boolean loaded;
    /**
     * Keys are bare labels and "module::label"; a definition overwrites its bare label, while
     * inline arc names only fill a free slot.
     */
    static final Map<String, MibNode> names = new HashMap<>();
    /**
     * Filled by MibParser as it reads type assignments, and read by attach to resolve named
     * syntaxes.
     */
    static final Map<String, LeafSyntax> types = new HashMap<>();
    /**
     * Parsed nodes whose parent label is still unknown; kept across loads so a later module can
     * supply the parent.
     */
    static final List<MibNode> pending = new ArrayList<>();

    /**
     * Triples of name, parent and arc, e.g. "org iso 3", which the seeding step turns into "org
     * OBJECT IDENTIFIER ::= { iso 3 }".
     */
    private static final String BASE_OIDS = "org iso 3 dod org 6 internet dod 1 directory internet 1 "
            + "mgmt internet 2 mib-2 mgmt 1 transmission mib-2 10 experimental internet 3 private internet 4 "
            + "enterprises private 1 security internet 5 snmpV2 internet 6 snmpDomains snmpV2 1 "
            + "snmpProxys snmpV2 2 snmpModules snmpV2 3";
    /**
     * Parsed with the seed module, so these textual conventions resolve even when no loaded module
     * defines them.
     */
    private static final String BASE_TYPES = "DisplayString ::= OCTET STRING PhysAddress ::= OCTET STRING "
            + "MacAddress ::= OCTET STRING DateAndTime ::= OCTET STRING TAddress ::= OCTET STRING "
            + "TruthValue ::= INTEGER { true(1), false(2) } RowStatus ::= INTEGER { active(1), notInService(2), "
            + "notReady(3), createAndGo(4), createAndWait(5), destroy(6) } StorageType ::= INTEGER { other(1), "
            + "volatile(2), nonVolatile(3), permanent(4), readOnly(5) } TestAndIncr ::= INTEGER "
            + "TimeInterval ::= INTEGER TimeStamp ::= TimeTicks AutonomousType ::= OBJECT IDENTIFIER "
            + "RowPointer ::= OBJECT IDENTIFIER VariablePointer ::= OBJECT IDENTIFIER "
            + "InstancePointer ::= OBJECT IDENTIFIER TDomain ::= OBJECT IDENTIFIER";

    public MibOperations() {
    }

    /** Loads MIB files named by paths separated by spaces, commas or semicolons. */
    public void loadMibModules(String modules) throws MibException, IOException, FileNotFoundException {
        // A missing file stops the loop with a MibException; files loaded before it stay in the
        // shared tree.
        for (String m : split(modules)) {
            File f = new File(m);
            if (!f.isFile()) throw new MibException("MIB file not found: " + m);
            load(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1), m);
        }
    }

    /** Loads MIB files named relative to the applet's code base. */
    public void loadMibModules(Applet applet, String modules) throws MibException, IOException, FileNotFoundException {
        for (String m : split(modules)) {
            // Paths resolve against the applet's code base; only FileNotFoundException becomes a
            // MibException, other IOExceptions pass through.
            URL u = new URL(applet.getCodeBase(), m);
            try (InputStream in = u.openStream()) {
                load(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1), u.toString());
            } catch (FileNotFoundException e) {
                throw new MibException("MIB file not found: " + u);
            }
        }
    }

    private static String[] split(String s) {
        // Null or blank input loads nothing; "a.mib, b.mib;c.mib" gives three paths.
        return s == null || s.isBlank() ? new String[0] : s.trim().split("[\\s,;]+");
    }

    private static synchronized void load(String text, String src) throws MibException {
        if (root == null) {
            root = new MibNode();
            root.label = "iso";
            root.oid = new int[] {1};
            names.put("iso", root);
            StringBuilder b = new StringBuilder("SMI DEFINITIONS ::= BEGIN ");
            String[] a = BASE_OIDS.split(" ");
            for (int i = 0; i < a.length; i += 3)
                b.append(a[i]).append(" OBJECT IDENTIFIER ::= { ").append(a[i + 1]).append(' ').append(a[i + 2]).append(" } ");
            // The seed text forms a module named SMI, so its nodes are also registered as
            // "SMI::org" and so on.
            pending.addAll(new MibParser(b.append(BASE_TYPES).append(" END").toString(), "SMI").parse());
        }
        // If parsing throws, none of this text's nodes reach pending, though type assignments read
        // before the error are already in types.
        pending.addAll(new MibParser(text, src).parse());
        loaded = true;
        // Repeats until a pass attaches nothing, so a child defined before its parent, or in an
        // earlier module, attaches once the parent is in place.
        for (boolean again = true; again; ) {
            again = false;
            for (Iterator<MibNode> it = pending.iterator(); it.hasNext(); )
                if (attach(it.next())) {
                    it.remove();
                    again = true;
                }
        }
    }

    /** Places a parsed node in the tree once its parent is known; an existing node is updated. */
    private static boolean attach(MibNode d) {
        MibNode n = d.base == null ? null : names.get(d.base);
        int i = 0;
        if (n == null) {
            // Without a base only arcs starting at 1 can attach; an unknown base label leaves the
            // node pending.
            if (d.base != null || d.arcs[0] != 1) return false;
            n = root;
            // Arc 1 is the root itself, so the walk starts at the second arc.
            i = 1;
        }
        // Creates or reuses one node per arc: base iso with arcs 3 and 6 reaches 1.3, labelled org
        // if named inline, then 1.3.6, which takes the definition.
        for (; i < d.arcs.length; i++) {
            MibNode c = n.kids.get(d.arcs[i]);
            if (c == null) {
                c = new MibNode();
                // An unnamed intermediate arc is labelled by its number and is not registered in
                // names.
                c.label = d.arcNames[i] != null ? d.arcNames[i] : String.valueOf(d.arcs[i]);
                c.parent = n;
                c.oid = java.util.Arrays.copyOf(n.oid, n.oid.length + 1);
                c.oid[n.oid.length] = d.arcs[i];
                n.kids.put(d.arcs[i], c);
                if (d.arcNames[i] != null) names.putIfAbsent(c.label, c);
            }
            n = c;
        }
        LeafSyntax s = d.syntax;
        // Follows named types through types for at most nine steps, stopping at an unknown name or
        // a self-reference, so a cycle cannot loop.
        for (int k = 0; s != null && s.type == 0 && k < 9; k++) {
            LeafSyntax r = types.get(s.name);
            if (r == null || r == s) break;
            s = r;
        }
        // A name that never resolved gets tag 4, the tag the parser gives OCTET STRING.
        if (s != null && s.type == 0) s = new LeafSyntax(s.name, (byte) 4, null, null);
        // SEQUENCE syntaxes and the entry under a table node carry no syntax.
        n.syntax = s == MibParser.SEQ || n.parent != null && n.parent.table ? null : s;
        n.label = d.label;
        n.module = d.module;
        n.access = d.access;
        n.table = d.table;
        // An existing node, such as one made earlier as an intermediate arc, is overwritten, and
        // the bare label then points to the latest definition.
        names.put(d.label, n);
        names.put(d.module + "::" + d.label, n);
        return true;
    }

    /** The top node ("iso") of the loaded MIB tree, or null when nothing is loaded. */
    public MibNode getRootNode() {
        return loaded ? root : null;
    }

    /** Resolves "sysDescr.0", "RFC1213-MIB::ifDescr.2" or "1.3.6.1.2.1.1.1.0"; null if unknown. */
    public SnmpOID getSnmpOID(String s) {
        if (s == null || (s = s.trim()).isEmpty()) return null;
        int[] pre = new int[0];
        char c = s.charAt(0);
        if (c != '.' && !Character.isDigit(c)) {
            int d = s.indexOf("::"), dot;
            // "RFC1213-MIB::ifDescr.2" splits into module RFC1213-MIB, label ifDescr and remainder
            // ".2".
            String mod = d < 0 ? null : s.substring(0, d);
            s = s.substring(d < 0 ? 0 : d + 2);
            dot = s.indexOf('.');
            String lab = dot < 0 ? s : s.substring(0, dot);
            s = dot < 0 ? "" : s.substring(dot);
            MibNode n;
            synchronized (MibOperations.class) {
                // The qualified key is tried first, then the bare label.
                n = mod == null ? null : names.get(mod + "::" + lab);
                if (n == null) n = names.get(lab);
            }
            if (n == null) return null;
            pre = n.oid;
        }
        // The -1 limit keeps empty parts, so "1..3" or a trailing dot fails the digit check below;
        // "sysDescr.0" yields sysDescr's OID plus the part "0".
        String[] parts = s.startsWith(".") ? s.substring(1).split("\\.", -1) : s.split("\\.", -1);
        // A bare label leaves s empty, which would split into one empty part; dropping it yields
        // the node's own OID.
        if (s.isEmpty()) parts = new String[0];
        int[] r = java.util.Arrays.copyOf(pre, pre.length + parts.length);
        for (int i = 0; i < parts.length; i++) {
            // Each part must be one to ten digits and at most 4294967295; larger values keep their
            // bit pattern in an int, so 4294967295 is stored as -1.
            if (!parts[i].matches("\\d{1,10}")) return null;
            long v = Long.parseLong(parts[i]);
            if (v > 0xFFFFFFFFL) return null;
            r[pre.length + i] = (int) v;
        }
        return r.length == 0 ? null : new SnmpOID(r);
    }

    /** The loaded node whose OID is the longest prefix of oid, or null. */
    public MibNode getMibNode(SnmpOID oid) {
        if (oid == null) return null;
        int[] a = oid.toIntArray();
        synchronized (MibOperations.class) {
            if (!loaded || a == null || a.length == 0 || a[0] != 1) return null;
            MibNode n = root;
            // Descends while children exist and returns the deepest match: 1.3.6.1.2.1.1.1.0 gives
            // sysDescr because 0 is not a child, and any OID starting with 1 yields at least the
            // root.
            for (int i = 1; i < a.length; i++) {
                MibNode c = n.kids.get(a[i]);
                if (c == null) break;
                n = c;
            }
            return n;
        }
    }

    /** The nodes for the given labels, in order (null for an unknown label). */
    public Vector getNodesFromNames(Vector names) {
        Vector<MibNode> v = new Vector<>();
        synchronized (MibOperations.class) {
            // The parameter shadows the static map, hence the qualified name; each element is
            // looked up by its toString, so "module::label" keys work too.
            for (Object o : names) v.add(o == null ? null : MibOperations.names.get(o.toString()));
        }
        return v;
    }

    /** "sysDescr.0" style name when a loaded node is a prefix, else the numeric form. */
    public String toString(SnmpOID oid) {
        if (oid == null) return null;
        MibNode n = getMibNode(oid);
        if (n == null) return oid.toString();
        StringBuilder b = new StringBuilder(n.label);
        int[] a = oid.toIntArray();
        // Arcs past the matched node are printed unsigned, so a stored -1 prints as 4294967295.
        for (int i = n.oid.length; i < a.length; i++) b.append('.').append(a[i] & 0xFFFFFFFFL);
        return b.toString();
    }

    /** The value as text; an integer of an enumerated syntax gives "label(n)". */
    public String toString(SnmpVar var, SnmpOID oid) {
        if (var == null) return null;
        // Only integers are checked for enumeration labels; e.g. 2 under a syntax defining down(2)
        // prints "down(2)".
        if (var instanceof SnmpInt) {
            MibNode n = getMibNode(oid);
            if (n != null && n.syntax != null) {
                int v = ((Number) var.toValue()).intValue();
                String l = n.syntax.label(v);
                if (l != null) return l + "(" + v + ")";
            }
        }
        return var.toString();
    }
}
