package com.seltatra.hide.crypto;

import com.seltatra.hide.request.KeyProvider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecrypter {

    private static AesDecrypter instance = null;
    private Cipher cipher = null;
    private static String algorithm = "AES";

    private AesDecrypter() {

    }

    public static AesDecrypter getInstance() {
        if (AesDecrypter.instance == null) {
            synchronized (AesDecrypter.class) {
                if (AesDecrypter.instance == null) {
                    instance = new AesDecrypter();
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
            this.cipher = Cipher.getInstance(trans);
            final SecretKeySpec secretKeySpec = new SecretKeySpec(
                    HexUtil.getBytes(key, "utf-8"), algorithm);
            final IvParameterSpec ivSpec = new IvParameterSpec(HexUtil.getBytes(iv,
                    "utf-8"));
            this.cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decrypts a hex-encoded cipher text; returns an empty string on failure.
     *
     * @param cipherStr Hex-encoded cipher text.
     * @return The decrypted text.
     */
    public String decrypt(String cipherStr) {
        try {

            init("AES/CBC/PKCS5Padding", KeyProvider.getKey(),
                    KeyProvider.getIv());

            final byte[] bytes = HexUtil.hexToBytes(cipherStr);
            final byte[] decryptBytes = this.cipher.doFinal(bytes);
            return new String(decryptBytes, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

}
