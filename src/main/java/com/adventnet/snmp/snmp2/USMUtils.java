/*
 * Supplies SNMPv3 user-based security helpers: turning a password into a key localized to an
 * engine ID, computing and checking 12-byte HMAC message digests, building and reading key-change
 * values, DES-CBC encryption and decryption with a per-message salt, and first-time setup of
 * engine and user entries for an agent. Each hashing method gets a new MessageDigest from
 * getDigestImpl. One SecureRandom supplies both encryption salts and key-change deltas.
 * init_v3_params ties the pieces together: it discovers the engine ID, localizes keys with
 * auth_password_to_key, and picks the security level from which passwords are non-empty.
 */
package com.adventnet.snmp.snmp2;

import cryptix.provider.key.RawSecretKey;

import xjava.security.Cipher;
import xjava.security.FeedbackCipher;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Stack;

/**
 * The USMUtils class provides certain utility functions for USM.
 * @see SnmpEngineEntry
 * @see USMUserEntry
 */

public class USMUtils {
	/**
	 * Derives a localized key by hashing 1,048,576 bytes of the password repeated end to end, then
	 * hashing that digest, the engine ID and the digest again. Returns the full 16-byte (MD5) or
	 * 20-byte (SHA) digest, or null for any other protocol or when the digest is unavailable.
	 * pwdlen is the count of password bytes cycled; zero makes the modulo throw
	 * ArithmeticException.
	 */
	public static byte[] auth_password_to_key(int protocol, byte[] passwd, int pwdlen, byte[] engine_id) {
		int pwdbufsize;
		int keylen;
		MessageDigest mdi;
		byte[] passwd_key;
		byte[] pwd_buf;
		switch (protocol) {
		case USMUserEntry.MD5_AUTH:
			keylen = 16;
			// pwd_buf also holds the second-stage input of keylen + engine ID + keylen bytes. With
			// MD5, 64 minus 16+16 leaves room for a 32-byte engine ID; with SHA, 72 minus 20+20
			// leaves the same 32. A longer engine ID does not fit the array.
			pwdbufsize = 64;
			break;
		case USMUserEntry.SHA_AUTH:
			keylen = 20;
			pwdbufsize = 72;
			break;
		default:
			return null;
		}
		try {
			mdi = getDigestImpl(protocol);
		}
		catch (Exception e) {
			return null;
		}
		pwd_buf = new byte[pwdbufsize];

		int np = 0;
		int count = 0;
		int i = 0;
		int upto = 1048576;
		// Hash one megabyte of the repeated password, 64 bytes at a time
		while (count < upto) {
			np = 0;
			for (i = 0; i < 64; i++) {
				// count carries on across blocks, so the password wraps mid-block: with the 3-byte
				// password abc the first block is abc repeated 21 times plus a, and the second
				// block starts with bc; 16384 blocks of 64 reach the limit.
				pwd_buf[np++] = passwd[count++ % pwdlen];
			}
			mdi.update(pwd_buf, 0, 64);
		}
		// digest() also resets mdi, so the second-stage update starts from a clean state.
		passwd_key = mdi.digest();
		System.arraycopy(passwd_key, 0, pwd_buf, 0, keylen);
		System.arraycopy(engine_id, 0, pwd_buf, keylen, engine_id.length);
		System.arraycopy(passwd_key, 0, pwd_buf, (keylen + engine_id.length), keylen);
		mdi.update(pwd_buf, 0, (engine_id.length + keylen + keylen));
		passwd_key = mdi.digest();
		freeDigestImpl(protocol, mdi);
		return passwd_key;
	}

	/**
	 * Computes the HMAC over the whole pdu and writes its first 12 bytes at authOffset, in place.
	 * For checkDigest to accept the result, that field must hold zeros when signing, because
	 * checkDigest zeroes it before recomputing. A null digest (unknown protocol or a key of the
	 * wrong length) leaves pdu unchanged.
	 */
	public static void signPdu(int protocol, byte[] key, byte[] pdu, int authOffset) {
		byte[] digest = getDigest(protocol, key, pdu);
		if (digest == null) {
			return;
		}
		int authlen = 96/8;
		System.arraycopy(digest, 0, pdu, authOffset, authlen);
	}

