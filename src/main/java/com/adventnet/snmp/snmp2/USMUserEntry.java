package com.adventnet.snmp.snmp2;

import java.io.Serializable;

/**
 * This class stores the information from the table snmpUsmUserTable, it has
 * all the required methods to get the information and method to create and send 
 * time sync message.
 * It is the helping class for security class, used to send Scoped PDU and to
 * do other security related operation. 
 */
public class USMUserEntry implements Serializable
{
    
    /**
     * Authentication protocol value: no authentication.
     */
    public static final int NO_AUTH = 20;

    /**
     * Authentication protocol value:
     * MD5 digest algorithm is used to calculate the digest. 
     */  
    public static final int MD5_AUTH = 21; 
    
    /**
     * Authentication protocol value:
     * Secure Hash algorithm is used to calculate the digest.
     */  
    public static final int SHA_AUTH = 22; 

    /**
     * Privacy protocol value.  Represents the use of DES
     * encryption algorithm for encrypting packets.
     */  
    public static final int CBC_DES = 50;
    
    /**
     * Used to compute the hash value.
     * This holds the value of SNMP engine id associated with the user.
     */  
    byte []engineID; 
    
    /**
     * Used to compute the hash value.
     * Represents the user on whose behalf information is being exchanged.
     */  
    byte []userName; 
       
    byte []securityName; 

    /**
     * Retrieves the value of engine ID attribute. 
     */
    public byte [] getEngineID()
    {
        return engineID;  
    }

    /**
     * Sets the value of engine ID attribute.
     * @param engineID Engine id initialized.
     */
    public void setEngineID(byte []engineID)
    {
        this.engineID = engineID ;
    }

    /**
     * Returns the user name. For version 3.0 user name corresponds to 
     * v3 security name. 
     * @return user name as byte array.
     */
    public byte [] getUserName()
    {
        return userName;
    }

    /**
     * Sets the user name. For version 3.0 user name corresponds to security  
     * name.
     * @param securityName Security name
     */
    public void setUserName(byte [] securityName)
    {
        this.securityName=securityName;
        this.userName=securityName;
    }
 
    /**
     * Returns the name of the security. 
     * @return security name as byte array.
     */
    public byte [] getSecurityName()
    {
        return securityName;
    }

    /**
     * sets the name of the security. 
     * @param securityName sets the name of the Security.
     */
    public void setSecurityName(byte [] securityName)
    {
        this.securityName=securityName;
        this.userName=securityName;
    }

    /**
     * To maintain the status of AuthProtocol associated with this user.
     */
    public int authProtocol = NO_AUTH;
    
    /**
     * Stores the Authenticationg password.
     */
    byte[] authPassword;

    /**
     * Stores the Authentication Key.
     */
    byte[] authKey;

    /**
     * Stores default privProtocol.
     */
    public int privProtocol;

    /**
     * Used to set the private key.
     */
    byte[] privKey;
    
    /**
     * Used to set the private password.
     */
    byte[] privPassword;
    
    /**
     * This key is associated with the designated Key Changes MIB module.
     */
    byte [] keyStatus;

    /**
     * This value indicates the status of this entry.
     */
    int status;

    /**
     * Retrieve the user Authentication Protocol Identity. 
     * @return int user defined identity.
     */
    public int getAuthProtocol()
    {
        return authProtocol;
    }

    /**
     * Set the user Authentication Protocol Identity. 
     * @param authProtocol user authentication protocol
     */
    public void setAuthProtocol(int authProtocol)
    {
        this.authProtocol=authProtocol;
    }

    /**
     * Retrieve the user Authentication Password. 
     * @return user authentication password.
     */
    public byte[] getAuthPassword()
    {
        return authPassword;
    }

    /**
     * Set the user Authentication Password (a copy is stored). 
     * @param password user authentication password
     */
    public void setAuthPassword(byte[] password)
    {
        this.authPassword = password.clone();
    }

