package app.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesObfuscator {
    /**
     * Both ciphers get this same vector, which decryption needs in order to reverse encryption.
     */
    private static final byte[] iv = new byte[]{
            11, -75,
            -81, 90, 39,
            -10, 57, 62,
            -17, 114, 15,
            -19, 75, -15,
            112, -64
    };
    // Prefix added before encryption; its presence after decryption confirms the key matched
    private static final String header = "com.branerix.ion.mobile.crypto.AESObfuscator-1|";
    private Cipher encryptor;
    private Cipher decryptor;

    public AesObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            // The password is the two ids joined with no separator, so "ab" with "c" derives the
            // same key as "a" with "bc".
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
            KeySpec keySpec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);

            SecretKey derivedKey = factory.generateSecret(keySpec);
            // Wraps the derived bytes as a plain AES key so the AES cipher accepts it.
            SecretKey aesKey = new SecretKeySpec(derivedKey.getEncoded(), "AES");

            this.encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.encryptor.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            this.decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptor.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
        } catch (GeneralSecurityException ex) {
            // Any setup failure becomes unchecked, so no instance exists without both ciphers.
            throw new RuntimeException("Invalid environment", ex);
        }
    }

    public String obfuscate(String original) {
        if (original == null) {
            return null;
        } else {
            try {
                // doFinal resets the cipher afterwards, so the next call starts fresh.
                return Base64.encodeToString(this.encryptor.doFinal((header + original).getBytes("UTF-8")), Base64.DEFAULT);
            } catch (UnsupportedEncodingException | GeneralSecurityException ex) {
                Log.e(AesObfuscator.class.getName(), ex.getMessage());
                return original;
            }
        }
    }

    public String unobfuscate(String obfuscated) {
        if (obfuscated == null) {
            return null;
        } else {
            try {
                byte[] decrypted = this.decryptor.doFinal(Base64.decode(obfuscated, Base64.DEFAULT));
                if (decrypted != null) {
                    String result = new String(decrypted, "UTF-8");
                    // The prefix must begin at index 0; a wrong key usually fails padding or
                    // yields bytes without it.
                    if (result.indexOf(header) == 0) {
                        return result.substring(header.length(), result.length());
                    }
                    Log.e(this.getClass().getName(), "Header not found (invalid data or key):" + obfuscated);
                }
            } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException | IllegalArgumentException ex) {
                Log.e(AesObfuscator.class.getName(), ex.getMessage());
            }

            return obfuscated;
        }
    }
}