	/**
	 * Rejects any auth that is not exactly 12 bytes. It then overwrites the auth field of pdu with
	 * zeros, which changes the caller's array, recomputes the HMAC and compares its first 12 bytes
	 * with auth.
	 */
	public static boolean checkDigest(int protocol, byte[] key, byte[] pdu, int authOffset, byte[] auth) {
		byte[] digest;
		byte dummy[] = new byte[auth.length];
		int authlen = 96/8;
		if (authlen != auth.length) {
			return false;
		}
		System.arraycopy(dummy, 0, pdu, authOffset, dummy.length);
		digest = getDigest(protocol, key, pdu);
		// compared in constant time, so the time taken tells nothing of how many bytes match
		return MessageDigest.isEqual(java.util.Arrays.copyOf(digest, authlen), auth);
	}

	static Stack freePool[] = new Stack[2];

	static {
		freePool[0] = new Stack();
		freePool[1] = new Stack();
	}

	/**
	 * Shared by genSalt and getKeyChange, so salts and key-change deltas come from one
	 * SecureRandom.
	 */
	static Random rand = new SecureRandom();

	/**
	 * Maps the protocol to a JCA algorithm name and returns a new MessageDigest on each call; any
	 * protocol other than MD5_AUTH or SHA_AUTH throws NoSuchAlgorithmException.
	 */
	public static MessageDigest getDigestImpl(int protocol) throws NoSuchAlgorithmException {
		String digest_name;
		switch (protocol) {
		case USMUserEntry.MD5_AUTH: digest_name = "MD5";
			break;
		case USMUserEntry.SHA_AUTH: digest_name = "SHA-1";
			break;
		default: throw new NoSuchAlgorithmException("USMUtils:getDigestImpl : Error:"+protocol);
		}
		return MessageDigest.getInstance(digest_name);
	}

	/**
	 * Only resets the digest; protocol is not used.
	 */
	public static void freeDigestImpl(int protocol, MessageDigest mdi) {
		mdi.reset();
	}

	/**
	 * Builds a 2*keylen-byte value: a random keylen-byte delta, followed by the first keylen bytes
	 * of oldkey XORed with the hash of pwd's first keylen bytes and the delta. oldkey is modified
	 * in place. oldkey and pwd must each be exactly hashlen bytes, else null; keylen must not
	 * exceed the digest length. For MD5 with keylen 16 the result is 32 bytes.
	 */
	public static byte[] getKeyChange(int protocol, boolean auth_flag, int keylen, int hashlen, byte[] oldkey, byte[] pwd)
	{
		if (oldkey.length != hashlen || pwd.length != hashlen) {
			return null;
		}

		byte[] delta = new byte[keylen];
		rand.nextBytes(delta);

		MessageDigest mdi = null;
		byte[] bytes_hashed = null;
		try {
			mdi = getDigestImpl(protocol);
		}
		catch (Exception e) {
			return null;
		}

		//Allocate space for the part of the oldkey to be hashed
		byte[] oldkeyhashed = new byte[keylen];
		System.arraycopy(pwd, 0, oldkeyhashed, 0, oldkeyhashed.length);

		byte[] tohash = new byte[delta.length + oldkeyhashed.length];
		System.arraycopy(oldkeyhashed,0, tohash, 0, oldkeyhashed.length);
		System.arraycopy(delta, 0, tohash, oldkeyhashed.length, delta.length);

		bytes_hashed = mdi.digest(tohash);
		for (int i = 0; i < keylen; i++) {
			oldkey[i] ^= bytes_hashed[i];
		}
		// tohash is reused for the result, since its hash input is no longer needed once
		// bytes_hashed is taken.
		System.arraycopy(delta, 0, tohash, 0, delta.length);
		System.arraycopy(oldkey, 0, tohash, delta.length, keylen);
		return tohash;
	}

