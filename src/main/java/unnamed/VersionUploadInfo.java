/*
 * Version-change record that extends the install id with the previous version, the new version and
 * an upload time. The full constructor takes all four values. The no-argument constructor reads
 * the install id from the preferences key "INSTALL_ID", which is null if absent. It takes the
 * previous version and stored serial from InstallationIdManager, and the new version from the
 * app's version string resource.
 */
package unnamed;

import com.obtezo.toptutor.R;

public class VersionUploadInfo extends InstallIdInfo {

    private String from_version;
    private String upload_time;
    private String to_version;

    public VersionUploadInfo(String install_id, String upload_time,
                             String from_version, String to_version) {

        super(install_id);
        this.upload_time = upload_time;
        this.from_version = from_version;
        this.to_version = to_version;

    }

    public VersionUploadInfo() {
        super(AppPreferences.getInstance().getString("INSTALL_ID", null));
        this.from_version = InstallationIdManager.getInstance().getPreviousVersion();
        this.to_version = StringResources.getStringById(R.string.version);
        // upload_time takes the stored version serial rather than a clock reading.
        this.upload_time = InstallationIdManager.getInstance().getStoredVersionSerial();

    }


    public String getFromVersion() {

        return from_version;
    }

    public void setFromVersion(String from_version) {

        this.from_version = from_version;
    }

    public String getUploadTime() {

        return upload_time;
    }

    public void setUploadTime(String upload_time) {

        this.upload_time = upload_time;
    }

    public String getToVersion() {

        return to_version;
    }

    public void setToVersion(String to_version) {

        this.to_version = to_version;
    }
}
