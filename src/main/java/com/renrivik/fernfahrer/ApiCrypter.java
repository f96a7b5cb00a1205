/*
 * Encrypts text with AES in CBC mode with PKCS5 padding, using a key and IV built once in the
 * constructor from the bytes of the two string fields. encrypt returns raw cipher bytes, and
 * bytesToHex turns them into lowercase hex so they can be sent as text.
 */
package com.renrivik.fernfahrer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password before it is sent to the server (AES/CBC); the server shares the key.
 */
public class ApiCrypter {
    private String iv = "fernfahrer-api-v";
    private String secretkey = "fernfahrer-api-k";
    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;

    public ApiCrypter() {
        ivspec = new IvParameterSpec(iv.getBytes());
        keyspec = new SecretKeySpec(secretkey.getBytes(), "AES");
        try {
            // If getInstance throws, the exception is only printed and cipher stays null, so every
            // later encrypt call throws.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] encrypt(String text) throws Exception {
        // The cipher is re-initialised with the same key and IV on each call, so the same text
        // always gives the same bytes.
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            // Null in gives null out, and an empty array gives "".
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (byte b : data) {
            // b & 0xff reads the byte as unsigned, so -1 prints as "ff". %02x pads to two digits,
            // so 0x0a prints as "0a" and the result is always twice as long as the byte count.
            str.append(String.format("%02x", b & 0xff));
        }
        return str.toString();
    }
}
