/*
 * Computes MD5 digests as hex text: lowercase from a stream, uppercase from a string, lowercase
 * from a byte array, and lowercase for the META-INF/MANIFEST.MF entry of a jar at a given path.
 * Failures differ by method: md5UpperHex throws, md5LowerHex returns null, and manifestMd5 returns
 * an empty string.
 */
package com.misarel.everisk.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class HashUtil {

    /**
     * The buffered wrapper is closed on success and on failure, which also closes the stream
     * passed in; an error is rethrown after the close.
     */
    private static String md5OfStream(InputStream inputStream)
            throws Exception {
        BufferedInputStream bufferedStream = null;
        String md5;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            bufferedStream = new BufferedInputStream(inputStream);
            int readBytes = 0;
            byte[] buffer = new byte[1024];
            while (true) {
                readBytes = bufferedStream.read(buffer);
                // read returns -1 at the end of the stream, which ends the loop.
                if (readBytes <= 0)
                    break;
                messageDigest.update(buffer, 0, readBytes);
            }
            // Signum 1 treats the digest as unsigned, so the text never starts with a minus sign;
            // %032x keeps its leading zeros.
            md5 = String.format("%032x", new BigInteger(1, messageDigest.digest()));
        } catch (Throwable t) {
            if (bufferedStream != null)
                bufferedStream.close();
            throw t;
        }
        bufferedStream.close();
        return md5;
    }

    /**
     * getBytes uses the platform default charset, so non-ASCII text can hash differently on
     * different platforms. Example: a digest byte of 0x0A gives n = 10, which is at most 15, so
     * "0" is added before "a", and the result becomes "0A" after uppercasing.
     */
    public static String md5UpperHex(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(text.getBytes());
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int j = 0; j < bytes.length; j++) {
            int n = bytes[j] & 0xFF;
            if (n <= 15) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(n));
        }
        return sb.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * Loops exactly 16 times because an MD5 digest is always 16 bytes long, producing 32 hex
     * characters.
     */
    public static String md5LowerHex(byte[] data) {
        String out = null;
        char[] hexDigits = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'
        };

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            byte[] digest = messageDigest.digest();
            char str[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = digest[i];
                // Example: the byte 0xA5 is -91 and widens to 0xFFFFFFA5; >>> 4 gives 0x0FFFFFFA,
                // and & 0xf leaves 0xA, so 'a' is written; the next line writes '5' from the low
                // nibble.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            out = new String(str);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("HashUtil.getMD5 Exception ");
            sb.append(e.toString());
        }
        return out;
    }

    /**
     * Returns an empty string when the file has no manifest entry or cannot be read. The false
     * argument opens the jar without verifying signatures.
     */
    public static String manifestMd5(String pathName) {
        String manifestMd5 = "";
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(pathName, false);
            JarEntry jarEntry = jarFile.getJarEntry("META-INF/MANIFEST.MF");
            if (jarEntry == null) {
                jarFile.close();
            } else {
                InputStream is = jarFile.getInputStream(jarEntry);
                manifestMd5 = md5OfStream(is);
                is.close();
                jarFile.close();
            }
        } catch (SecurityException e1) {
            StringBuilder sb1 = new StringBuilder();
            sb1.append("HashUtil.GetMfMd5 SecurityException ");
            sb1.append(e1.toString());
        } catch (IOException e) {
            StringBuilder sb1 = new StringBuilder();
            sb1.append("HashUtil.GetMfMd5 IOException ");
            sb1.append(e.toString());
        } catch (Exception ex) {
            StringBuilder sb1 = new StringBuilder();
            sb1.append("HashUtil.GetMfMd5 Exception ");
            sb1.append(ex.toString());
        } finally {
            // Closed here too, for the paths that throw before the close above.
            try {
                if (jarFile != null)
                    jarFile.close();
            } catch (IOException e) {
            }
        }
        return manifestMd5;
    }

}
