package com.gc5.iSMA_Modbus_Tunnel;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesHandshakeProvider {

    /**
     * Returns true if the handshake was successful.
     *
     * @return True if the handshake was successful
     */
    public boolean isAuthorized() {
        return isAuthorized;
    }

    /**
     * Returns the encrypted secret.
     *
     * @return Encrypted secret
     */
    public byte[] getHandshakeEncryptedSecret() {
        return handshakeEncryptedSecret;
    }

    /**
     * Resets the handshake and applies a new encrypted 8 byte secret.
     * The new encrypted secret can be retrieved via {@link #getHandshakeEncryptedSecret}.
     */
    public void reset() {
        try {
            isAuthorized = false;

            SecureRandom randomGen = new SecureRandom();
            randomGen.nextBytes(this.handshakeSecret);

            SecretKeySpec keySpec = new SecretKeySpec(this.aesKey, "AES");

            Cipher aesCipher = Cipher.getInstance("AES");
            aesCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            handshakeEncryptedSecret = aesCipher.doFinal(this.handshakeSecret);

            log.finest("Initialized new Handshake.");

        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
            log.severe("Could not initialize aes cipher: " + ex.getMessage());
        } catch (InvalidKeyException ex) {
            log.severe("Invalid aes key: " + ex.getMessage());
        } catch (IllegalBlockSizeException | BadPaddingException ex) {
            log.severe("Error encrypting handshake secret: " + ex.getMessage());
        }
    }

    /**
     * Checks if the received handshake from the client is valid and sets {@link #isAuthorized}.
     * If the check fails, the handshake is reset and a new encrypted secret can be retrieved via
     * {@link #getHandshakeEncryptedSecret}.
     *
     * @param decodedSecret Decoded secret byte array
     * @return True if the secret matches
     */
    public boolean handshakeResponseCheck(byte[] decodedSecret) {

        if (Arrays.equals(decodedSecret, handshakeSecret)) {
            isAuthorized = true;
            return true;
        } else {
            reset();
            return false;
        }

    }

    private boolean isAuthorized = false;

    // Placeholder AES-128 key
    private final byte[] aesKey = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    private byte[] handshakeSecret = new byte[8];
    private byte[] handshakeEncryptedSecret;


    //Logging
    protected final Logger log = Logger.getLogger("iSMAModbusTunnel::AesHandshakeProvider");

}
