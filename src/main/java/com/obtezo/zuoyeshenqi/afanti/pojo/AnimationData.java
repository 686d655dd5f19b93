/*
 * Parses a JSON object into a loop count and a list of image frames, keeping only frames whose
 * image URL is non-empty. It returns null when the input is null or when no frame remains after
 * filtering.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationData implements Serializable {

    private static final long serialVersionUID = 1L;

    public int loop_times;

    public ArrayList<AnimationFrameData> frames;

    public static AnimationData parserAnimationData(JSONObject data) throws JSONException {
        if(data == null)
            return null;
        AnimationData animationData = new AnimationData();
        // A missing loop_times becomes 0.
        animationData.loop_times = data.optInt("loop_times",0);
        animationData.frames = new ArrayList<AnimationFrameData>();
        // Unlike the opt calls, getJSONArray throws JSONException when frames is absent or is not
        // an array.
        JSONArray jsonArray = data.getJSONArray("frames");

        for (int i=0;i<jsonArray.length();i++){
            JSONObject object = jsonArray.optJSONObject(i);
            AnimationFrameData frameData = new AnimationFrameData();
            frameData.image_url = object.optString("image_url","");
            // A frame with no delay gets 100.
            frameData.delay = object.optInt("delay",100);
            //如果返回的存在空字符的图片，过滤掉
            if(!TextUtils.isEmpty(frameData.image_url )){
                animationData.frames.add(frameData);
            }
        }
        // An empty result is returned as null, so this parser never hands out an AnimationData
        // with zero frames.
        if(animationData.frames.size()>0)
            return animationData;
        else
            return null;
    }
}