    /**
     * Retrieve the user Authentication Key. 
     * @return user authentication key.
     */
    public byte[] getAuthKey()
    {
        return authKey;
    }

    /**
     * Set the user Authentication Key (a copy is stored). 
     * @param key user authentication key
     */
    public void setAuthKey(byte[] key)
    {
        this.authKey = key.clone();
    }

    /**
     * Retrieve the user Privacy Protocol Identity. 
     * @return int user defined identity.
     */
    public int getPrivProtocol()
    {
        return privProtocol;
    }

    /**
     * Set the user Privacy Protocol Identity. 
     * @param privProtocol user privacy protocol
     */
    public void setPrivProtocol(int privProtocol)
    {
        this.privProtocol=privProtocol;
    }

    /**
     * Retrieve the user Privacy Key. 
     * @return user privacy key.
     */
    public byte[] getPrivKey()
    {
        return privKey;
    }

    /**
     * Set the user Privacy Key. 
     * @param pk user privacy key
     */
    public void setPrivKey(byte[] pk)
    {
        privKey=pk;
    }

    /**
     * Retrieve the user Privacy Password. 
     * @return user privacy password.
     */
    public byte[] getPrivPassword()
    {
        return privPassword;
    }

    /**
     * Set the user Privacy Password. 
     * @param pp user privacy password
     */
    public void setPrivPassword(byte[] pp)
    {
        privPassword=pp;
    }

    /**
     * Retrieve the user Key Status. 
     * @return user key status.
     */
    public byte[] getKeyStatus()
    {
        return keyStatus;
    }

    /**
     * Set the user Key Status. 
     * @param ks key status
     */
    public void setKeyStatus(byte[] ks)
    {
        keyStatus=ks;
    }

    /**
     * Retrieve the Status.
     * @return integer status of the user.
     */ 
    public int getStatus()
    {
        return status;
    }

    /**
     * Sets the Status of the values. 
     * @param status Status of the userVector
     */
    public void setStatus(int status)
    {
        this.status=status;
    }
    /**
     * Sets the security level for this entry.
     * Default value of this security level is 0 (no authentication, no privacy). 
     */
    public byte securityLevel = 0;

    /**
     * To maintain the engine boots of this entry.
     */
    int engineBoots;

    /**
     * To hold the time.
     */
    int engineTime;

    /**
     * Stores the Authentication parameters.
     */
    byte []authParams; 

    /**
     * To get the security level for this entry.
     * @return security level as byte.
     */
    public byte getSecurityLevel()
    {
        return securityLevel;
    }
 
    /**
     * To set the security level for this entry.
     * @param securityLevel of this entry.
     */
    public void setSecurityLevel(byte securityLevel)
    {
        this.securityLevel = securityLevel;
    }

    /**
     * Sets the engine boot for this entry.
     * @param engineBoots of the entry.
     */
    public void setEngineBoots(int engineBoots)
    {
        this.engineBoots = engineBoots;
    }

    /**
     * Gets the engine boot for this entry.
     * @return engine boot of entry.
     */
    public int getEngineBoots()
    {
        return engineBoots;
    }

    /**
     * Sets the engine time for this entry.
     * @param engineTime of the entry.
     */
    public void setEngineTime(int engineTime)
    {
        this.engineTime = engineTime;
    }

    /**
     * Gets the engine time for this entry.
     * @return engine time of entry.
     */
    public int getEngineTime()
    {
        return engineTime;
    }

    /**
     * Sets the Authentication parameter associated with this user.
     * @param params Authentication parameter.
     */
    public void setAuthParams(byte [] params)
    {
        authParams = params;
    }

    /**
     * Authentication parameter  associated with this 
     * user.
     * @return Returns the Authentication parameter as byte array.
     */
    public byte [] getAuthParams()
    {
        return authParams;
    }

    /**
     * Stores the ivs.    
     */
    byte [] privParams = new byte[0];
    
    /**
     * Sets the privacy parameters
    */
    public void setPrivParams(byte [] params)
    {
        privParams = params;
    }
    
