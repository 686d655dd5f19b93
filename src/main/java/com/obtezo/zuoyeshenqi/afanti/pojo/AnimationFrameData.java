/*
 * Serializable pair of one frame's image URL and its delay, filled by AnimationData's parser.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class AnimationFrameData implements Serializable {

    public String image_url;

    public int delay;

}
