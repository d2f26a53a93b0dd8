/*
 * Builds and parses SNMPv3 messages under the user-based security model, and leaves version 0 and
 * 1 messages to the superclass. Parsing runs in the byte-array constructor: the header, then the
 * security parameters, then optional decryption of the scoped PDU with the user's privacy key,
 * then the context fields, then the PDU header. Sending calls processMessage first, which binds
 * the message to a user-table entry and an engine ID. encode then writes the security parameters
 * and the header in the reverse of the parse order, encrypts when the privacy bit is set, and
 * signs in encodeMsgVersion. On receipt, authenticate turns discovery and time-window probes into
 * report replies and checks other messages against the user table.
 */
package com.adventnet.snmp.snmp2;

//
// This class encapsulates an SNMPv3 message
//
public class Snmp3Message extends SnmpMessage implements java.io.Serializable {
    

    /**
     * Security levels live in the low two bits of msgFlags. Bit value 1 requests authentication
     * and bit value 2 requests privacy, so AUTH_PRIV (3) has both. A level of 2 on its own is
     * rejected when parsing.
     */
    public static final byte NO_AUTH_NO_PRIV = 0;
    public static final byte AUTH_NO_PRIV = 1;
    public static final byte AUTH_PRIV = 3;
    /**
     * encodeMsgHeader ORs this bit into the flags byte it sends for PDUs that isReportable
     * accepts. It is never part of the level tested with msgFlags & 3.
     */
    public static final byte REPORT_FLAG = (byte)4;

    /**
     * One shared generator supplies every 8-byte privacy salt written in encodeMsgSecurityParams.
     */
    private static final java.security.SecureRandom saltSource = new java.security.SecureRandom();
    
    /**
     * On decode the message ID is also copied into the PDU's reqid. processMessage generates a new
     * one when it is still 0.
     */
    int msgID;
    /**
     * Default maximum size sent in the header. A decoded message overwrites it with the peer's
     * value.
     */
    int msgMaxSize = 8192;
    byte msgFlags = 0;
    int securityModel = USM_SECURITY_MODEL;
    /**
     * Holds the decoded USM parameters on receipt. processMessage replaces it with the user-table
     * entry itself, not a copy, so writes made while encoding, such as the new salt in privParams,
     * land in that shared entry.
     */
    USMUserEntry security;
    /**
     * Both context arrays start empty. On encode, a null or empty contextID is replaced by the
     * engine ID; processMessage gives an empty contextName the session's.
     */
    byte contextID[];
    byte contextName[];
    /**
     * On decode this is the index one past the auth string's tag. On encode it is the encoder
     * position right after the 12-byte placeholder, and encodeMsgVersion derives the signing
     * length from it.
     */
    int authPos;  // this will store the index where Authentication parameters start


    public void setMsgID(int msgID)   { this.msgID = msgID; }
    public int  getMsgID()            { return msgID; }

    public void setMsgMaxSize(int msgMaxSize)   { this.msgMaxSize = msgMaxSize; }
    public int  getMsgMaxSize()    { return msgMaxSize; }

    public void setMsgFlags(byte msgFlags)   { this.msgFlags = msgFlags; }
    public byte getMsgFlags()     { return msgFlags; }

    public int getSecurityModel()     { return securityModel; }

    public USMUserEntry getSecurity() { return security; }

    void setContextID(byte[] contextID) {this.contextID=contextID;}
    byte[] getContextID() {return contextID;}

    void setContextName(byte[] contextName) {this.contextName=contextName;}
    byte[] getContextName() {return contextName;}

    /**
     * Messages built for sending start with a blank security entry and empty context fields, which
     * processMessage fills in later.
     */
    Snmp3Message() {
        security = new USMUserEntry();
        init();
    }

    Snmp3Message(SnmpPDU pdu) {
        super(pdu);
        security = new USMUserEntry();
        init();
    }

    /**
     * Empty arrays instead of null let encodeMsgSecurityParams and print take lengths on a fresh
     * message.
     */
    void init() {
        contextID = new byte[0];
        contextName = new byte[0];
    }

