/*
 * Holds one skin's identity and loaded state: a name, the package name of the skin package, the
 * package file on disk, a version number and the Resources built from that file. The fields are
 * protected, so subclasses fill them directly, and resources stays null until setResources is
 * called.
 */
package unnamed;

import android.content.res.Resources;

import java.io.File;

public class Skin {
    protected String packageName;
    protected File file;
    protected Resources resources;
    protected int version; // 版本号
    protected String name; // 保存为resName

    public Skin() {

    }

    /**
     * Leaves resources null; SkinManager attaches them after it has built a Resources object from
     * the file.
     */
    public Skin( String name, String packageName, File file, int version) {
        this.name = name;
        this.packageName = packageName;
        this.file = file;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Resources getResources() {
        return resources;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }
}
