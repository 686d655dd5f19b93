/*
 * Serializable holder whose public snake_case fields match the response keys directly, with
 * camel-case getters over them for callers.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

/**
 * The minimum app version /api/live/v1/versions/min reports: its internal version number and the
 * address of its apk.
 */
public class LiveVersion implements Serializable {
    private static final long serialVersionUID = 1L;

    public int app_version;

    public String download_url;

    public int getAppVersion() {
        return app_version;
    }

    public String getDownLoadUrl() {
        return download_url;
    }
}