    /**
     * msgVersion is tested after the superclass constructor has run on data; for versions 0 and 1
     * nothing more happens here. For version 3 the header must be read first, because the flags it
     * sets decide whether authPos is recorded and whether decryption is tried. Only then is the
     * PDU header read.
     */
    public Snmp3Message(byte[] data) throws SnmpException {
        super(data);
        switch (msgVersion) {
            case 3:
                security = new USMUserEntry();
                decodeMsgHeader();
                decodeMsgSecurityParams();
                pdu.decode_hdr();
                break;
            case 1:
            case 0: break;
            default:
                throw new SnmpException("Parse Error: Wrong SNMP Version: "+msgVersion);
        }
    }

    
    /**
     * Reads message ID, max size, flags and security model, in that order. A wrong type tag, or
     * any security model other than USM_SECURITY_MODEL, rejects the message.
     */
    private void decodeMsgHeader() throws SnmpException {
        try{
            if(!asnParser.isMessageSequence())
                throw new SnmpException("Parse Error: Incorrect HeaderData");
            
            asnParser.decodeLength();
            if(!asnParser.isInteger())
                throw new SnmpException("Parse Error: Decoding message id.");
            
            pdu.reqid = msgID = asnParser.decodeInteger();
            if(!asnParser.isInteger())
                throw new SnmpException("Parse Error: Decoding message max size.");
            
            msgMaxSize = asnParser.decodeInteger();
            if(!asnParser.isOctetString())
                throw new SnmpException("Parse Error: Decoding message Flags.");
            
            // Only the first byte of the flags string is used. An empty string raises
            // ArrayIndexOutOfBoundsException, which the catch below reports as a parse error.
            msgFlags = asnParser.decodeOctetString()[0];
            
            if(!asnParser.isInteger())
                throw new SnmpException("Parse Error: Decoding message SecurityModel.");
            else {
                securityModel = asnParser.decodeInteger();
                if(securityModel != USM_SECURITY_MODEL)
                    throw new SnmpException(" Parse Error : Unsupported security model");
            }
        }
        catch(ArrayIndexOutOfBoundsException e){
            // Reading past the end of a truncated buffer surfaces as an index exception, so
            // callers only ever see SnmpException.
            throw  new SnmpException ("Parse Error: unrecognized SNMP message");
        }
    }

