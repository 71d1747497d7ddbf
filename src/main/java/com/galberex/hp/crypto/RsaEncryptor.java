/*
 * Encrypts bytes with an X.509-encoded RSA public key using PKCS#1 v1.5 padding, logging and
 * returning null on any failure.
 */
package com.galberex.hp.crypto;

import com.galberex.hp.util.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptor {
  public static byte[] encrypt(byte[] plaintext, byte[] publicKey) {
    X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKey);
    PublicKey pubKey;
    try {
      pubKey = KeyFactory.getInstance("RSA").generatePublic(spec);
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, pubKey);
      // With this padding the plaintext must be at least 11 bytes shorter than the key's modulus.
      return cipher.doFinal(plaintext);
    } catch (Exception e) {
      Logger.printThrowable("AlgorithmRSA", e);
    }
    return null;
  }

}