	/**
	 * Splits fromPdu into a delta (first keylen bytes) and an encoded value (last keylen bytes),
	 * hashes pwd's first keylen bytes with the delta and XORs the hash into the value. With the
	 * same pwd and protocol, passing getKeyChange's result here returns the first keylen bytes
	 * oldkey held before getKeyChange changed it. Returns null when fromPdu is not 2*keylen bytes
	 * or pwd is not hashlen bytes.
	 */
	public static byte[] getKey(int protocol,boolean auth_flag, int keylen, int hashlen, byte[] fromPdu, byte[] pwd) {
		if (fromPdu.length != (keylen+keylen) || pwd.length != hashlen) {
			return null;
		}
		byte[] oldKey = new byte[keylen];
		System.arraycopy(pwd, 0, oldKey, 0, oldKey.length);
		byte[] delta = new byte[keylen];
		byte[] newKey = new byte[keylen];
		System.arraycopy(fromPdu, 0, delta, 0, keylen);
		System.arraycopy(fromPdu, keylen, newKey, 0, keylen);
		MessageDigest mdi = null;
		byte[] bytes_hashed = null;
		try {
			mdi = getDigestImpl(protocol);
		}
		catch (Exception e) {
			return null;
		}
		byte[] tohash = new byte[keylen + delta.length];
		System.arraycopy(oldKey, 0, tohash, 0, keylen);
		System.arraycopy(delta, 0, tohash, keylen, delta.length);
		bytes_hashed = mdi.digest(tohash);
		byte[] mergedKey = new byte[keylen];
		for (int i = 0; i < keylen; i++) {
			mergedKey[i] = (byte)(bytes_hashed[i] ^ newKey[i]);
		}
		return mergedKey;
	}

	/**
	 * Returns a hex dump of at most pktLen bytes, clamped to the buffer length: each byte as two
	 * hex digits and a space, with 20 bytes per line.
	 */
	public static String printOctets(byte[] buffer, int pktLen) {
		StringBuffer retVal = new StringBuffer();
		String str;
		int index = 0;
		if( (buffer.length) < pktLen ) pktLen = buffer.length;

		for (int i =0;i < pktLen ;i++ ) {
			// index counts bytes on the current line; past 20 it restarts at 1, counting the byte
			// about to be printed.
			if(index++ > 19) {
				index = 1;
				retVal.append("\n");
			}
			str = Integer.toString(ASNTypes.byteToInt(buffer[i]),16);
			if(str.length()<2)
				str="0"+str;
			retVal.append(str+ " ");
		}
		return retVal.toString();
	}

	/**
	 * Computes H((K xor 0x5c) || H((K xor 0x36) || pdu)) with a 64-byte block, where K is the key
	 * zero-padded to 64 bytes. Returns the full 16- or 20-byte digest, an empty array for NO_AUTH
	 * or a missing algorithm, and null for other protocols or a key whose length differs from 16
	 * (MD5) or 20 (SHA).
	 */
	public static byte[] getDigest(int protocol, byte[] key,byte[] pdu)
	{
		byte[] key_k,key_1, key_2, key_2h,digest;
		MessageDigest mdi;
		int hash_size;
		int keylen;
		int authlen;
		switch(protocol) {
		case USMUserEntry.MD5_AUTH: hash_size = 64;keylen = 16;authlen = 12;
			break;
		case USMUserEntry.SHA_AUTH:hash_size = 64;keylen = 20;authlen = 12;
			break;
		case USMUserEntry.NO_AUTH:return new byte[0];
		default : return null;
		}

		key_k = new byte[hash_size];

		if(key.length != keylen) {
			return null;
		}
		// Bytes past keylen stay zero and give the padded key.
		System.arraycopy(key,0,key_k,0,keylen);
		key_1 = new byte[hash_size];
		key_2 = new byte[hash_size];

		// HMAC inner and outer pads
		for (int i = 0; i < hash_size; i++) {
			key_1[i] =(byte)(key_k[i] ^ 0x36);
			key_2[i] =(byte)(key_k[i] ^ 0x5c);
		}
		try{
			mdi = getDigestImpl(protocol);
		} catch(NoSuchAlgorithmException e) {
			return new byte[0];
		}
		mdi.update(key_1);
		mdi.update(pdu, 0,pdu.length);
		// digest() resets mdi, so the outer hash starts fresh on the same instance.
		key_2h = mdi.digest();
		mdi.update(key_2);
		mdi.update(key_2h);
		digest = mdi.digest();
		freeDigestImpl(protocol,mdi);
		return digest;

	}