    /**
     * The security parameters arrive as a sequence wrapped in an octet string. They are read as
     * engine ID, boots, time, user name, auth params and priv params, followed by the scoped PDU's
     * context ID and name.
     */
    private void decodeMsgSecurityParams() throws SnmpException{
        try{        
            if(!asnParser.isOctetString()) 
                throw new SnmpException(" Parse Error : Expected Security param string");

            asnParser.decodeLength();
            if(!asnParser.isMessageSequence())
                throw new SnmpException("Parse Header: Incorrect Paramdata");

            asnParser.decodeLength();

            if(!asnParser.isOctetString()) 
                throw new SnmpException(" Parse Error : Expected engine id string");

            security.engineID = asnParser.decodeOctetString();
           
            if(!asnParser.isInteger()) 
                throw new SnmpException(" Parse Error : Expected engine boots");

            security.engineBoots = asnParser.decodeInteger();

            if(!asnParser.isInteger()) 
                throw new SnmpException(" Parse Error : Expected engine time");
            security.engineTime = asnParser.decodeInteger();
            
            if(!asnParser.isOctetString()) 
                throw new SnmpException(" Parse Error : Expected user name");
            security.userName = asnParser.decodeOctetString();

            // Levels 0, 1 and 3 are accepted. Level 2 (privacy without authentication) falls to
            // the default case and fails.
            switch(msgFlags & 3){
                case NO_AUTH_NO_PRIV:
                    if(!asnParser.isOctetString())
                        throw new SnmpException(" Parse Error : Expected auth string");

                    security.authParams = asnParser.decodeOctetString();

                    if(!asnParser.isOctetString()) 
                        throw new SnmpException(" Parse Error : Expected priv string");

                    security.privParams = asnParser.decodeOctetString();

    	            break;

                case AUTH_PRIV:
                case AUTH_NO_PRIV :

                    if(!asnParser.isOctetString()) 
                        throw new SnmpException(" Parse Error : Expected auth string");

                    // Keeps where the auth string sits in the buffer. If its tag is at index 40,
                    // authPos becomes 41, the byte after the tag.
                    authPos = asnParser.getIndex();
                    authPos++;

                    security.authParams = asnParser.decodeOctetString();

                    if(!asnParser.isOctetString()) 
                        throw new SnmpException(" Parse Error : Expected priv string");

                    security.privParams = asnParser.decodeOctetString();

    	            break;
                default:
                    throw new SnmpException(" Unknown Error in security level");
            }

            USMUserEntry entry ;
            // Scoped PDU
            entry= USMUserTable.getEntry(this.security.userName, this.security.engineID);
        
            // Decryption is tried only for a known user with the privacy bit set. The encrypted
            // scoped PDU is an octet string whose length header is consumed first, and the salt
            // from privParams is passed to decrypt along with the user's key.
            if(entry != null && (msgFlags & 2) != 0) {
                    if(!asnParser.isOctetString())
                        throw new SnmpException("Parse Header: Incorrect Encrypted Scoped PDU Header");
                    asnParser.decodeLength();
    	            try {
                        asnParser.decrypt(entry.privKey, this.security.privParams);
    	            } catch(Exception e) {
                        throw new SnmpException("Decryption failed:"+e.getMessage());
    	        }
            }


            // Whether it was decrypted or sent in clear, the scoped PDU must now start with a
            // sequence holding context ID and context name.
            if(!asnParser.isMessageSequence())
                throw new SnmpException("Parse Header: Incorrect Scoped data");

            asnParser.decodeLength();

            if(!asnParser.isOctetString())
                throw new SnmpException("Parse Header: Incorrect Context Id");
            this.contextID=asnParser.decodeOctetString();

            if(!asnParser.isOctetString())
                throw new SnmpException("Parse Header: Incorrect Context Name");
            this.contextName=asnParser.decodeOctetString();
        }
        catch(ArrayIndexOutOfBoundsException e){
            throw  new SnmpException ("Parse Error: unrecognized SNMP message");
        }
    }

    /**
     * For version 3 the security parameters, which also wrap the already encoded scoped context,
     * are written before the header. A failed encryption stops encoding with false. Versions 0 and
     * 1 go straight to the superclass, and other versions print an error and return false.
     */
    boolean encode() {
        switch(msgVersion) {
            case 3: 
		if(!encodeMsgSecurityParams())  
                    return false;

		encodeMsgHeader();
		break;
            case 1:
            case 0: break;
            default:
		System.err.println("Encode Error: Wrong SNMP Version: "+msgVersion);
		return false;
        }
        return super.encode();
    }

    /**
     * Signing runs only after the version is written, and only when the auth bit of msgFlags is
     * set. The length passed counts back from the end of asnParser.data: with a 200-byte buffer
     * and authPos 150, the value is 52.
     */
    void encodeMsgVersion() {
        super.encodeMsgVersion();
        if(msgVersion == 3  && ((this.msgFlags & 1) != 0))
            USMUtils.signPdu(security.authProtocol,security.authKey,asnParser.data,asnParser.data.length - authPos + 2);

    }


    // Report, trap v1, trap v2 and response PDUs are not reportable
    private boolean isReportable(){
        // Returns false for command codes -88, -92, -89 and -94, and true for every other command.
        return (!((pdu.command == -88) || (pdu.command == -92) || (pdu.command == -89) || (pdu.command == -94)));
    }
    
