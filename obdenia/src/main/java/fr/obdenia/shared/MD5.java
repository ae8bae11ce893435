/*
 * Hashes a string's bytes in the platform default charset with MD5 and writes the digest as 32
 * lowercase hex characters; the silent variants return 32 asterisks instead of throwing.
 */
package fr.obdenia.shared;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static String md5sum(String data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(data.getBytes());
        byte[] hash = digest.digest();
        String ret = "";
        for(int i=0; i < hash.length; i++) {
                String v = Integer.toHexString(0xFF & hash[i]);
                // Pads bytes below 0x10 to two digits.
                if(v.length() < 2) v = "0" + v;
                ret += v;
        }
        return ret;
	}
	
	public static String md5sumSilent(String data) {
		String ret;
		try {
			ret=md5sum(data);
		} catch(Exception e) {
			ret="********************************";
		}
		return ret;
	}
	public static String md5sumToHexaSilent(String data) {
		return md5sumSilent(data);
	}
}
