/*
 * Signs a request by putting timestamp, uuid and nonce into a JSON object, taking its HMAC-SHA1
 * with the token as key, and returning the hex MD5 of that MAC.
 */
package com.galberex.hp.crypto;

import com.google.gson.JsonObject;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {
  public static String sign(String uuid, String nonce, String timestamp, String token)
      throws InvalidKeyException, NoSuchAlgorithmException {

    JsonObject authJson = new JsonObject();
    authJson.addProperty("auth_timestamp", timestamp);
    authJson.addProperty("auth_key", uuid);
    authJson.addProperty("auth_nonce", nonce);
    // Gson keeps properties in the order they were added, so reordering the lines above changes
    // the signed text and the signature.
    return hmacSha1Hex(authJson.toString().getBytes(), token.getBytes());
  }

  // hex MD5 digest of the HMAC-SHA1 value
  private static String hmacSha1Hex(byte[] input, byte[] key) throws InvalidKeyException,
      NoSuchAlgorithmException {
    // An empty token gives an empty signature, because SecretKeySpec would reject an empty key.
    if (key.length == 0) {
      return "";
    }
    SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(signingKey);
    byte[] rawHmac = mac.doFinal(input);
    return Md5Hasher.md5Hex(rawHmac);
  }

}