	/**
	 * Appends id to the fixed prefix 1.3.6.1.6.3.15.1.2.2.1. It then appends oid_suffix and
	 * engine_id, each as a length followed by one sub-identifier per byte, read as 0-255. Example:
	 * engine_id {0x80,0x01}, oid_suffix {0x61} and id 3 give ...2.2.1.3.1.97.2.128.1, which is 17
	 * sub-identifiers.
	 */
	static int [] getUsmEntryOid(byte[] engine_id, byte[] oid_suffix, int id) {
		int arrayStart = 12;
		int oid_array[] = {1,3,6,1,6,3,15,1,2,2,1,id};
		int newOid[] = new int[arrayStart + engine_id.length + oid_suffix.length +2];
		int k = 0;
		System.arraycopy(oid_array, 0, newOid, 0, oid_array.length);
		k = oid_array.length;
		newOid[k++] = oid_suffix.length;
		for (int i = 0; i < oid_suffix.length;i++) {
			newOid[k++] = (0xff & oid_suffix[i]);
		}
		newOid[k++] = engine_id.length;
		for (int i = 0;i < engine_id.length;i++) {
			newOid[k++] = (0xff & engine_id[i]);
		}
		return newOid;
	}

	/**
	 * CBC_DES gives 16 because its key carries 8 DES key bytes and then 8 pre-IV bytes (see
	 * getCryptKey and getpreIV); unknown protocols give 0.
	 */
	public static int getKeyLength(int protocol) {
		int keylen = 0;
		switch (protocol) {
		case USMUserEntry.MD5_AUTH: keylen = 16;
			break;
		case USMUserEntry.SHA_AUTH: keylen = 20;
			break;
		case USMUserEntry.CBC_DES: keylen = 16;
			break;
		default: keylen = 0;
		}
		return keylen;
	}

	/**
	 * Unlike getKeyLength, this gives 0 for CBC_DES.
	 */
	public static int getHashLength(int protocol) {
		int hashlen = 0;
		switch (protocol) {
		case USMUserEntry.MD5_AUTH: hashlen = 16;
			break;
		case USMUserEntry.SHA_AUTH: hashlen = 20;
			break;
		default: hashlen = 0;
		}
		return hashlen;
	}

	// Encrypts the data from index on in place with DES-CBC; the generated salt
	// is written to salt. Returns the new start index of the data, or -1.
	static int encrypt(byte [] dataToEncrypt, int index, byte[] priv_key, int priv_type, byte[] salt) {
		return encrypt( dataToEncrypt, index, priv_key, priv_type, salt, false);
	}

