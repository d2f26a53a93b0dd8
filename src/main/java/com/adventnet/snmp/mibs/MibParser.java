/*
 * Splits MIB text into tokens in the constructor, recording the line each starts on, then parse
 * steps through them with the cursor p. Parsing skips IMPORTS, EXPORTS and MACRO bodies, writes
 * each type assignment straight into MibOperations.types, and turns each definition with a braced
 * OID value into a MibNode. The nodes come back unattached; MibOperations places them in the tree.
 * Errors name the source and the line of the last token read.
 */
package com.adventnet.snmp.mibs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A small tolerant reader for SMIv1/SMIv2 text MIB modules. */
final class MibParser {
    /**
     * Marker instances that callers compare by reference: type() returns TABLE for SEQUENCE OF and
     * SEQ for SEQUENCE or CHOICE.
     */
    static final LeafSyntax SEQ = new LeafSyntax("SEQUENCE", (byte) 0x30, null, null),
            TABLE = new LeafSyntax("SEQUENCE OF", (byte) 0x30, null, null);
    /**
     * Maps base type names to the tag bytes stored in LeafSyntax.
     */
    static final Map<String, Byte> BASE = new HashMap<>();
    static {
        String[] b = ("INTEGER 2 Integer32 2 Unsigned32 66 Gauge 66 Gauge32 66 Counter 65 Counter32 65 "
                + "Counter64 70 TimeTicks 67 IpAddress 64 NetworkAddress 64 Opaque 68 NULL 5").split(" ");
        for (int i = 0; i < b.length; i += 2) BASE.put(b[i], Byte.valueOf(b[i + 1]));
    }

    /**
     * Runs in parallel with lines: lines.get(i) is the line on which token i starts.
     */
    private final List<String> t = new ArrayList<>();
    private final List<Integer> lines = new ArrayList<>();
    private final String src;
    private final List<MibNode> defs = new ArrayList<>();
    private int p;

    MibParser(String s, String src) throws MibException {
        this.src = src;
        int line = 1;
        for (int i = 0, n = s.length(); i < n; ) {
            char c = s.charAt(i);
            int j = i + 1;
            if (c == '\n') line++;
            if (Character.isWhitespace(c)) { i++; continue; }
            // A "--" comment ends at the line end or at the next "--", which is skipped as well.
            if (s.startsWith("--", i)) {
                for (j = i + 2; j < n && s.charAt(j) != '\n' && s.charAt(j) != '\r' && !s.startsWith("--", j); j++) ;
                i = s.startsWith("--", j) ? j + 2 : j;
                continue;
            }
            // A quoted string is one token, even across lines; a quote followed by a letter takes
            // that letter too, so 'ff'H stays one token.
            if (c == '"' || c == '\'') {
                j = s.indexOf(c, i + 1);
                if (j < 0) throw new MibException(src + ": line " + line + ": unterminated string");
                j += c == '\'' && j + 1 < n && Character.isLetter(s.charAt(j + 1)) ? 2 : 1;
            } else if (s.startsWith("::=", i)) j = i + 3;
            else if (s.startsWith("..", i)) j = i + 2;
            else if (Character.isLetterOrDigit(c))
                while (j < n && (Character.isLetterOrDigit(c = s.charAt(j)) || c == '_'
                        || c == '-' && !s.startsWith("--", j))) j++;
            t.add(s.substring(i, j));
            lines.add(line);
            // Newlines inside a token advance the count, so later tokens keep the right line.
            for (int k = i; k < j; k++) if (s.charAt(k) == '\n') line++;
            i = j;
        }
    }

    private MibException err(String m) {
        int k = Math.min(p, t.size()) - 1;
        return new MibException(src + ": line " + (k < 0 ? 1 : lines.get(k)) + ": " + m);
    }

    private String next() throws MibException {
        // Throwing at the end means every "skip until" loop stops with an error on truncated text
        // instead of running forever.
        if (p >= t.size()) throw err("unexpected end of file");
        return t.get(p++);
    }

    private String peek() { return p < t.size() ? t.get(p) : ""; }

    private void expect(String s) throws MibException {
        String k = next();
        if (!k.equals(s)) throw err("expected " + s + " but found " + k);
    }

    private int num(String s) throws MibException {
        try {
            // The cast keeps the low 32 bits, so 4294967295 becomes -1.
            return (int) Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw err("expected a number but found " + s);
        }
    }

    /** Parses all modules of the text and returns their (still unattached) nodes. */
    List<MibNode> parse() throws MibException {
        while (p < t.size()) {
            String mod = next();
            while (!next().equals("BEGIN")) ;
            for (String a; !(a = next()).equals("END"); ) {
                if (a.equals("IMPORTS") || a.equals("EXPORTS")) {
                    while (!next().equals(";")) ;
                    continue;
                }
                String b = next();
                if (b.equals("MACRO")) {
                    while (!next().equals("END")) ;
                } else if (b.equals("::=")) {
                    // A TEXTUAL-CONVENTION's clauses are skipped up to SYNTAX, whose type becomes
                    // the assigned type.
                    if (peek().equals("TEXTUAL-CONVENTION")) while (!next().equals("SYNTAX")) ;
                    LeafSyntax s = type();
                    // SEQUENCE OF is stored as SEQ, so a later SYNTAX naming this type yields SEQ
                    // and never marks a node as a table.
                    MibOperations.types.put(a, s == TABLE ? SEQ : s);
                } else {
                    MibNode n = new MibNode();
                    n.label = a;
                    n.module = mod;
                    boolean ot = b.equals("OBJECT-TYPE");
                    if (b.equals("OBJECT")) expect("IDENTIFIER");
                    // Only SYNTAX and ACCESS or MAX-ACCESS of an OBJECT-TYPE are read; other
                    // clause tokens are passed over one by one, and a quoted DESCRIPTION, being
                    // one token, cannot hide a stray ::=.
                    for (String k; !(k = next()).equals("::="); )
                        if (ot && k.equals("SYNTAX")) {
                            LeafSyntax s = type();
                            if (s == TABLE) n.table = true;
                            else n.syntax = s;
                        } else if (ot && (k.equals("ACCESS") || k.equals("MAX-ACCESS"))) n.access = access(next());
                    value(n);
                }
            }
        }
        return defs;
    }

