/*
 * Computes an MD5 digest and renders it as lowercase hexadecimal; on any failure it logs and
 * returns null.
 */
package com.galberex.hp.crypto;

import com.galberex.hp.util.Logger;

import java.security.MessageDigest;

public class Md5Hasher {
  private static String toHex(byte[] bytes) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int val = bytes[i] & 0xFF;
      int top = val >>> 4;
      int bottom = val & 0x0F;
      // Nibbles 10 to 15 map to 'a' to 'f' because 'W' plus 10 is 'a', so each byte becomes two
      // hex characters.
      sb.append((char) (top + (top < 10 ? '0' : 'W')));
      sb.append((char) (bottom + (bottom < 10 ? '0' : 'W')));
    }

    return sb.toString();

  }

  public static String md5Hex(byte[] bytes) {
    MessageDigest messageDigest;
    try {
      messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.update(bytes);
      return toHex(messageDigest.digest());
    } catch (Exception e) {
      Logger.printThrowable("AlgorithmMD5", e);
    }
    return null;

  }

}
