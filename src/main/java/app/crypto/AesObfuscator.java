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
    private static final byte[] iv = new byte[]{
            (byte) 11, (byte) -75,
            (byte) -81, (byte) 90, (byte) 39,
            (byte) -10, (byte) 57, (byte) 62,
            (byte) -17, (byte) 114, (byte) 15,
            (byte) -19, (byte) 75, (byte) -15,
            (byte) 112, (byte) -64
    };
    // Prefix added before encryption; its presence after decryption confirms the key matched
    private static final String header = "com.branerix.ion.mobile.crypto.AESObfuscator-1|";
    private Cipher encryptor;
    private Cipher decryptor;

    public AesObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
            KeySpec keySpec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);

            SecretKey tmp = factory.generateSecret(keySpec);
            SecretKey sKey = new SecretKeySpec(tmp.getEncoded(), "AES");

            this.encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.encryptor.init(1, sKey, new IvParameterSpec(iv));
            this.decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptor.init(2, sKey, new IvParameterSpec(iv));
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException("Invalid environment", ex);
        }
    }

    public String obfuscate(String original) {
        if (original == null) {
            return null;
        } else {
            try {
                return Base64.encodeToString(this.encryptor.doFinal((header + original).getBytes("UTF-8")), 0);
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
                byte[] e = this.decryptor.doFinal(Base64.decode(obfuscated, 0));
                if (e != null) {
                    String result = new String(e, "UTF-8");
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
