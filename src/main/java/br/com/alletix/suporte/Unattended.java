/*
 * Checks proofs for unattended access. deriveKey stretches a secret with scrypt, with the call id
 * as salt. proof is the lowercase hex HMAC-SHA256 of "callId:nonce" under a key, and verify
 * decodes a stored hex key and compares that proof with an expected string.
 */
package br.com.alletix.suporte;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Unattended {
  private Unattended() {
  }

  public static final Unattended INSTANCE = new Unattended();
  public static final int MIN_LENGTH = 6;

  /**
   * Uses n = 16384, r = 8, p = 1 and a 32-byte result, so each call needs a 16 MiB table.
   */
  public final byte[] deriveKey(String secret, String callId) {
    return Scrypt.INSTANCE.derive(secret.getBytes(StandardCharsets.UTF_8), ("help4desk-unattended:" + callId).getBytes(StandardCharsets.UTF_8), 16384, 8, 1, 32);
  }

  /**
   * Reads pairs of hex digits. With an odd length the last digit is ignored, and a non-hex pair
   * makes parseInt throw.
   */
  public final byte[] unhex(String hex) {
    int count = hex.length() / 2;
    byte[] out = new byte[count];
    for (int i = 0; i < count; i++) {
      out[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
    }
    return out;
  }

  /**
   * Two lowercase digits per byte, so 32 bytes give 64 characters.
   */
  public final String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  public final String proof(byte[] key, String callId, String nonce) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    byte[] bytes = (callId + ":" + nonce).getBytes(StandardCharsets.UTF_8);
    return hex(mac.doFinal(bytes));
  }

  public final boolean verify(String keyHex, String challengeNonce, String expected, String callId, String nonce) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
    // Missing or empty inputs fail at once; callId is read without a null check.
    if (keyHex == null || keyHex.length() == 0 || expected == null || expected.length() == 0 || nonce == null || nonce.length() == 0 || callId.length() == 0) {
      return false;
    }
    // challengeNonce must equal nonce.
    if (!Objects.equals(challengeNonce, nonce)) {
      return false;
    }
    // keyHex is used as the HMAC key after hex decoding. The expected string must match
    // the lowercase hex exactly, with no case folding.
    return MessageDigest.isEqual(proof(unhex(keyHex), callId, nonce).getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
  }
}
