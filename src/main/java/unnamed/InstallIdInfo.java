/*
 * Holds a single install id that can be changed through its setter; VersionUploadInfo extends it
 * with version details.
 */
package unnamed;

public class InstallIdInfo {

    public InstallIdInfo(String installId) {
        this.installId = installId;
    }

    private String installId;

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

}
