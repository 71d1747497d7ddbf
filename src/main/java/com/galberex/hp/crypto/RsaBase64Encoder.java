/*
 * Encrypts a string with the embedded RSA public key and returns the ciphertext as Base64, either
 * as is or also URL-encoded.
 */
package com.galberex.hp.crypto;

import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;

public class RsaBase64Encoder {

  // RSA public key, stored Base64-encoded
  private final static byte[] publicKey = Base64
      .decodeBase64("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNGL6Hwy7WyMMSM4vhHJfgLISOiqWbG0Z4ERB4\nQ+++cymT+q1r5KE4xEp4vPaKYA+iTxy1wvjd3gd/LSP2Dr6+mdL2yT3UDZwymylbD1j/PdG9dvQT\ngUKsD/YFzHt0vHZtwsE2t7tIAcDQki1HJxRhzNQ7ewoOCBHeLCtWPXIbHQIDAQAB\n");

  public static String encode(String input) {
    return RsaBase64Encoder.encryptToBase64(input);
  }

  @SuppressWarnings("deprecation")
  public static String encodeUrl(String input) {
    // Base64 output can contain '+', '/' and '=', which this escapes; the one-argument form uses
    // the platform default charset.
    return URLEncoder.encode(RsaBase64Encoder.encryptToBase64(input));
  }

  private static String encryptToBase64(String input) {
    return Base64.encodeBase64String(RsaEncryptor.encrypt(input.getBytes(), publicKey));
  }

}