	/**
	 * salt must have room for at least 8 bytes, and the same salt must be passed to decrypt, which
	 * rebuilds the IV from it.
	 */
	static int encrypt(byte [] dataToEncrypt, int index, byte[] priv_key, int priv_type, byte[] salt, boolean debug) {

		if (priv_type != USMUserEntry.CBC_DES) {
			if (debug) System.err.println("USMUtils:encrypt:privProtocol should be CBC_DES");
			return -1;
		}
		int keylen = getKeyLength(USMUserEntry.CBC_DES);
		if (priv_key.length != keylen) {
			if(debug) System.err.println("USMUtils:encrypt:Key length :"+priv_key.length+" not same as reqd. "+keylen);
			return -1;
		}
		byte [] crypt_key = getCryptKey(priv_key);
		byte [] preIV = getpreIV(priv_key);
		byte[] id_salt = genSalt();
		System.arraycopy(id_salt,0,salt,0,8);
		// The IV is the pre-IV XOR the salt, so each fresh salt gives a different IV under the
		// same key.
		byte [] new_iv = getIV(preIV,id_salt);

		Cipher cip = null;
		String trans = "DES/CBC/PKCS#5";
		try {
			cip = Cipher.getInstance(trans);
		}
		catch (NoSuchAlgorithmException e) {
			if(debug) System.err.println("USMUtils:encrypt:No Such Algorithm :"+trans + ":"+ e.getMessage());
			return -1;
		}

		RawSecretKey des_key = null;
		try {
			des_key = new RawSecretKey(trans, crypt_key);
		}
		catch (NullPointerException e) {
			if(debug) System.err.println("USMUtils:encrypt:Null PointerException generating RawSecretKey:"+e.getMessage());
			return -1;
		}

		if (!(cip instanceof FeedbackCipher)) {
			if(debug) System.err.println("USMUtils:encrypt:Cipher not an instance of FeedbackCipher");
			return -1;
		}

		((FeedbackCipher)cip).setInitializationVector(new_iv);

		try {
			cip.initEncrypt(des_key);
		}
		catch (KeyException e) {
			System.err.println("USMUtils:encrypt:Key Exception while encrypting:"+e.getMessage());
			return -1;
		}
		// PKCS#5 padding adds 1 to 8 bytes, so the ciphertext cannot be written back starting at
		// the unchanged index.
		byte[] data_encr = cip.crypt(dataToEncrypt, index, dataToEncrypt.length-index);
		int initLthEstimate = dataToEncrypt.length - index;
		int newLth = (data_encr.length - initLthEstimate);
		// The start moves back by the growth so the ciphertext ends at the array's end. For
		// example, 20 bytes from index 100 of a 120-byte array pad to 24, newLth is 4, and the
		// ciphertext fills positions 96 to 119. The caller must leave that many spare bytes before
		// index.
		index -= newLth;
		System.arraycopy(data_encr,0,dataToEncrypt,index,data_encr.length);
		return index;
	}

	/**
	 * The first 8 bytes of the 16-byte privacy key form the DES key; getpreIV takes the other 8.
	 */
	static byte[] getCryptKey (byte [] priv_key) {
		byte[] crypt_key = new byte[8];
		System.arraycopy(priv_key,0,crypt_key,0,8);
		return crypt_key;
	}

	static byte[] getpreIV(byte[] priv_key) {
		byte[] preIV = new byte[8];
		System.arraycopy(priv_key,8,preIV,0,8);
		return preIV;
	}

	static byte[] genSalt() {
		byte[] salt = new byte[8];
		rand.nextBytes(salt);
		return salt;
	}

	/**
	 * Both inputs must hold at least 8 bytes.
	 */
	static byte[] getIV(byte[] preIV, byte[] salt) {
		byte[] IV = new byte[8];
		for (int i = 0; i < 8;i++) {
			IV[i] = (byte)(preIV[i] ^ salt[i]);
		}
		return IV;

	}

	/**
	 * Decrypts the bytes from offset to the end, rebuilding the IV from the key's pre-IV and the
	 * 8-byte salt that encrypt produced. Returns null on a wrong protocol, key length or salt
	 * length, or on any cipher setup failure. Unlike encrypt's DES/CBC/PKCS#5, the transformation
	 * here names no padding.
	 */
	static byte[] decrypt(byte[] dataToDecrypt, int offset, byte[] priv_key, int priv_type, byte[] salt){

		if (priv_type != USMUserEntry.CBC_DES) {
			return null;
		}
		int keylen = getKeyLength(USMUserEntry.CBC_DES);
		if (priv_key.length != keylen) {
			return null;
		}
		if (salt.length != 8) {
			return null;
		}
		byte [] crypt_key = getCryptKey(priv_key);
		byte [] preIV = getpreIV(priv_key);
		byte [] new_iv = getIV(preIV,salt);
		Cipher cip = null;
		String trans = "DES/CBC";
		try {
			cip = Cipher.getInstance(trans);
		}
		catch (NoSuchAlgorithmException e) {
			return null;
		}

		if (!(cip instanceof FeedbackCipher)) {
			return null;
		}
		((FeedbackCipher)cip).setInitializationVector(new_iv);

		RawSecretKey des_key = null;
		try {
			des_key = new RawSecretKey(trans, crypt_key);
		}
		catch (NullPointerException e) {
			return null;
		}
		try {
			cip.initDecrypt(des_key);
		}
		catch (KeyException e) {
			return null;
		}
		return cip.crypt(dataToDecrypt, offset, (dataToDecrypt.length-offset));
	}