    /**
     * Writes the header fields in the reverse of the order decodeMsgHeader reads them, then wraps
     * everything since the bookmark in a sequence. REPORT_FLAG is added only to the byte sent;
     * msgFlags itself is unchanged. A get at level 3 goes out as 7, a response at level 3 as 3.
     */
    private void encodeMsgHeader() {
        asnParser.setBookMark();
        asnParser.encodeInt(securityModel);
        byte b[] = new byte[1];
        b[0] = msgFlags;
        if(isReportable())
            b[0] |= REPORT_FLAG;
        asnParser.encodeOctets(b, 1);
        asnParser.encodeInt(msgMaxSize);
        asnParser.encodeInt(msgID);
	asnParser.encodeSequence(asnParser.bookMark);
    }

    
    /**
     * Writes the scoped context and the USM parameters, again in reverse of the decode order, and
     * returns false only when encryption fails. It also sets msgFlags from the security level, so
     * encodeMsgHeader must run after it.
     */
    private boolean encodeMsgSecurityParams() {
	

	// Context name is written before context ID and then wrapped as the scoped sequence, which
	// mirrors the order decodeMsgSecurityParams reads them.
	if(contextID == null || contextID.length == 0)
	    contextID = security.engineID;
	if(contextName == null)
	    contextName = new byte[0];
	asnParser.encodeOctets(this.contextName, this.contextName.length);
	asnParser.encodeOctets(this.contextID, this.contextID.length);
	asnParser.encodeSequence();
        // For report PDUs the user's level may be lowered below. For every other command msgFlags
        // simply takes the user's level.
        byte secLevel = security.securityLevel;
        boolean discoverySync = false;
        if(this.pdu.command == -88) {
            // A report that would need privacy goes out with authentication only when no engine
            // entry is known.
            if(((secLevel & 3 ) == AUTH_PRIV) &&  this.security.engineEntry == null){
                secLevel = AUTH_NO_PRIV;
                msgFlags = AUTH_NO_PRIV;

            }
            String userName = new String(this.security.userName);
            // A report to an initial or empty user carrying the unknownEngineIDs OID, as
            // isDiscoveryMsg builds it, is sent without security. discoverySync then forces boots
            // and time to zero below.
            if((userName.equals("initial") || userName.equals("")) && this.pdu.getVariableBinding(0).getObjectID().toString().equals(".1.3.6.1.6.3.15.1.1.4.0")){
                secLevel = NO_AUTH_NO_PRIV;
                msgFlags = NO_AUTH_NO_PRIV;
                discoverySync = true;

            }
            // A report carrying the notInTimeWindows OID is sent authenticated but unencrypted.
            // This test runs last, so it overrides both checks above.
            if(this.pdu.getVariableBinding(0).getObjectID().toString().equals(".1.3.6.1.6.3.15.1.1.2.0")){
                secLevel = AUTH_NO_PRIV;
                msgFlags = AUTH_NO_PRIV;
            }
        }
        else
            msgFlags = secLevel;
        
        // With the privacy bit set, a fresh random 8-byte salt is stored in privParams and the
        // already encoded scoped PDU is encrypted with privKey. An encryption failure aborts
        // encoding.
        if((secLevel & 2) != 0){
    		    security.privParams = new byte[8];
    		    saltSource.nextBytes(security.privParams);
    		    try {
                        asnParser.encrypt(security.privKey, security.privParams);
    		    } catch(SnmpException e) { 
                        return false;
    		    }
        }
        // This bookmark marks where the USM parameters begin; they are written from privParams
        // back to the engine ID.
        asnParser.setBookMark();
        asnParser.encodeOctets(security.privParams, security.privParams.length);
        // Authenticated levels get a 12-byte zero placeholder for MD5 and SHA, and authPos
        // records the position right after it. Unauthenticated levels get an empty string.
        if((secLevel & AUTH_NO_PRIV) != 0) {
    	
            if(this.security.authProtocol == USMUserEntry.MD5_AUTH){
    		
                // encode a place holder authParam here which will be later patched up with the actual value
                asnParser.encodeOctets(new byte[12], 12);
                this.authPos=asnParser.getPosition();
            } else if (this.security.authProtocol == USMUserEntry.SHA_AUTH) {
    		
                // encode a place holder authParam here which will be later patched up with the actual value
                asnParser.encodeOctets(new byte[12], 12);
                authPos=asnParser.getPosition();
            }
        } else asnParser.encodeOctets(null, 0);
    		

	/* Send engine boots and time as Zero in case of Discovery Sync . */
        asnParser.encodeOctets(security.userName, security.userName.length);
        // Boots and time come from the remote engine entry for reportable PDUs. Non-reportable
        // PDUs that pass this test, including any command -89, use the local engine's values. With
        // no engine entry, or during discovery sync, both are zero.
        if((this.security.engineEntry != null && discoverySync == false)|| this.pdu.command == -89){
            if(isReportable()){
                asnParser.encodeInt(security.engineEntry.getEngineTime());
                asnParser.encodeInt(security.engineEntry.getEngineBoots());
            } else {
                asnParser.encodeInt(SnmpAPI.getSnmpEngineTime());
                asnParser.encodeInt(SnmpAPI.getSnmpEngineBoots());
            }
        }
        else {
            asnParser.encodeInt(0);
            asnParser.encodeInt(0);
        }
        asnParser.encodeOctets(security.engineID, security.engineID.length);
	// The first sequence wraps the USM parameters, and the second wraps that result as an octet
	// string (tag 0x04), the layout decodeMsgSecurityParams expects.
	asnParser.encodeSequence(asnParser.bookMark);
        asnParser.encodeSequence(asnParser.bookMark, (byte)0x04);
        return true;
    }

