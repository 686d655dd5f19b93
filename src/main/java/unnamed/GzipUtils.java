/*
 * Gzip-compresses a file and writes the result beside it, then returns the new file. The String
 * overload only wraps the path in a File. compressFile(File) names the output with gzipPath and
 * streams the source through a GZIPOutputStream in 1024-byte chunks. After closing the streams it
 * calls deleteIfGzip, which removes the source only if the source path itself ends with ".gzip".
 */
package unnamed;

import android.support.annotation.NonNull;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static File compressFile(String srcFilePath) throws IOException {
        File srcFile = new File(srcFilePath);
        return compressFile(srcFile);
    }

    /**
     * 得到路径拼上.gzip后缀后的路径地址
     */
    private static String gzipPath(@NonNull String srcFilePath) {
        // Examples: "a/b.txt" becomes "a/b.txt.gzip". For "x.gzip" the index of ".gzip" equals
        // length-5, so the else branch gives "x.gzip.gzip". For "a.gzip.gzip" the index is 1, so
        // the path is cut there, giving "a.gzip".
        if (!srcFilePath.endsWith("gzip")) {
            return srcFilePath + ".gzip";
        } else {
            int indexOfGzip = srcFilePath.indexOf(".gzip");
            if (indexOfGzip != 0 && indexOfGzip < srcFilePath.length() - 5) {
                return srcFilePath.substring(0, indexOfGzip) + ".gzip";
            } else {
                return srcFilePath + ".gzip";
            }
        }
    }

    /**
     * 删除以.gzip结尾的文件
     */
    private static void deleteIfGzip(File deleteFile) {
        if (deleteFile.getAbsolutePath().endsWith(".gzip") && deleteFile.exists()) {
            deleteFile.delete();
        }
    }

    public static File compressFile(File srcFile) throws IOException {
        File destFile = new File(gzipPath(srcFile.getAbsolutePath()));
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        try {
            fileInputStream = new FileInputStream(srcFile);
            fileOutputStream = new FileOutputStream(destFile.getAbsoluteFile());
            gzipOutputStream = new GZIPOutputStream(fileOutputStream);
            byte[] buffer = new byte[1024];
            int bytes_read;
            // read returns -1 at end of file, and only bytes_read bytes are written because the
            // last read usually fills the buffer only partly.
            while ((bytes_read = fileInputStream.read(buffer)) != -1) {
                gzipOutputStream.write(buffer, 0, bytes_read);
            }
        } finally {
            // The gzip stream is closed first so its trailer reaches the file before the
            // underlying stream closes.
            if (gzipOutputStream != null) {
                gzipOutputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        // Reached only when compression finished without an IOException, so a failed compression
        // leaves the source in place.
        deleteIfGzip(srcFile);
        return destFile;
    }
}