	/**
	 * Initializes all the paramaters needed for V3 by getting
	 * the Engine ID, engine Time, engine Boots, performing the Key conversion etc.
	 *
	 * @param user
	 * <BR>
	 * The message user name.
	 * @param authProtocol
	 * <BR>
	 * The type of authentication algorithm in use.<BR>
	 * The library supports the following authentication algorithms:
	 * <ul>
	 * <li>MD5 (21)</li>
	 * <li>SHA (22)</li>
	 * </ul>
	 * @param authPassword
	 * <br>
	 * The authentication password in plain text format.<BR>
	 * This is converted to a key by the toolkit.<BR>
	 * The resulting key will be used to authenticate messages sent to the agent
	 * depending upon the authentication protocol required.
	 * @param privPassword
	 * <br>
	 * The privacy password in plain text format.<BR>
	 * This is converted to a key by the toolkit.<BR>
	 * The resulting key is used for DES-CBC, the only privacy protocol
	 * supported in the library.
	 * @param agent
	 * <br>
	 * The agent host.
	 * @param port
	 * <br>
	 * The agent port.
	 * @param session
	 * <br>
	 * The session used for engine discovery and time synchronization.
	 */

	public static void init_v3_params(String user, int authProtocol, String authPassword , String privPassword, String agent, int port, SnmpSession session) {
		// Does nothing when an entry for agent and port already exists, even for another user or
		// new passwords. Otherwise the entry is registered before discoverEngineID runs, and the
		// discovered engine ID then localizes both keys.
		if (SnmpEngineTable.getEntry(agent,port) == null) {
			SnmpEngineEntry newSnmpEngineEntry = new SnmpEngineEntry(agent,port);
			SnmpEngineTable.addEntry(newSnmpEngineEntry);
			newSnmpEngineEntry.discoverEngineID(session);
			USMUserEntry newUsmUserEntry = new USMUserEntry(user.getBytes(), newSnmpEngineEntry.getEngineID());
			int security_level = Snmp3Message.NO_AUTH_NO_PRIV;
			newUsmUserEntry.setAuthProtocol(authProtocol);
			if( authPassword.length() > 0 ) {
				newUsmUserEntry.setAuthKey(auth_password_to_key(authProtocol, authPassword.getBytes(), authPassword.getBytes().length, newSnmpEngineEntry.getEngineID()));
				security_level = Snmp3Message.AUTH_NO_PRIV;
				// A privacy password counts only when an authentication password is also given;
				// its key is localized with the authentication protocol's hash.
				if (privPassword.length() > 0) {
					byte [] privArray = USMUtils.auth_password_to_key(authProtocol, privPassword.getBytes(), privPassword.getBytes().length, newSnmpEngineEntry.getEngineID());
					// DES takes 16 bytes, so a 20-byte SHA key is cut to its first 16 and a
					// 16-byte MD5 key is used whole.
					byte[] priv_key_real = new byte[16];
					System.arraycopy(privArray, 0, priv_key_real, 0, priv_key_real.length);
					newUsmUserEntry.setPrivProtocol(USMUserEntry.CBC_DES);
					newUsmUserEntry.setPrivKey(priv_key_real);
					security_level = Snmp3Message.AUTH_PRIV;
				}
			}
			newUsmUserEntry.setSecurityLevel((byte)security_level);
			newUsmUserEntry.setEngineEntry(newSnmpEngineEntry);
			USMUserTable.addEntry(newUsmUserEntry);
			// Time synchronization is skipped only for security level 0.
			if(security_level != 0) {
				newUsmUserEntry.timeSync(session);
			}
		}
	}
}
