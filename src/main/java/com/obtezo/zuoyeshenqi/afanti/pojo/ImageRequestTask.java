/*
 * Pairs a whiteboard image detail, set in the constructor, with a public Bitmap field that starts
 * null. The constructor stores the given detail reference as it is.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import android.graphics.Bitmap;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

import java.io.Serializable;

public class ImageRequestTask implements Serializable {
    private static final long serialVersionUID = 1L;
    public WhiteBoardSocketData.WBMessageImageDetail imageDetail;
    public Bitmap reponseImage;

    public ImageRequestTask(WhiteBoardSocketData.WBMessageImageDetail imageDetail) {
        this.imageDetail = imageDetail;
    }
}
