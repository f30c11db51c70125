/*
 * Supplies Ed25519 key generation, signing and verification to the core library through Bouncy
 * Castle, drawing new keys from a SecureRandom.
 */
package tv.dramerel.player;

import java.security.SecureRandom;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import tv.cloud9.core.Ed25519;

/** Ed25519 via Bouncy Castle. */
public final class BcEd25519 implements Ed25519 {
    private final SecureRandom random = new SecureRandom();

    @Override
    public byte[][] generate() {
        Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(random);
        // Index 0 holds the encoded private key and index 1 the matching public key.
        return new byte[][]{key.getEncoded(), key.generatePublicKey().getEncoded()};
    }

    @Override
    public byte[] sign(byte[] privateKey, byte[] message) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(privateKey, 0));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    @Override
    public boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        try {
            Ed25519Signer signer = new Ed25519Signer();
            // Malformed keys or signatures throw inside Bouncy Castle; they are reported as a
            // failed check instead of an exception.
            signer.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
            signer.update(message, 0, message.length);
            return signer.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
