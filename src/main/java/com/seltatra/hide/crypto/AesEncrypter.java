package com.seltatra.hide.crypto;

import com.seltatra.hide.request.KeyProvider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncrypter {

    private static AesEncrypter instance = null;
    private static String algorithm = "AES";
    private Cipher cipher = null;

    private AesEncrypter() {

    }

    public static AesEncrypter getInstance() {
        if (AesEncrypter.instance == null) {
            synchronized (AesEncrypter.class) {
                if (AesEncrypter.instance == null) {
                    instance = new AesEncrypter();
                }
            }
        }
        return instance;
    }

    /**
     *
     * @param trans AES/CBC/PKCS5Padding
     * @param key Key bytes as UTF-8 text.
     * @param iv IV bytes as UTF-8 text.
     */
    public void init(String trans, String key, String iv) {
        try {
            cipher = Cipher.getInstance(trans);
            final SecretKeySpec secretKeySpec = new SecretKeySpec(HexUtil.getBytes(key, "utf-8"), algorithm);
            IvParameterSpec ivSpec = new IvParameterSpec(HexUtil.getBytes(iv, "utf-8"));
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Encrypts the text and returns it hex-encoded; returns an empty string on failure.
     *
     * @param sourceString The plain text.
     * @return The hex-encoded cipher text.
     */
    public String encrypt(String sourceString) {
        try {

            init("AES/CBC/PKCS5Padding", KeyProvider.getKey(),
                    KeyProvider.getIv());

            final byte[] bytes = HexUtil.getBytes(sourceString, "utf-8");
            final byte[] encryptByte = cipher.doFinal(bytes);
            return HexUtil.bytesToHex(encryptByte);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
