/*
 * Implements a byte-wise stream cipher whose state is a 256-entry permutation plus two index
 * pointers. setKey builds the permutation from a key. Each encrypt call then advances that state
 * and XORs keystream bytes into the data. Decrypting needs an instance keyed the same way and fed
 * the bytes in the same order. decryptValue ties this together by Base64-decoding a value and
 * running it through a fresh instance keyed with the class's fixed key.
 */
package com.dalvavio.mobilecontrol.server.legacymigration;

import org.apache.commons.codec.binary.Base64;

public class RC4 {

  // Key to encrypt/decrypt password entries
  private static final byte PASSWORD_ENCRYPTION_KEY[] = "PLACEHOLDER_KEY".getBytes();

  private int m_x;  // index pointers
  private int m_y;
  /**
   * Holds a permutation of 0..255 once setKey has run; the no-arg constructor leaves it all zeros.
   */
  private int m_Bucket[];

  public RC4() {
    m_x = 0;
    m_y = 0;
    m_Bucket = new int[256];
  }

  public RC4(byte key[]) {
    this();
    setKey(key);
  }

  /**
   * Null gives null and empty gives ""; any failure while decoding or decrypting returns the fixed
   * text "error decrypting value" instead of throwing.
   */
  public static String decryptValue(String encryptedB64) {
    if (encryptedB64 == null) {
      return null;
    } else if (encryptedB64.length() == 0) {
      return "";
    } else {
      try {
        byte rc4Buffer[] = Base64.decodeBase64(encryptedB64);
        RC4           rc4 = new RC4(PASSWORD_ENCRYPTION_KEY);
        rc4.decrypt(rc4Buffer);
        return new String(rc4Buffer);
      } catch (Exception e) {
          return "error decrypting value";
      }
    }

  }

  public void setKey(byte key[]) {
    // Negative bytes are shifted into 0..255 so j never goes negative, e.g. byte -1 becomes 255;
    // an empty key makes keydata[0] throw ArrayIndexOutOfBoundsException below.
    int keydata[] = new int[key.length];

    for (int i = 0; i < key.length; i++) {
      if (key[i] < 0) {
        keydata[i] = key[i] + 256;
      } else {
        keydata[i] = key[i];
      }
    }

    m_x = 0;
    m_y = 0;

    for (int i = 0; i < 256; i++) {
      m_Bucket[i] = i;
    }

    int j = 0;
    int k = 0;

    // Key bytes are reused cyclically via k, e.g. a 3-byte key feeds positions 0,1,2,0,1,2,...
    // across the 256 swaps.
    for (int i = 0; i < 256; i++) {
      int bi = m_Bucket[i];
      j = (j + bi + keydata[k]) % 256;
      m_Bucket[i] = m_Bucket[j];
      m_Bucket[j] = bi;
      k++;

      if (k >= keydata.length) {
        k = 0;
      }
    }
  }

  public byte encrypt(byte bt) {
    int ti;
    int tj;
    int x;
    int y;

    x = m_x;
    y = m_y;
    x = (x + 1) % 256;
    ti = m_Bucket[x];
    y = (y + ti) % 256;
    m_Bucket[x] = m_Bucket[y];
    m_Bucket[y] = ti;
    tj = (m_Bucket[x] + ti) % 256;
    bt = (byte) (bt ^ m_Bucket[tj]);
    m_x = x;
    m_y = y;

    return bt;
  }

  public void encrypt(byte buf[]) {
    int ti;
    int tj;
    int x;
    int y;

    x = m_x;
    y = m_y;

    // Works in place, and stores x and y back afterwards so the next call continues the same
    // keystream.
    for (int i = 0; i < buf.length; i++) {
      x = (x + 1) % 256;
      ti = m_Bucket[x];
      y = (y + ti) % 256;
      m_Bucket[x] = m_Bucket[y];
      m_Bucket[y] = ti;
      tj = (m_Bucket[x] + ti) % 256;

      buf[i] = (byte) (buf[i] ^ m_Bucket[tj]);
    }

    m_x = x;
    m_y = y;
  }

  /**
   * XOR with the same keystream is its own inverse, so this only recovers data if the instance is
   * at the same keystream position used for encryption.
   */
  public void decrypt(byte buf[]) {
    encrypt(buf);
  }

}
