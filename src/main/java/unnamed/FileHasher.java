/*
 * Computes MD5 with MessageDigest and writes the 16-byte result as hex; hash, digest and
 * getFileMd5 only forward to md5.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex characters, of text (UTF-8) or of a file's bytes. A file that
 * can't be read gives null.
 */
public class FileHasher {

    public static String md5(String text) {
        MessageDigest md = newMd5();
        md.update(text.getBytes(StandardCharsets.UTF_8));
        return toHex(md.digest());
    }

    public static String hash(String text) {
        return md5(text);
    }

    public static String md5(File file) {
        MessageDigest md = newMd5();
        // The file is read in 8 KB chunks, so it is never held in memory whole, and
        // try-with-resources closes the stream on every path.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }
        } catch (IOException e) {
            AppLog.logVerbose("FileHasher", "md5 of " + file + " failed: " + e);
            // Any read error, a missing file included, gives null rather than a digest of part of
            // the file.
            return null;
        }
        return toHex(md.digest());
    }

    public static String digest(File file) {
        return md5(file);
    }

    public static String getFileMd5(File file) {
        return md5(file);
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is rethrown unchecked and callers need
            // no catch.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first, and the 0xF mask undoes sign
            // extension: byte -1 (0xFF) gives "ff" and 0x0A gives "0a", which keeps the result at
            // 32 characters.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
