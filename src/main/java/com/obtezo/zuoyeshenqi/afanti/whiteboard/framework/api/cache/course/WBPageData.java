/*
 * Serializable content of one whiteboard page: lines and texts in copy-on-write lists that can be
 * iterated while other threads add to them, one image and a canvas type.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.cache.course;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 标准展现的数据
 */
public class WBPageData implements Serializable {
    private static final long serialVersionUID = 1L;

    public CopyOnWriteArrayList<WBProtocolData.WBMessageLineDetail> lines = new CopyOnWriteArrayList<>();
    public CopyOnWriteArrayList<WBProtocolData.WBMessageTextDetail> texts = new CopyOnWriteArrayList<>();
    public WBProtocolData.WBMessageImageDetail image;

    public int canvasType;    //标志白板所处的画布类型

    @Override
    public String toString() {
        // Reports only the two counts and leaves out the image and canvas type.
        return "line:" + lines.size() + ",texts:" + texts.size();
    }
}
