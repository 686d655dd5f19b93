/*
 * Shows a fixed image for each of twelve name strings, looked up in a static map shared by all
 * instances; a name with no entry hides the view instead.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

import java.util.HashMap;

public class ConstellationImageView extends ImageView {

    /**
     * Maps each name string to its drawable ID; filled once by the static block below and
     * afterwards only read.
     */
    private static final HashMap<String, Integer> constellationImages = new HashMap<>();

    static {
        constellationImages.put("白羊座", R.drawable.constellation_baiyangzuo);
        constellationImages.put("处女座", R.drawable.constellation_chunvzuo);
        constellationImages.put("金牛座", R.drawable.constellation_jinniuzuo);
        constellationImages.put("巨蟹座", R.drawable.constellation_juxiezuo);
        constellationImages.put("摩羯座", R.drawable.constellation_mojiezuo);
        constellationImages.put("射手座", R.drawable.constellation_sheshouzuo);
        constellationImages.put("狮子座", R.drawable.constellation_shizizuo);
        constellationImages.put("双鱼座", R.drawable.constellation_shuangyuzuo);
        constellationImages.put("双子座", R.drawable.constellation_shuangzizuo);
        constellationImages.put("水瓶座", R.drawable.constellation_shuipingzuo);
        constellationImages.put("天秤座", R.drawable.constellation_tianpingzuo);
        constellationImages.put("天蝎座", R.drawable.constellation_tianxiezuo);
    }

    public ConstellationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true and sets the image when the name is a key. Otherwise, including for null, it
     * hides the view with GONE and returns false. A match does not touch visibility, so a view
     * hidden by an earlier miss stays hidden.
     */
    public boolean setConstellation(String constellation) {
        if (constellationImages.containsKey(constellation)) {
            setImageResource(constellationImages.get(constellation));
            return true;
        } else {
            setVisibility(GONE);
            return false;
        }
    }
}
