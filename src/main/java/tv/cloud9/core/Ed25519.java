/*
 * Signature port for Ed25519 key generation, signing from a seed, and verification.
 */
package tv.cloud9.core;

/** Signature port for key generation, signing and verification. */
public interface Ed25519 {
  byte[][] generate();
  byte[] sign(byte[] seed, byte[] message);
  boolean verify(byte[] publicKey, byte[] message, byte[] signature);
}
