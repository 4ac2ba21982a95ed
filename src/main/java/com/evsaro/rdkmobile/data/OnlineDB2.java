/*
 * Downloads the station list from a fixed API URL as one string and offers Base64 decoding and AES
 * decryption helpers that callers chain themselves. download returns null when the response body
 * is empty.
 */
package com.evsaro.rdkmobile.data;

import android.util.Base64;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class OnlineDB2 {
    public String download() throws IOException {
        URL url = new URL("http://api.stations.example/radios/list");

        Scanner s = new Scanner(url.openStream(), "UTF-8");
        try{
            if (s.hasNext())
                return s.useDelimiter("\\A").next();
        } finally {
            s.close();
        }
        return null;
    }

    public byte[] decodeBase64(String s) {
        // Newlines are stripped before decoding, so line-wrapped Base64 text decodes as one block.
        return Base64.decode(s.replaceAll("\n", ""), Base64.NO_PADDING);
    }

    public String decrypt(byte[] dt) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        // With ECB and PKCS5 padding, input whose length is not a multiple of 16 bytes makes
        // doFinal throw IllegalBlockSizeException, and a wrong key usually surfaces as
        // BadPaddingException.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key bytes come from getBytes and must be 16, 24 or 32 bytes long, or init throws
        // InvalidKeyException.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
        byte[] cipherText = c.doFinal(dt);
        // The plaintext bytes are decoded with the platform default charset.
        return new String(cipherText);
    }
}
