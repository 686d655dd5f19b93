/*
 * Keeps an installation id and a version record in step across app preferences and two file copies
 * each, one from FileUtils.getCacheFile and one in the app directory. It also stores a separate
 * "particular" id. getOrCreateInstallId tries preferences, then the installation file, and
 * allocates a new id only when neither holds a valid one. refreshInstallId compares the stored
 * version with the current version string, rewrites preferences and files, and sets
 * installIdChanged, which consumeChangedFlag reads and clears. Version files hold "version,serial"
 * or "version,serial,channel" text.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.io.File;
import java.io.IOException;

/**
 * 获取Installation的Id。
 */

public class InstallationIdManager {
    /**
     * labels of key-value pair data store
     */
    public final static String VERSION_CODE_KEY = "VERSION_CODE";
    @Nullable
    public final static String INSTALL_ID_KEY = "INSTALL_ID";
    @Deprecated
    public static final String HAS_SENT_INSTALL_ID = "HAS_SENT_INSTALL_ID";
    /**
     * labels of return of refreshInstallId
     */
    public static final int RESULT_UNCHANGED = -1;
    public static final int RESULT_NEW = 0;
    public static final int RESULT_UPDATED = 1;
    public static final int RESULT_OTHER = 2;
    /**
     * Set by hasVersionChanged and by refreshInstallId. It is null until one of them runs.
     */
    private String previousVersion;
    /**
     * Set whenever refreshInstallId returns RESULT_NEW or RESULT_UPDATED. Only consumeChangedFlag
     * clears it.
     */
    private boolean installIdChanged = false;
    /**
     * Filled on the first successful read. A null read leaves it null, so the file is read again
     * on the next call.
     */
    private String cachedParticularId = null;  // for particular
    /**
     * installation store
     */
    private InstallationStore store = new InstallationStore();
    private static InstallationIdManager instance;

    private InstallationIdManager() {}

    /**
     * Created lazily on the first call without locking. The store's constructor resolves its file
     * locations at that moment from the application's global context.
     */
    public static InstallationIdManager getInstance() {
        if (instance == null) {
            instance = new InstallationIdManager();
        }
        return instance;
    }

    /**
     * An id is valid when it is non-empty, does not contain "null" and starts with a character
     * NumberUtils.isSingleDigit accepts. For example, "123456789012" passes, while "" and "null1"
     * fail. Ids built by ensureInstallId start with the millisecond time, so they begin with a
     * digit.
     */
    private boolean isValidInstallId(String id) {
        return !TextUtils.isEmpty(id)
                && id.contains("null") == false
                && NumberUtils.isSingleDigit(id.substring(0,1));
    }

    /**
     * True when splitting on commas gives at least two parts. For example, "5,123" gives 2. "5"
     * and null give false, and so does "5,", because split drops trailing empty strings.
     */
    private boolean hasMultipleFields(String versionSerialStr){
        return versionSerialStr != null && versionSerialStr.split(",").length > 1;
    }

    /**
     * Preferences win. The installation file is read only when the preference value fails
     * validation, and a new id is allocated and written to both files only when that fails too. A
     * replaced id is saved to preferences with the current version. Every call writes the id to a
     * fixed file under the app data directory.
     */
    public String getOrCreateInstallId() {
        String installId = AppPreferences.getInstance().getString(INSTALL_ID_KEY, null);
        if (!isValidInstallId(installId)) {
            try {
                // An IOException here leaves installId holding the invalid preference value, so
                // the check below allocates a new id.
                installId = store.readInstallation();
                store.readInstallationExternal();
            } catch (IOException e) {
                // ignore
            }
            // reading the stored id failed, so allocate a new one
            if (!isValidInstallId(installId)) {
                installId = store.ensureInstallId(null);
            }
            // save v, installId to prefs
            AppPreferences.getInstance().putString(INSTALL_ID_KEY, installId)
                    .putString(VERSION_CODE_KEY, StringResources.getStringById(R.string.version))
                    .applyChanges();
        }
        // write the install id to the proc file
        File installInfoFile = new File("/data/data/com.obtezo.toptutor/proc");
        FileUtil.writeInstallFile(installInfoFile, installId);
        return installId;
    }

    @Nullable
    private String readInstallIdFromPrefs() {
        // Returns "" rather than null when the key is absent, and isValidInstallId rejects "".
        return AppPreferences.getInstance().getString(INSTALL_ID_KEY, "");
    }

    @Nullable
    private String readVersionFromPrefs() {
        return AppPreferences.getInstance().getString(VERSION_CODE_KEY, "");
    }

