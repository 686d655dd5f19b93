/*
 * Maps audio names to files under the app's internal files/audio folder. saveAudio writes bytes
 * there, and getStoredAudioPath tells whether a file with that name already exists.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Local audio files, kept by name under the app's files/audio folder.
 */
public class AudioFileManager {

    /** The path the audio named name is (or will be) stored at. */
    public static String getAudioPath(String name) {
        File dir = new File(LeshangxueApplication.getGlobalContext().getFilesDir(), "audio");
        return new File(dir, name).getAbsolutePath();
    }

    /** The stored file's path, or null when nothing is stored under name. */
    public static String getStoredAudioPath(String name) {
        String path = getAudioPath(name);
        return new File(path).exists() ? path : null;
    }

    public static void saveAudio(byte[] data, String name) {
        File file = new File(getAudioPath(name));
        // The folder is created on the first save, since getAudioPath only builds the path; an
        // existing file with the same name is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            // Write failures are only logged and never thrown, so the caller gets no signal that
            // the save failed.
            AppLog.logVerbose("AudioFileManager", "saveAudio error: " + e);
        }
    }
}
