/*
 * Hashes bytes with MD5 and writes the 16-byte digest out as hex.
 */
package android.liqucn.util.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public final class MD5 {

    /**
     * Indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private MD5() {
        //no instance
    }

    /**
     * 32 lower-case hex chars.
     */
    public static String md5Hex(byte[] data) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }

        char[] hex = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // The & 0x0f undoes sign extension. Byte 0xAB is -85, >> 4 gives -6, and masking gives
            // 10, which is 'a'. The low nibble gives 11, which is 'b'.
            hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
        }
        return new String(hex);
    }

}
