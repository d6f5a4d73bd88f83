/*
 * Derives keys with scrypt. pbkdf2 (HMAC-SHA256, one iteration) stretches password and salt into p
 * blocks of 128·r bytes. roMix mixes each block in place through blockMix and salsa8 with an
 * n-entry table. A final pbkdf2 then turns the mixed bytes, used as salt, into dkLen bytes. All
 * state stays in local arrays, so the shared INSTANCE holds nothing between calls.
 */
package br.com.alletix.suporte;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Scrypt {
  public static final Scrypt INSTANCE = new Scrypt();

  private Scrypt() {}

  /**
   * Rotates left by n bits. Callers pass only 7, 9, 13 or 18.
   */
  private final int rotl(int x, int n) {
    return (x >>> (32 - n)) | (x << n);
  }

  /**
   * Runs 4 double rounds (8 rounds) on a copy, then adds the copy back into b word by word, with
   * 32-bit wraparound.
   */
  private final void salsa8(int[] b) {
    int[] x = Arrays.copyOf(b, b.length);
    for (int i = 0; i < 4; i++) {
      x[4] ^= rotl(x[0] + x[12], 7);
      x[8] ^= rotl(x[4] + x[0], 9);
      x[12] ^= rotl(x[8] + x[4], 13);
      x[0] ^= rotl(x[12] + x[8], 18);
      x[9] ^= rotl(x[5] + x[1], 7);
      x[13] ^= rotl(x[9] + x[5], 9);
      x[1] ^= rotl(x[13] + x[9], 13);
      x[5] ^= rotl(x[1] + x[13], 18);
      x[14] ^= rotl(x[10] + x[6], 7);
      x[2] ^= rotl(x[14] + x[10], 9);
      x[6] ^= rotl(x[2] + x[14], 13);
      x[10] ^= rotl(x[6] + x[2], 18);
      x[3] ^= rotl(x[15] + x[11], 7);
      x[7] ^= rotl(x[3] + x[15], 9);
      x[11] ^= rotl(x[7] + x[3], 13);
      x[15] ^= rotl(x[11] + x[7], 18);
      x[1] ^= rotl(x[0] + x[3], 7);
      x[2] ^= rotl(x[1] + x[0], 9);
      x[3] ^= rotl(x[2] + x[1], 13);
      x[0] ^= rotl(x[3] + x[2], 18);
      x[6] ^= rotl(x[5] + x[4], 7);
      x[7] ^= rotl(x[6] + x[5], 9);
      x[4] ^= rotl(x[7] + x[6], 13);
      x[5] ^= rotl(x[4] + x[7], 18);
      x[11] ^= rotl(x[10] + x[9], 7);
      x[8] ^= rotl(x[11] + x[10], 9);
      x[9] ^= rotl(x[8] + x[11], 13);
      x[10] ^= rotl(x[9] + x[8], 18);
      x[12] ^= rotl(x[15] + x[14], 7);
      x[13] ^= rotl(x[12] + x[15], 9);
      x[14] ^= rotl(x[13] + x[12], 13);
      x[15] ^= rotl(x[14] + x[13], 18);
    }
    for (int i = 0; i < 16; i++) {
      b[i] = b[i] + x[i];
    }
  }

  /**
   * b holds 2r 16-word chunks. Each chunk is XORed into a running state seeded from the last chunk
   * and mixed, and y collects the results. Even results then go to the first half of b and odd
   * ones to the second half.
   */
  private final void blockMix(int[] b, int[] y, int r) {
    int[] x = new int[16];
    System.arraycopy(b, ((r * 2) - 1) * 16, x, 0, 16);
    for (int i = 0; i < r * 2; i++) {
      for (int j = 0; j < 16; j++) {
        x[j] ^= b[(i * 16) + j];
      }
      salsa8(x);
      System.arraycopy(x, 0, y, i * 16, 16);
    }
    for (int i = 0; i < r; i++) {
      System.arraycopy(y, (i * 2) * 16, b, i * 16, 16);
      System.arraycopy(y, ((i * 2) + 1) * 16, b, (i + r) * 16, 16);
    }
  }

  private final int readLittleEndian32(byte[] b, int off) {
    return (b[off] & 255) | ((b[off + 1] & 255) << 8) | ((b[off + 2] & 255) << 16) | ((b[off + 3] & 255) << 24);
  }

  /**
   * Reads 128·r bytes at bOff as little-endian words, mixes them, then writes them back to the
   * same place. xTmp must hold n·r·32 ints.
   */
  private final void roMix(byte[] b, int bOff, int r, int n, int[] xTmp) {
    int words = r * 32;
    int[] x = new int[words];
    for (int i = 0; i < words; i++) {
      x[i] = readLittleEndian32(b, bOff + (i * 4));
    }
    int[] y = new int[words];
    // First pass: each state is saved into table slot i before mixing, so the slots fill in
    // order.
    for (int i = 0; i < n; i++) {
      System.arraycopy(x, 0, xTmp, i * words, words);
      blockMix(x, y, r);
    }
    for (int i = 0; i < n; i++) {
      // The slot index is the first word of the last chunk masked with n - 1, which works as a
      // modulus only when n is a power of two.
      int j = ((x[(((r * 2) - 1) * 16)] & (n - 1)) * words);
      for (int k = 0; k < words; k++) {
        x[k] = x[k] ^ xTmp[j + k];
      }
      blockMix(x, y, r);
    }
    for (int i = 0; i < words; i++) {
      int v = x[i];
      int off = bOff + (i * 4);
      b[off] = (byte) v;
      b[off + 1] = (byte) (v >>> 8);
      b[off + 2] = (byte) (v >>> 16);
      b[off + 3] = (byte) (v >>> 24);
    }
  }

  /**
   * Each 32-byte HMAC of salt plus a big-endian block counter starting at 1 fills the output in
   * turn. For 1024 bytes that takes 32 blocks.
   */
  private final byte[] pbkdf2(byte[] password, byte[] salt, int dkLen) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(password, "HmacSHA256"));
      byte[] out = new byte[dkLen];
      int offset = 0;
      for (int block = 1; offset < dkLen; block++) {
        mac.update(salt);
        mac.update(ByteBuffer.allocate(4).putInt(block).array());
        byte[] u = mac.doFinal();
        int n = Math.min(u.length, dkLen - offset);
        System.arraycopy(u, 0, out, offset, n);
        offset += n;
      }
      return out;
    } catch (Throwable th) {
      // Checked errors from Mac, such as an unknown algorithm or an invalid key, are rethrown
      // without a throws clause.
      throw sneakyThrow(th);
    }
  }

  public final byte[] derive(byte[] password, byte[] salt, int n, int r, int p, int dkLen) {
    byte[] b = pbkdf2(password, salt, p * 128 * r);
    // One table is reused for every p block. With n = 16384 and r = 8 that is 4,194,304 ints, 16
    // MiB.
    int[] xTmp = new int[r * 32 * n];
    for (int i = 0; i < p; i += 1) {
      roMix(b, i * 128 * r, r, n, xTmp);
    }
    return pbkdf2(password, b, dkLen);
  }

  // Propaga exceções verificadas sem declará-las.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
