/*
 * Encrypts text with AES into an uppercase hex string, and turns such hex back into the original
 * text. Both methods use a fixed key held as base64 in MAGIC_KEY, which Utils.decodeBase64 decodes
 * on every call. When anything fails, both return the exception message in place of a result.
 */
package com.mivorio.dev540689.app540152.Helper;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Hexing {
    private static final String HEX = "0123456789ABCDEF";
    private static final String MAGIC_KEY = "U2VjcmV0VlNhaWRNb3R5YQ==";
    private static final String algorithm = "AES";

    public static String encryptMode(String valueEnc) {

        try {
            String pkg = Utils.decodeBase64(MAGIC_KEY);
            SecretKey key = new SecretKeySpec(pkg.getBytes(), algorithm);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), algorithm);
            // With only "AES" given, the provider's default mode and padding are used, so
            // decryptMode must request the same name to read this output.
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

            return bufferStringByte(cipher.doFinal(valueEnc.getBytes()));
        } catch (Exception e) {
            return "" + e.getMessage();
        }
    }

    public static String decryptMode(String valueEnc) {

        try {
            String pkg = Utils.decodeBase64(MAGIC_KEY);
            SecretKeySpec key = new SecretKeySpec(pkg.getBytes(), algorithm);

            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decValue = cipher.doFinal(toByte(valueEnc));

            return new String( decValue );
        } catch (Exception e) {
            return "" + e.getMessage();
        }
    }

    private static byte[] toByte(String hexString) {
        // Two hex characters make one byte, and an odd trailing character is ignored.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    private static String bufferStringByte(byte[] buf) {
        if (buf == null) return "";

        StringBuffer result = new StringBuffer(2*buf.length);

        for (byte b : buf) appendHex(result, b);

        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Writes the high nibble first, then the low one, so the byte 0x3C becomes "3C" and the
        // output is twice as long as the byte count.
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