    /**
     * Returns true when a received message has been rewritten into a report to send back. An empty
     * engine ID is accepted only from user initial with no auth and no varbinds; that message gets
     * the local engine ID and an incremented unknownEngineIDs counter, and any other empty-ID
     * message throws. An authenticated message with boots and time both 0, from a user who passes
     * authentication, gets local boots and time, auth-only level and the notInTimeWindows counter.
     */
    boolean isDiscoveryMsg() throws SnmpException{
        if(this.security.engineID.length == 0) { 
            if ( ( ((new String(this.security.userName)).compareTo("initial")) == 0) && ((this.msgFlags & 3) == 0) && this.pdu.variables.isEmpty() ) {
                // A discovery msg
                security.engineID = SnmpAPI.snmpEngineID;
                // Send a Report msg.
                this.pdu.setCommand((byte) -88);
                SnmpOID unknownEngineIDs = new SnmpOID(".1.3.6.1.6.3.15.1.1.4.0");
                ++USMStats.unknownEngineIDs;
                SnmpInt val = new SnmpInt(USMStats.unknownEngineIDs);
                SnmpVarBind varbind = new SnmpVarBind(unknownEngineIDs,val); 
                this.pdu.variables.addElement(varbind);
            }
            else throw new SnmpException("Invalid Discover EngineID message");
        }
        else if( (this.msgFlags & 1 ) == 1 && this.security.engineBoots == 0 && this.security.engineTime == 0) { 
            USMUserEntry sender  =USMUserTable.getEntry(this.security.userName, this.security.engineID);
            if(sender != null && sender.authenticate(this)) {
                security.engineBoots =SnmpAPI.getSnmpEngineBoots();
                security.engineTime = SnmpAPI.getSnmpEngineTime();
                security.securityLevel = AUTH_NO_PRIV;
                security.authProtocol  = sender.authProtocol;
                this.pdu.setCommand((byte) -88);
                SnmpOID notInTimeWindows = new SnmpOID(".1.3.6.1.6.3.15.1.1.2.0");
                ++USMStats.notInTimeWindows;
                SnmpInt val = new SnmpInt(USMStats.notInTimeWindows);
                SnmpVarBind varbind = new SnmpVarBind(notInTimeWindows,val); 
                int index =0;
                // each removal moves the next binding down to index 0, so index stays there
                while(this.pdu.getVariableBinding(index) != null){
                    this.pdu.removeVariableBinding(index);
                }
                this.pdu.variables.addElement(varbind);
                
            }
            else
                return false;
        }
        else
            return false;


        return true;
    }