    /**
     * Returns the first field of the version file. If that file is missing, unreadable or holds a
     * single field, a fresh record is written for the current version, so the result is then the
     * current version string.
     */
    @NonNull
    public String getStoredVersion(){
        String versionAndSerial = null;
        try {
            versionAndSerial = store.readVersion();
        } catch (IOException e) {
            // ignore
        }
        String version;
        if(hasMultipleFields(versionAndSerial)) {
            version = versionAndSerial.split(",")[0];
        } else {
            version = store.buildAndSaveVersion(StringResources.getStringById(R.string.version)).split(",")[0];
        }
        return version;
    }

    /**
     * Returns the second field, the serial. If the record has to be rebuilt, the serial is the
     * current millisecond time. Right after getStoredVersion rebuilt the file, this call reads
     * that same record instead of building another.
     */
    @NonNull
    public String getStoredVersionSerial(){
        String versionAndSerial = null;
        try {
            versionAndSerial = store.readVersion();
        } catch (IOException e) {
            // ignore
        }
        String serial;
        if(hasMultipleFields(versionAndSerial)) {
            serial = versionAndSerial.split(",")[1];
        } else {
            serial = store.buildAndSaveVersion(StringResources.getStringById(R.string.version)).split(",")[1];
        }
        return serial;
    }

    /**
     * Side effects: it stores the version found on disk in previousVersion, and it may rewrite the
     * version file through getStoredVersion. After such a rebuild the stored version equals the
     * current one, so the result is false.
     */
    private boolean hasVersionChanged() {
        previousVersion = getStoredVersion();
        return !StringResources.getStringById(R.string.version).equals(previousVersion);
    }

    public String getPreviousVersion() {
        return previousVersion;
    }

    /**
     * If either cache file is missing, state is rebuilt from preferences. No valid id gives
     * RESULT_NEW with a fresh id; a valid id with a different stored version gives RESULT_UPDATED;
     * otherwise RESULT_UNCHANGED, and all three rewrite both file pairs. With both files present,
     * only a version mismatch changes anything. For example, stored "2.0" and current "2.1" set
     * previousVersion to "2.0" and return RESULT_UPDATED.
     */
    public int refreshInstallId() {
        String currentVersion = StringResources.getStringById(R.string.version);
        if (store.getInstallationFile() == null || !store.getInstallationFile().exists()
        || store.getVersionFile() == null || !store.getVersionFile().exists()) {
            // first try key-value data store
            String installId = readInstallIdFromPrefs();
            String version = readVersionFromPrefs();
            if (!isValidInstallId(installId)) { // a valid installation id not found
                installIdChanged = true;
                // A fresh install has no earlier version, so the current one is reported as the
                // previous one.
                this.previousVersion = currentVersion;
                AppPreferences.getInstance()
                        .putString(INSTALL_ID_KEY, store.ensureInstallId(null))
                        .putString(VERSION_CODE_KEY, currentVersion).applyChanges();
                store.buildAndSaveVersion(currentVersion);
                return RESULT_NEW;  // new
            } else if (!currentVersion.equals(version)) {
                installIdChanged = true;
                this.previousVersion = version;
                AppPreferences.getInstance()
                        .putString(INSTALL_ID_KEY, installId)
                        .putString(VERSION_CODE_KEY, currentVersion)
                        .applyChanges();
                store.ensureInstallId(installId);
                store.buildAndSaveVersion(currentVersion);
                return RESULT_UPDATED;  // updated by preference manager
            } else {
                // nothing changed
                store.ensureInstallId(installId);
                store.buildAndSaveVersion(currentVersion);
                return RESULT_UNCHANGED;
            }
        } else if (hasVersionChanged()) {
            installIdChanged = true;
            // write new version to files
            store.buildAndSaveVersion(currentVersion);
            // The version file was rewritten before this read. If reading the installation file
            // throws, preferences keep their old id but still get the new version below.
            String installId;
            try {
                installId = store.readInstallation();
                store.readInstallationExternal();
                AppPreferences.getInstance()
                        .putString(INSTALL_ID_KEY, installId).applyChanges();
            } catch (IOException e) {
                // ignore
            }
            AppPreferences.getInstance().putString(VERSION_CODE_KEY, currentVersion).applyChanges();
            return RESULT_UPDATED;     // UPDATE
        }
        return RESULT_UNCHANGED;
    }

