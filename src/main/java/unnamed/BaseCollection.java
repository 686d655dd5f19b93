/*
 * Holds the version counters and timestamps that concrete collected items inherit. Subclasses read
 * the protected fields directly, and the accessors here only copy values in and out, without
 * checks or conversion.
 */
package unnamed;

/**
 * Version and time bookkeeping shared by collected items (times in milliseconds). version is the
 * server's version, localVersion the local edit count; server times come from the server, the
 * others are local.
 */
public abstract class BaseCollection {
    /**
     * Not every field has both accessors: version, updateTime and serverCreateTime can only be set
     * from outside, and subclasses read them through the protected fields.
     */
    protected int version;
    protected int localVersion;
    protected long createTime;
    protected long editTime;
    protected long updateTime;
    protected long serverCreateTime;
    protected long serverUpdateTime;

    public void setVersion(int version) {
        this.version = version;
    }

    public int getLocalVersion() {
        return localVersion;
    }

    public void setLocalVersion(int localVersion) {
        this.localVersion = localVersion;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getEditTime() {
        return editTime;
    }

    public void setEditTime(long editTime) {
        this.editTime = editTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setServerCreateTime(long serverCreateTime) {
        this.serverCreateTime = serverCreateTime;
    }

    public long getServerUpdateTime() {
        return serverUpdateTime;
    }

    public void setServerUpdateTime(long serverUpdateTime) {
        this.serverUpdateTime = serverUpdateTime;
    }
}
