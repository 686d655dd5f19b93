/*
 * Reads a file or stream into one String, and writes the same text to one or more files.
 * readStream concatenates lines with their line breaks removed and closes the stream. writeFiles
 * passes each file to writeFile, which overwrites that file with the text.
 */
package unnamed;

import android.support.annotation.Nullable;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

public class TextFileIo {

    /**
     * read the inputFile into a String
     *
     * @return the string
     */
    @Nullable
    public static String readFile(@Nullable File inputFile) throws FileNotFoundException {
        if (inputFile != null && inputFile.exists()) {
            // A null or missing file gives null without opening anything. The constructor can
            // still throw FileNotFoundException, for example when the path is a folder.
            return readStream(new FileInputStream(inputFile));
        } else {
            return null;
        }
    }

    @Nullable
    public static String readStream(InputStream inputStream) {
        // InputStreamReader is built without a charset, so the platform default charset is used.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so "a\nb" reads as "ab".
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            // On a read error, the text read so far is kept.
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        // Only results longer than one character are returned, so an empty stream or a single
        // character such as "x" gives null.
        if (stringBuilder.length() > 1) {
            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * write to one or more file, the total charSequences are same.
     */
    public static void writeFiles(String charSequences, @Nullable File... files) throws IOException {
        // A null varargs array returns at once, and null entries are skipped inside writeFile.
        if (files == null) {
            return;
        }
        for (File file : files) {
            writeFile(file, charSequences);
        }
    }

    /**
     * write to the file, truncated to empty
     */
    private static void writeFile(@Nullable File outFile, String charSequences) throws IOException {
        if (outFile == null) {
            return;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new StringReader(charSequences));
            // FileWriter without append truncates the file first, and it uses the platform default
            // charset.
            BufferedWriter out = new BufferedWriter(new FileWriter(outFile));

            int c;
            char[] buf = new char[512];
            while ((c = in.read(buf)) != -1) {
                out.write(buf, 0, c);
            }

            // The writer is flushed and closed only on this path, while the finally block closes
            // only the reader.
            out.flush();
            in.close();
            out.close();

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