    /**
     * Any other keyword, including not-accessible, maps to NOT_ACCESSIBLE.
     */
    private static int access(String a) {
        switch (a) {
            case "read-only": return MibNode.READ_ONLY;
            case "read-write": return MibNode.READ_WRITE;
            case "read-create": return MibNode.READ_CREATE;
            case "write-only": return MibNode.WRITE_ONLY;
            case "accessible-for-notify": return MibNode.ACCESSIBLE_FOR_NOTIFY;
            default: return MibNode.NOT_ACCESSIBLE;
        }
    }

    /** Reads an OBJECT IDENTIFIER value such as { parent 3 } or { iso org(3) 6 }; other values are skipped. */
    private void value(MibNode n) throws MibException {
        // A value that is not braced is consumed and the definition is not kept.
        if (!next().equals("{")) return; // e.g. a TRAP-TYPE number
        List<String> names = new ArrayList<>();
        List<Integer> nums = new ArrayList<>();
        // { ifEntry 2 } gives base ifEntry and arcs [2]; { iso org(3) dod(6) } gives base iso and
        // arcs [3, 6] with names org and dod.
        for (String k; !(k = next()).equals("}"); ) {
            if (Character.isDigit(k.charAt(0))) {
                nums.add(num(k));
                names.add(null);
            } else if (peek().equals("(")) {
                p++;
                nums.add(num(next()));
                names.add(k);
                expect(")");
            } else if (nums.isEmpty() && n.base == null) n.base = k;
            else throw err("bad object identifier value for " + n.label);
        }
        // A value with a name but no numbers, like { ifEntry }, adds no node.
        if (nums.isEmpty()) return;
        n.arcs = new int[nums.size()];
        for (int i = 0; i < n.arcs.length; i++) n.arcs[i] = nums.get(i);
        n.arcNames = names.toArray(new String[0]);
        defs.add(n);
    }

    /**
     * The first token must be ( or {; only that bracket kind is counted for nesting.
     */
    private void skipGroup() throws MibException {
        String o = next(), c = o.equals("(") ? ")" : o.equals("{") ? "}" : null;
        if (c == null) throw err("expected ( or { but found " + o);
        for (int d = 1; d > 0; ) {
            String k = next();
            if (k.equals(o)) d++;
            else if (k.equals(c)) d--;
        }
    }

    /** Reads a type: base type, named type, enumerations and constraints. */
    private LeafSyntax type() throws MibException {
        String k = next();
        // A tag such as [APPLICATION 1] and a following IMPLICIT are skipped.
        if (k.equals("[")) {
            while (!next().equals("]")) ;
            k = next();
        }
        if (k.equals("IMPLICIT")) k = next();
        byte ty = 0;
        switch (k) {
            // SEQUENCE OF consumes OF and the element type and returns TABLE; a plain SEQUENCE
            // falls through to CHOICE, whose braced element list is skipped.
            case "SEQUENCE":
                if (peek().equals("OF")) {
                    p++;
                    next();
                    return TABLE;
                }
            case "CHOICE":
                skipGroup();
                return SEQ;
            case "OBJECT": next(); ty = 6; break;
            // OCTET STRING and BIT STRING consume their second word and fall through to BITS,
            // sharing tag 4.
            case "OCTET": case "BIT": next();
            case "BITS": ty = 4; break;
            default: Byte b = BASE.get(k); if (b != null) ty = b;
        }
        // A name not yet in types becomes a placeholder with tag 0, which attach resolves by name
        // later.
        LeafSyntax s = ty != 0 ? new LeafSyntax(k, ty, null, null) : MibOperations.types.get(k);
        if (s == null) s = new LeafSyntax(k, (byte) 0, null, null);
        if (peek().equals("{")) {
            p++;
            List<String> l = new ArrayList<>();
            List<Integer> v = new ArrayList<>();
            // Reads label(value) pairs, skipping commas; "-" is its own token, so -1 is read as a
            // minus followed by 1. { up(1), down(2) } gives labels [up, down] and values [1, 2].
            for (String x; !(x = next()).equals("}"); ) {
                if (x.equals(",")) continue;
                expect("(");
                String d = next();
                v.add(d.equals("-") ? -num(next()) : num(d));
                expect(")");
                l.add(x);
            }
            // Enumerations are kept only for tag 2 types; for BITS and named types the list is
            // read and dropped.
            if (ty == 2) {
                int[] e = new int[v.size()];
                for (int i = 0; i < e.length; i++) e[i] = v.get(i);
                s = new LeafSyntax(k, ty, e, l.toArray(new String[0]));
            }
        }
        while (peek().equals("(")) skipGroup();
        return s;
    }
}