    /**
     * Messages that isDiscoveryMsg rewrites are sent back through the session and return false, so
     * they are not delivered. Reports and responses go to verify_reply. Anything else passes only
     * if its user is in the table and authenticates, and an SnmpException from these checks yields
     * false.
     */
    boolean authenticate(SnmpSession session) {
        switch(msgVersion) {
            case 3:
                try {
                    if(isDiscoveryMsg()){
                        session.send(pdu);
                        return false;
                    }
                    else if(this.pdu.command == -88 || this.pdu.command == -94) {
                    
                        return verify_reply(session);
                    }
                    else {
                        USMUserEntry user =USMUserTable.getEntry(this.security.userName, this.security.engineID);
                        if( user == null)
                            return false;
                        if(!user.authenticate(this))
                            return false;
                        else
                            return true;
                    }
                } catch(SnmpException e) {
                    return false;
                }
            case 0:
            case 1:
                return super.authenticate(session);
            default:
                return false;
        }
    }

    /** Verify a reply. If its an engine update then update the session tables. */

    private boolean verify_reply(SnmpSession session) {
        USMUserEntry user;
        SnmpEngineEntry engine;
        // Discovery replies are recognised by an empty or initial user name at noAuthNoPriv level.
        if(pdu.command == -88) {
            // Report PDU
            String userName = new String(this.security.userName);
            if((userName.equals("") || (userName.compareTo("initial")) == 0) && (this.msgFlags & 3 ) == 0 ) {
                // response to discovery message. 
                if(session.report_reportPDU) {
                    return true;
                } else {
                    engine = SnmpEngineTable.getEntry(this.pdu.remoteHost,this.pdu.remotePort);
        
                    if(engine == null) {
                        return false;
                    } 
                    // Update the engine table .
                    engine.engineID = this.security.engineID;
                    USMUserTable.updateEngineEntries(engine);
                    return false;
                
                }
            
            } else {
                // Other reports reach the caller only when session.report_reportPDU is set; every
                // remaining path here returns false.
                if(session.report_reportPDU) {
                    return true;
                }

                user  =USMUserTable.getEntry(this.security.userName, this.security.engineID);
                if( user == null){
                    return false;
                }
            
                if(user.authenticate(this)){
                    return false;
                }
                else return false;
            }
        } else { 
            // response PDU
            user  =USMUserTable.getEntry(this.security.userName, this.security.engineID);
            if( user == null)
                return false;
            if(user.authenticate(this))
                return true;
            else 
                return false;
        }
        
    }
    /**
     * Must run before encode. Fills an unset user name, context name and message ID from the
     * session, chooses the engine ID, and binds security to the user-table entry.
     */
    void processMessage(SnmpSession session) throws SnmpException{
        if(security.userName == null)
            this.security.userName = session.userName;
	if(this.contextName == null || this.contextName.length == 0) 
	    this.contextName = session.contextName;
        if(this.msgID == 0)
            this.msgID = session.API.genMsgID();

        // get, getnext, getbulk, set and inform requests go to a remote engine
        if(this.pdu.command == -96 ||
           this.pdu.command == -95 ||
           this.pdu.command == -91 ||
           this.pdu.command == -93 ||
           this.pdu.command == -90) {
            // Do the look up 
   
            SnmpEngineEntry entry  = SnmpEngineTable.getEntry(this.pdu.remoteHost,this.pdu.remotePort);
            
            // if the discovery hasn't been completed,
            // start it and fail.
            if (entry == null) {
                // A request to an engine not yet in the table registers it, starts discovery and
                // then throws. The caller has to resend once discovery has filled in the engine
                // ID.
                entry = new SnmpEngineEntry(this.pdu.remoteHost,this.pdu.remotePort);
                SnmpEngineTable.addEntry(entry);
                entry.sendDiscoverMsg(session);
                throw new SnmpException ("Snmp3Message:processMessage: SnmpEngineEntry not found for address "
                                         +this.pdu.remoteHost+" port "+this.pdu.remotePort);
            }

            // A known entry whose engine ID is still null leaves security's engine ID unchanged.
            if(entry.engineID != null)
                security.engineID = entry.engineID;
        } else if(this.pdu.command == -92 || this.pdu.command == -89) {
            // traps are sent with the local engine ID
            security.engineID = SnmpAPI.snmpEngineID;
        }

        USMUserEntry entry;
        entry = USMUserTable.getEntry(this.security.userName, this.security.engineID);
    
 	// Without a user entry, a report may still go out, but only for user initial at noAuthNoPriv;
 	// any other report throws. Other commands return here and keep the default security entry.
 	if(entry == null) { 
            if(this.pdu.command == -88){
                if (!(( ((new String(this.security.userName)).compareTo("initial")) == 0) && ((this.msgFlags & 3) == 0))) {
                    throw new SnmpException ("Snmp3Message:processMessage: USMUserEntry not found for user "+
                                             new String(this.security.userName)+" EngineID "+new String(this.security.engineID));
                
                }
            
            }
            else
                return;
       
       
        }
        else {
            // An empty authKey is derived from the auth password, localised to the entry's engine
            // ID, and cached in the entry. A supplied key must be 16 bytes for MD5 and 20 bytes
            // for SHA.
            if(entry.securityLevel > 0 && entry.authKey.length == 0) {
                entry.authKey = USMUtils.auth_password_to_key(entry.authProtocol, 
                                                              entry.authPassword, 
                                                              entry.authPassword.length,
                                                              entry.engineID);
            } else if (entry.securityLevel > 0 && (entry.authProtocol == USMUserEntry.MD5_AUTH) && (entry.authKey.length != 16))
                throw new SnmpException ("Snmp3Message:processMessage: authKey length has to be 16:"+entry.authKey.length);
            else if (entry.securityLevel > 0 && (entry.authProtocol == USMUserEntry.SHA_AUTH) &&
                     (entry.authKey.length !=  20) )
                throw new SnmpException ("Snmp3Message:processMessage: authKey length has to be 20");
		
            // An empty privKey is derived with the auth protocol from the privacy password and cut
            // to its first 16 bytes. For CBC_DES privacy, a supplied key must be exactly 16 bytes.
            if(entry.privProtocol != 0 && entry.privKey.length == 0) {
                byte[] temp = USMUtils.auth_password_to_key(entry.authProtocol, 
                                                     entry.privPassword, 
                                                     entry.privPassword.length, 
						     entry.engineID);
                entry.privKey = new byte[16];
                System.arraycopy(temp, 0, entry.privKey, 0, entry.privKey.length);
            } else if (entry.privProtocol == USMUserEntry.CBC_DES && 
                       entry.privKey.length !=  16)  
                throw new SnmpException ("Snmp3Message:processMessage: PrivacyKey length cannot be greater than 16");
            security = entry;
        }
    }

