package com.adventnet.snmp.snmp2;

/**
 * BER codec of SNMP messages. Encoding writes backwards: each field is put in front of what was
 * written before it, so a value is written first and its tag and length after it, and a
 * constructed type wraps everything written since a bookmark. Positions and bookmarks count the
 * bytes written so far, counted from the end of the buffer, so they survive the buffer growing.
 * Decoding reads forwards; the is... methods test the tag at the read index and step past it when
 * it matches.
 */
class ASN1Parser {
    byte[] data;
    int index;
    int bookMark;
    /** The message as received, kept when decrypt puts the plain text in data. */
    byte[] received;

    /** An encoder with an empty buffer. */
    ASN1Parser() {
        data = new byte[256];
        index = data.length;
    }

    /** A decoder over a received message. */
    ASN1Parser(byte[] data) {
        this.data = data;
    }

    // ---------------------------- encoding ----------------------------

    int getPosition() {
        return data.length - index;
    }

    void setBookMark() {
        bookMark = getPosition();
    }

    private void ensure(int n) {
        if (index >= n)
            return;
        byte[] bigger = new byte[Math.max(data.length * 2, data.length + n)];
        int used = getPosition();
        System.arraycopy(data, index, bigger, bigger.length - used, used);
        data = bigger;
        index = bigger.length - used;
    }

    private void put(int b) {
        ensure(1);
        data[--index] = (byte) b;
    }

    void encodeLength(int len) {
        if (len < 128) {
            put(len);
            return;
        }
        int count = 0;
        for (; len > 0; len >>>= 8, count++)
            put(len);
        put(0x80 | count);
    }

    /** Tag, length and the first len bytes of value; a null value is written as empty. */
    void encodeOctets(byte[] value, int len, byte tag) {
        ensure(len);
        index -= len;
        if (len > 0)
            System.arraycopy(value, 0, data, index, len);
        encodeLength(len);
        put(tag);
    }

    void encodeOctets(byte[] value, int len) {
        encodeOctets(value, len, ASNTypes.OCTETSTRING);
    }

    /** Two's complement in the fewest bytes. */
    void encodeInteger(long value, byte tag) {
        int start = getPosition();
        do {
            put((int) value);
            value >>= 8;
        } while (!(value == 0 && (data[index] & 0x80) == 0) && !(value == -1 && (data[index] & 0x80) != 0));
        encodeLength(getPosition() - start);
        put(tag);
    }

    void encodeInt(int value) {
        encodeInteger(value, ASNTypes.INTEGER);
    }

    /** Unsigned values such as counters: a leading zero byte keeps the top bit from reading as sign. */
    void encodeUnsigned(long value, byte tag) {
        int start = getPosition();
        do {
            put((int) value);
            value >>>= 8;
        } while (value != 0);
        if ((data[index] & 0x80) != 0)
            put(0);
        encodeLength(getPosition() - start);
        put(tag);
    }

    void encodeOID(int[] arcs) {
        int start = getPosition();
        for (int i = arcs.length - 1; i >= (arcs.length > 1 ? 2 : 0); i--)
            encodeSubId(arcs[i] & 0xffffffffL);
        if (arcs.length > 1)
            encodeSubId(arcs[0] * 40L + arcs[1]);
        encodeLength(getPosition() - start);
        put(ASNTypes.OBJID);
    }

    private void encodeSubId(long v) {
        put((int) (v & 0x7f));
        for (v >>>= 7; v > 0; v >>>= 7)
            put((int) (0x80 | (v & 0x7f)));
    }

    /** Wraps all that is written in a sequence. */
    void encodeSequence() {
        encodeSequence(0);
    }

    /** Wraps what was written since the bookmark in a sequence. */
    void encodeSequence(int mark) {
        encodeSequence(mark, ASNTypes.SEQUENCE);
    }

    /** Wraps what was written since the bookmark under the given tag. */
    void encodeSequence(int mark, byte tag) {
        encodeLength(getPosition() - mark);
        put(tag);
    }

    /** Encrypts all that is written, the scoped PDU, and wraps it as an octet string. */
    void encrypt(byte[] privKey, byte[] salt) throws SnmpException {
        ensure(16);
        int start = privKey == null ? -1 : USMUtils.encrypt(data, index, privKey, USMUserEntry.CBC_DES, salt);
        if (start < 0)
            throw new SnmpException("Encryption of the scoped PDU failed");
        index = start;
        encodeSequence(0, ASNTypes.OCTETSTRING);
    }

    /** The bytes written, which from now on are the whole buffer. */
    byte[] finish() {
        byte[] out = new byte[getPosition()];
        System.arraycopy(data, index, out, 0, out.length);
        data = out;
        index = 0;
        return out;
    }

    // ---------------------------- decoding ----------------------------

    int getIndex() {
        return index;
    }

    /** The message as received, even after decryption. */
    byte[] getData() {
        return received != null ? received : data;
    }

    boolean isTag(byte tag) {
        if (data[index] != tag)
            return false;
        index++;
        return true;
    }

    boolean isMessageSequence() {
        return isTag(ASNTypes.SEQUENCE);
    }

    boolean isInteger() {
        return isTag(ASNTypes.INTEGER);
    }

    boolean isOctetString() {
        return isTag(ASNTypes.OCTETSTRING);
    }

    int decodeLength() {
        int len = data[index++] & 0xff;
        if (len < 128)
            return len;
        int count = len & 0x7f;
        len = 0;
        while (count-- > 0)
            len = (len << 8) | (data[index++] & 0xff);
        if (len > data.length - index)
            throw new ArrayIndexOutOfBoundsException("length " + len);
        return len;
    }

    /** The next len bytes. */
    byte[] take(int len) {
        byte[] out = new byte[len];
        System.arraycopy(data, index, out, 0, len);
        index += len;
        return out;
    }

    int decodeInteger() {
        return (int) toLong(take(decodeLength()), true);
    }

    byte[] decodeOctetString() {
        return take(decodeLength());
    }

    /** Replaces the rest of the message, an encrypted scoped PDU, by its plain text. */
    void decrypt(byte[] privKey, byte[] salt) throws SnmpException {
        byte[] plain = USMUtils.decrypt(data, index, privKey, USMUserEntry.CBC_DES, salt);
        if (plain == null)
            throw new SnmpException("Cannot decrypt the scoped PDU");
        received = data;
        data = plain;
        index = 0;
    }

    static long toLong(byte[] content, boolean signed) {
        long v = (signed && content.length > 0 && content[0] < 0) ? -1 : 0;
        for (int i = 0; i < content.length; i++)
            v = (v << 8) | (content[i] & 0xff);
        return v;
    }
}
