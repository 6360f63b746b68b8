/*
 * Computes MD5 digests and renders them as hex. The File overload streams the file through a 1 MiB
 * buffer and returns lowercase hex, or null when the file is null or does not exist; the String
 * overloads hash the text's bytes in the platform default charset.
 */
package com.selbenix;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Hash {

	public static String HASHALGORITHM ="MD5";
	public static int FILE_READ_BUFFER_SIZE = 1048576;
	public static void main(String[] args) throws Exception{
		String hash = getHashString(new File("d:/aaaa"));
		System.out.println(hash);
	}
	
	public static String getHashString(File file) throws Exception{
		if(file != null && file.exists()){
			MessageDigest md = MessageDigest.getInstance(HASHALGORITHM);
			FileInputStream fis = new FileInputStream(file);
			byte[] buffer = new byte[FILE_READ_BUFFER_SIZE];
			int len = 0;
			try {
				while((len = fis.read(buffer, 0, FILE_READ_BUFFER_SIZE)) > 0){
					md.update(buffer, 0, len);
				}
			} finally {
				fis.close();
			}
			// MD5 yields 16 bytes, so the returned string has 32 characters.
			return bytes2Hex(md.digest());
		}
		return null;
	}
	
	
	public static byte[] getHash(String strSrc) throws Exception{
        byte[] bt = strSrc.getBytes();
		MessageDigest md = MessageDigest.getInstance(HASHALGORITHM);
        md.update(bt);
        return md.digest();
	}
	
	public static String getHashString(String strSrc) throws Exception{
        byte[] bt = strSrc.getBytes();
        MessageDigest md = MessageDigest.getInstance(HASHALGORITHM);
        md.update(bt);
        // Unlike the File overload, this result is uppercase.
        return bytes2Hex(md.digest()).toUpperCase();
	}


	private static String bytes2Hex(byte[] bts) {
	    String des = "";
	    for (int i = 0; i < bts.length; i++) {
	       // Masking with 0xFF reads the byte as unsigned: byte -1 becomes 255, giving "ff"; byte
	       // 10 gives "a", which is padded below to "0a".
	       String tmp = Integer.toHexString(bts[i] & 0xFF);
	       if (tmp.length() == 1) {
	           des += "0";
	       }
	       des += tmp;
	    }
        return des;
	}
}