    /**
     * Prints the v3 header and USM fields, or the community string for versions 0 and 1. An
     * unknown version prints only a warning.
     */
    public void print() {
        switch(msgVersion) {
            case 3:
                System.out.println("Message ID = "+msgID);
                System.out.println("Message Maximum Size = "+msgMaxSize);
                System.out.println("Message Flags = "+msgFlags);
                System.out.println("Message Security Model = "+securityModel);
                System.out.println("Engine ID = "+new String(security.engineID));
                System.out.println("Engine Boots = "+security.engineBoots);
                System.out.println("Engine Time = "+security.engineTime);
                System.out.println("User name = "+new String(security.userName));
                System.out.println("Auth Params = "+new String(security.authParams));
                System.out.println("Priv Params = "+new String(security.privParams));
		System.out.println("Context ID = "+new String(contextID));
		System.out.println("Context Name = "+new String(contextName));
                break;
            case 1:
            case 0:
                System.out.println("Community = "+community);
                break;
            default:
                System.err.println("Parse Error: Wrong SNMP Version: "+msgVersion);
                System.err.println("Continuing Anyway");
                break;      // Try best efforts to print
        }
    }
    /**
     * The only security model decodeMsgHeader accepts; it equals the default value of
     * securityModel.
     */
    public static final byte USM_SECURITY_MODEL = 3;
}
