/*
 * Two-field Serializable bean that pairs a local file path with an image id; both fields stay null
 * until their setters run.
 */
package com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo;

import java.io.Serializable;

/**
 * One picture picked for a diagnosis: the compressed local file shown in the grid and the id the
 * server gave the uploaded image (sent back in the submitted id list).
 */
public class UploadImgPojo implements Serializable {

    private String localPath;
    private String imgId;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getImgId() {
        return imgId;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }
}