    /**
     * Returns the privacy parameters 
     */
    public byte [] getPrivParams()
    {
        return privParams;
    }
    
    /**
     * Uniquely representing the engine and it's parameters , associated with the
     * user.
     */
    SnmpEngineEntry engineEntry;
    
    /**
     * Set the EngineEntry for an user
     * @param ent SnmpEngineEntry.
     */
    public void setEngineEntry(SnmpEngineEntry ent)
    {
        this.engineEntry=ent;
    }

    /**
     * Returns SnmpEngineEntry for the user
     */
    public SnmpEngineEntry  getEngineEntry()
    {
        return this.engineEntry;
    }

    /**
     * Default ConStruCtor.
     *
     * Initializes the user name, status and authentication key.
     */
    public USMUserEntry()
    {
        this.userName = this.securityName = "initial".getBytes();
        this.status = 3;
        this.authKey="AuthKey".getBytes();
    }
   
    /**
     * Initialises the enginieId, UserName, Status.
     */
    public USMUserEntry(byte []securityName,byte []engineID)
    {
        this.securityName=securityName;
        this.userName=securityName;
        this.engineID = engineID;
        this.status = 3;
        this.authKey="AuthKey".getBytes();
    }
   
    /** 
     * Calculates the hash value.
     * @return Object the argument forms a key unique for 
     * each entry.
     */
    public Object getHashKey()
    {
        return getKey(userName,engineID);
    }

    /**
     * Computes the hash code from the user name and engine id.
     */
    public int hashCode()
    {
        return hash(userName,engineID);
    }

    /**
     *Returns the generated uniqueKey.
     */
    public static Object getKey(byte []userName,byte []engineID)
    {
        return toHex(userName) + ":" + toHex(engineID);
    }

