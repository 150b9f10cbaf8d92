package com.valbevan.fusionreactor.config.convention;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stand-in for the host console's API: password hashing with PBKDF2WithHmacSHA256 and a random
 * salt, written as "iterations:saltHex:hashHex" (the hash follows the last ':').
 */
public final class Encoder {

  private static final int ITERATIONS = 10000;
  private static final int SALT_BYTES = 16;
  private static final int HASH_BITS = 256;

  private Encoder() {
  }

  public static String generatePBKDF2Password(String password) {
    byte[] salt = new byte[SALT_BYTES];
    new SecureRandom().nextBytes(salt);
    try {
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, HASH_BITS);
      byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      spec.clearPassword();
      return ITERATIONS + ":" + toHex(salt) + ":" + toHex(hash);
    }
    catch(GeneralSecurityException e) {
      throw new IllegalStateException("PBKDF2 is not available", e);
    }
  }

  private static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for(byte b : bytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