    /**
     * Returns true at most once per change, because reading clears the flag. Later calls see false
     * until refreshInstallId sets the flag again.
     */
    public boolean consumeChangedFlag(){
        if(installIdChanged){
            installIdChanged = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * use InstallationStore to serialize this information
     */
    public void saveParticular(String particularId){
        // Write failures are swallowed. cachedParticularId is not updated here, so getParticularId
        // keeps returning a value it cached earlier.
        try {
            store.writeParticular(particularId);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * get particular id, read once from its file
     */
    @Nullable
    public String getParticularId(){
        if(cachedParticularId != null){
            return cachedParticularId;
        }

        try {
            cachedParticularId = store.readParticular();
        } catch (IOException e) {
            // ignore
        }
        return cachedParticularId;
    }

    /**
     * Inner class whose file locations are resolved once, at construction. The installation and
     * version records live both in the cache area and in the app directory; the particular id
     * lives only in the app directory. Writes go to both copies. The getters and
     * refreshInstallId's existence checks look only at the cache copies.
     */
    class InstallationStore {
        /**
         * names of serialization files
         */
        final static String FILE_INSTALLATION = "installation";
        final static String FILE_VERSION = "versionserial";
        final static String FILE_PARTICULAR = "particual";
        /**
         * installation store
         */
        @Nullable
        File installationFile;
        @Nullable
        File installationFileExternal;
        @Nullable
        File versionFile;
        @Nullable
        File versionFileExternal;
        File particularFile;

        InstallationStore() {
            Context context = LeshangxueApplication.getGlobalContext();
            installationFile = FileUtils.getCacheFile(context, this.FILE_INSTALLATION);
            installationFileExternal = StorageUtils2.getAppDir(this.FILE_INSTALLATION);
            versionFile = FileUtils.getCacheFile(context, this.FILE_VERSION);
            versionFileExternal = StorageUtils2.getAppDir(this.FILE_VERSION);
            particularFile = StorageUtils2.getAppDir(this.FILE_PARTICULAR);
        }

        /**
         * installation's methods
         */
        public void writeInstallation(@NonNull String installId) throws IOException {
            TextFileIo.writeFiles(installId, installationFile);
        }

        public void writeInstallationExternal(@NonNull String installId) throws IOException {
            TextFileIo.writeFiles(installId, installationFileExternal);
        }

        /**
         * version serial's methods
         */
        public void writeVersion(@NonNull String versionSerial) throws IOException {
            TextFileIo.writeFiles(versionSerial, versionFile);
        }

        public void writeVersionExternal(@NonNull String versionSerial) throws IOException {
            TextFileIo.writeFiles(versionSerial, versionFileExternal);
        }

        public void writeParticular(@NonNull String id) throws IOException {
            TextFileIo.writeFiles(id, particularFile);
        }

        @Nullable
        public String readInstallation() throws IOException {
            return TextFileIo.readFile(installationFile);
        }

        @Nullable
        public String readInstallationExternal() throws IOException {
            return TextFileIo.readFile(installationFileExternal);
        }

        @Nullable
        public String readVersion() throws IOException {
            return TextFileIo.readFile(versionFile);
        }

        @Nullable
        public String readVersionExternal() throws IOException {
            return TextFileIo.readFile(versionFileExternal);
        }

        @Nullable
        public String readParticular() throws IOException {
            return TextFileIo.readFile(particularFile);
        }

        @Nullable
        public File getVersionFile(){
            return versionFile;
        }

        @Nullable
        public File getInstallationFile(){
            return installationFile;
        }

        /**
         * The serial is the current time in milliseconds. For example, version "3.2", serial
         * "1234567" and channel "ch" give "3.2,1234567,ch". If the channel lookup throws or
         * returns null, the result is "3.2,1234567". Write failures are ignored, so the returned
         * text may differ from what is on disk.
         */
        @NonNull
        public String buildAndSaveVersion(String version){
            String serial = String.valueOf(System.currentTimeMillis());
            String channel = null;
            try {
                channel = ObtezoUtils.getChannelName();
            } catch (Exception e) {
                CrashReporter2.reportError(e);
            }
            String versionAndSerial;
            if (channel != null) {
                versionAndSerial = version + "," + serial + "," + channel;
            } else {
                versionAndSerial = version + "," + serial;
            }
            try {
                writeVersion(versionAndSerial);
                writeVersionExternal(versionAndSerial);
            } catch (IOException e) {
                // ignore
            }
            return versionAndSerial;
        }

        /**
         * A null id is replaced by the millisecond time with the text from
         * NumberUtils.randomThreeDigits appended; for example, 1234567 and "042" give
         * "1234567042". A given id is written unchanged to both files. Either way the id is
         * returned even if the writes fail.
         */
        @NonNull
        public String ensureInstallId(@Nullable String givenId){
            if(givenId == null){
                givenId = System.currentTimeMillis() + NumberUtils.randomThreeDigits();
            }
            try {
                writeInstallation(givenId);
                writeInstallationExternal(givenId);
            } catch (IOException e) {
                // ignore
            }
            return givenId;
        }

    }
}
