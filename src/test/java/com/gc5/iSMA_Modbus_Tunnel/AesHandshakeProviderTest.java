/*
 * Checks the handshake from the client's side. A copy of the decrypted secret with one bit flipped
 * is refused and leaves the provider unauthorized. The provider then issues a different secret,
 * and that one authorizes.
 */
package com.gc5.iSMA_Modbus_Tunnel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AesHandshakeProviderTest {

    /** Decrypts a secret as a client does, with the cipher and the placeholder key the code holds. */
    static byte[] decrypt(byte[] encryptedSecret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        return cipher.doFinal(encryptedSecret);
    }

    @Test
    public void decryptedSecretAuthorizesAndAWrongOneGivesANewSecret() throws Exception {
        AesHandshakeProvider provider = new AesHandshakeProvider();
        provider.reset();
        byte[] firstSecret = decrypt(provider.getHandshakeEncryptedSecret());

        byte[] wrong = firstSecret.clone();
        // Flipping the lowest bit of the first byte makes the answer differ from the secret in
        // exactly one bit.
        wrong[0] ^= 1;
        assertFalse(provider.handshakeResponseCheck(wrong));
        assertFalse(provider.isAuthorized());
        byte[] newSecret = decrypt(provider.getHandshakeEncryptedSecret());
        // The secret is fetched again after the failure, so the passing check below shows the
        // provider compares against the new secret.
        assertFalse(Arrays.equals(firstSecret, newSecret));

        assertTrue(provider.handshakeResponseCheck(newSecret));
        assertTrue(provider.isAuthorized());
    }
}