    private static String toHex(byte [] data)
    {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Computes the unique value.
     */
    static int hash(byte [] userName,byte [] engineID)
    {
        byte [] array = new byte[userName.length + engineID.length];
        System.arraycopy(userName, 0, array, 0, userName.length);
        System.arraycopy(engineID, 0, array, userName.length, engineID.length);
        return java.util.Arrays.hashCode(array);
    }
  
    /**
     * Authenticates the received message: checks the security level, the
     * digest and the engine boots and time values.
     * 
     * @param msg the received message.
     * @return boolean true, if the message is authentic, else false.
     */ 
    public boolean authenticate(Snmp3Message msg)
    {
        boolean flag=false;
        if ((msg.msgFlags & 3) > securityLevel)
        {
            USMStats.unsupportedSecLevels++;
            return false;
        }

        if ((msg.msgFlags & 3) == 0)
        {
            return true;
        }

        if (!USMUtils.checkDigest(authProtocol, authKey,
          msg.asnParser.getData(),msg.authPos,msg.security.authParams))
        {
            USMStats.wrongDigests++;
            return false;
        }
        else if (msg.security.getEngineBoots() == 0 && msg.security.getEngineTime() == 0) 
        {
            flag = true;
        } 
        else 
        {
            if (isAuthoritative(msg.security.getEngineID()))
            {
                flag = checkAuthTimes(msg.security.getEngineBoots(),
                msg.security.getEngineTime());
            }
            else
            {
                flag = checkNonAuthTimes(msg.security.getEngineBoots(),
                msg.security.getEngineTime());
            }
        }
        return flag;
    }
    
    /**
    * Requests message to synchronize the local and the remote userStats and 
    * updates them accordingly and awaits synchronization(sync).
    * On completion of synchronization the information will be updated at the 
    * local database.
    * @param session snmpSession
    */
    public void timeSync(SnmpSession session)
    {
        boolean flag = session.report_reportPDU;
        session.report_reportPDU = true;
        SnmpPDU reportPDU = null;
        Snmp3Message message = new Snmp3Message();
        
        message.setMsgVersion(3);
        
        message.security.setUserName(userName);
        
        message.pdu.setRemoteHost(engineEntry.remoteHost);
        message.pdu.setRemotePort(engineEntry.remotePort);
        message.pdu.setCommand((byte) -96);
        try
       {
            reportPDU = session.syncSend(message.pdu);
        }
        catch (SnmpException e)
        {
            session.report_reportPDU = flag;
            return;
        }
        if(reportPDU != null)
        {
            engineEntry.setEngineTime(((Snmp3Message)reportPDU.msg).security.engineTime);
            engineEntry.setEngineBoots(((Snmp3Message)reportPDU.msg).security.engineBoots);
        }
        session.report_reportPDU = flag;
    }
    
    /**
    * Sends request message to synchronize the local and the remote userStats. 
    * The request is sent in an asynchronous way, so the response is not
    * awaited here.
    * @param session snmpSession
    */
    public void sendTimeSync(SnmpSession session)
    {
        session.report_reportPDU = false;
        Snmp3Message message = new Snmp3Message();
        
        message.setMsgVersion(3);
        message.security.setUserName(userName);
        
        message.pdu.setRemoteHost(engineEntry.remoteHost);
        message.pdu.setRemotePort(engineEntry.remotePort);
        message.pdu.setCommand((byte) -96);
        
        try 
        {
            session.send(message.pdu);
        } 
        catch (SnmpException e)
        {
            return;
        }
    }
    
    /**
     * Checks the engine boots and time of a message from a non-authoritative
     * engine, updating the stored times when the received values are newer.
     * 
     * @param b stores engine boot.
     * @param tme stores time.
     *
     */
    boolean checkNonAuthTimes(int b, int tme)
    {
        boolean flag = false;
        int boots = engineEntry.getEngineBoots();
        if (boots == Integer.MAX_VALUE)
        {
            flag = true;
        }
        if (b < boots && !flag)
        {
            return false;
        }
        else if (b > boots || flag)
        {
            updateTimes(b, tme);
        }
        else if (b == boots &&engineEntry.getLatestReceived() < tme)
        {
            updateTimes(b, tme);
        }
        if (boots == Integer.MAX_VALUE)
        {
            return false;
        }
        else if (b == Integer.MAX_VALUE)
        {
            return false;
        }
        else if (b == boots && engineEntry.getEngineTime() - tme > SnmpAPI.getTimeWindow())
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    /**
     * Checks the engine boots and time against the local authoritative engine.
     *
     * 
     * @param boots  engine boot.
     * @param tme time to be checked.
     */
    boolean checkAuthTimes(int boots, int tme)
    {
        int now = SnmpAPI.getSnmpEngineBoots();
        if (now != Integer.MAX_VALUE && now == boots)
        {
            int diff = SnmpAPI.getSnmpEngineTime() - tme;
            if (diff < 0)
            {
                diff = -diff;
            }
            if (diff < SnmpAPI.getTimeWindow())
            {
                return true;
            }
            else
            {
                return false;
            }
        } 
        else
        {
            return false;
        }
    }

    /**
     * Used to set the engine time  and boot.
     * 
     * @param engineBoot  engine boot value.
     * @param engineTime engine time stamp.
     */
    void updateTimes(int engineBoot, int engineTime)
    {
        engineEntry.setLatestReceived(engineTime);
        engineEntry.setEngineBoots(engineBoot);
        engineEntry.setEngineTime(engineTime);
    }

    /**
     * This method is to check for the authoritative engine.
     *
     * 
     * @param aid
     * @return boolean
     */    
    private boolean isAuthoritative(byte[] aid)
    {
        return compare(SnmpAPI.getSnmpEngineID(), aid);
    }
   
    /**
     * This method is to compare the engine id.
     *
     * 
     * @param val1
     * @param val2 
     * @return boolean
     */
    boolean compare(byte[] val1, byte[] val2)
    {
        int len = val1.length;
        if (len != val2.length)
        {
            return false;
        }

        for (int i = 0; i < len; i++) 
        {
            if (val1[i] != val2[i])
            {
                return false;
            }
        }
        return true;
    }


}
