/*
 * Builds one row of a settings-style list from an inflated layout with a left icon and text, a
 * right icon and text, a red dot and a divider. Icons can be given as "res_<id>" or "url_<image
 * url>" strings, and URL images are loaded through Universal Image Loader options and a listener.
 * The show type decides whether the right side may appear. On a clickable row, the first click
 * switches it to the hide-right type and stores that type in SharedPreferences under the row's
 * key. Call setKey before setShowType for that write to happen, and call setShowType before
 * setting the right icon or text, because those setters read the type.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import unnamed.BitmapUtil;
import unnamed.ScreenUtils;
import unnamed.SkinManager;

public class PersonalityItemView extends RelativeLayout{

	/**
	 * The show types work as follows: CLICKABLE hides the right side on the first click,
	 * HIDE_RIGHT keeps the right icon and text from showing, and NORMAL does neither. The field
	 * starts at 0, which matches none of them and so behaves like NORMAL.
	 */
	public static final int SHOW_TYPE_CLICKABLE = 1;
	public static final int SHOW_TYPE_NORMAL = 2;
	public static final int SHOW_TYPE_HIDE_RIGHT = 3;
	private Context context;
    private ImageView leftIcon;
    private FixedImageView rightIcon;
	private TextView leftText;
	private TextView rightText;
	private ImageView redPoint;
	private int showType;
	private String key;
	/**
	 * This flag is set true only by setBalance on the "mall" row, and setRightText resets it on
	 * that row. While it is true, the click handler leaves the right text visible.
	 */
	private boolean balanceShown = false;
	private FrameLayout lineLayout;
	/**
	 * This class only writes to this store, through setShowType; it never reads from it here.
	 */
	private SharedPreferences prefs;

	public PersonalityItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		prefs  = context.getSharedPreferences("CONFIG_SP_PERSONALITY",
				Context.MODE_PRIVATE);
		initViews();
	}

	public PersonalityItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prefs  = context.getSharedPreferences("CONFIG_SP_PERSONALITY",
				Context.MODE_PRIVATE);
		initViews();
	}

	public PersonalityItemView(Context context) {
		super(context);
		this.context = context;
		prefs  = context.getSharedPreferences("CONFIG_SP_PERSONALITY",
				Context.MODE_PRIVATE);
		initViews();
	}

	/**
	 * The layout is inflated with this view as its parent. The right icon, right text and red dot
	 * start out GONE. Text widths are capped at 25% and 45% of the screen width, so a 1080 px
	 * screen gives 270 px for the left text and 486 px for the right text.
	 */
	private void initViews(){
		LayoutInflater.from(context).inflate(R.layout.item_personality, this);
        leftIcon = (ImageView) findViewById(R.id.ivLeft);
        rightIcon = (FixedImageView) findViewById(R.id.ivRight);
        rightIcon.setVisibility(View.GONE);

        leftText = (TextView) findViewById(R.id.tvLeft);
        rightText = (TextView) findViewById(R.id.tvRight);
		rightText.setVisibility(View.GONE);
		lineLayout = (FrameLayout)findViewById(R.id.fl_line);
		redPoint = (ImageView) findViewById(R.id.ivRedPoint);
		redPoint.setVisibility(View.GONE);
		int screenW = ScreenUtils.getScreenWidth(context);
		leftText.setMaxWidth((int)(screenW * 0.25));
		rightText.setMaxWidth((int)(screenW * 0.45));
	}

    /**
     * The target view stays INVISIBLE while the image loads or after a cancel, and becomes VISIBLE
     * once the bitmap arrives. On failure, defautSrc is shown, unless it is -1, in which case the
     * view stays invisible. Images are cached in memory and on disk.
     */
    private void loadImage(String url, ImageView imageView, int defautSrc){
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                imageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if(defautSrc != -1){
                    imageView.setImageResource(defautSrc);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                imageView.setVisibility(View.INVISIBLE);
            }
        };
        BitmapUtil.displayImageInternal(url, imageView, imageOptions, listener, null);
    }

	// value is "res_<resource id>" or "url_<image url>"
	public void setLeftIcon(String value, String defaultValue){
        // An empty or null value does nothing, and defaultValue is then ignored. Everything after
        // the first '_' is parsed, so "res_2131230" gives 2131230. A value with any other prefix
        // falls back to defaultValue, parsed the same way whatever its own prefix is. Parse
        // failures are caught and printed, and the icon is left as it was.
        if(!TextUtils.isEmpty(value)){
            if(value.startsWith("res")){
                try {
                    int resId = Integer.parseInt(value.substring(value.indexOf('_') + 1));
                    setLeftIconRes(resId);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else if(value.startsWith("url")){
                // Passing -1 means that a failed download leaves the left icon invisible, with no
                // placeholder.
                setLeftIconUrl(value.substring(value.indexOf('_')+1), -1);
            } else {
                try {
                    int resId = Integer.parseInt(defaultValue.substring(defaultValue.indexOf('_') + 1));
                    setLeftIconRes(resId);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
	}

    /**
     * The format is the same as for setLeftIcon, but there is no fallback: a value with an unknown
     * prefix or an empty value changes nothing.
     */
    public void setRightIcon(String value) {
        if(!TextUtils.isEmpty(value)) {
            if(value.startsWith("res")) {
                try {
                    int resId = Integer.parseInt(value.substring(value.indexOf('_') + 1));
                    setRightIconRes(resId);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else if(value.startsWith("url")){
                setRightIconUrl(value.substring(value.indexOf('_') + 1));
            }
        }
    }

    public void setLeftIconUrl(String leftIconUrl, int defaultSrc){
		leftIcon.setVisibility(View.VISIBLE);
        loadImage(leftIconUrl, leftIcon, defaultSrc);
    }

    public void setLeftIconRes(int resId){
		leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setImageResource(resId);
    }

    public void setRightIconUrl(String rightIconUrl){
		// In HIDE_RIGHT mode the icon is forced GONE, so a URL or resource set afterwards does not
		// bring it back.
		if(showType != SHOW_TYPE_HIDE_RIGHT){
			rightIcon.setVisibility(View.VISIBLE);
			loadImage(rightIconUrl, rightIcon, -1);
		} else {
			rightIcon.setVisibility(View.GONE);
		}
	}

    public void setRightIconRes(int resId){
		if(showType != SHOW_TYPE_HIDE_RIGHT){
			rightIcon.setVisibility(View.VISIBLE);
			rightIcon.setImageResource(resId);
		} else {
			rightIcon.setVisibility(View.GONE);
		}
	}

	public void setLeftText(String text){
		if(TextUtils.isEmpty(text)){
			leftText.setVisibility(View.GONE);
		}
		// Setting the left text also makes the whole row visible.
		setVisibility(View.VISIBLE);
		leftText.setVisibility(View.VISIBLE);
		leftText.setText(text);
	}

	public void setRightText(String text){
		if(TextUtils.isEmpty(text)){
			rightText.setVisibility(View.GONE);
		}
		// The right text becomes visible unless the row is in HIDE_RIGHT mode. On the mall row,
		// new text replaces the balance, so balanceShown is cleared and a later click will hide
		// this text.
		if(showType != SHOW_TYPE_HIDE_RIGHT){
			rightText.setVisibility(View.VISIBLE);
		}
		rightText.setText(text);
		if(isMall()){
			balanceShown = false;
		}
	}

	/**
	 * This only acts on the row whose key is "mall", and it shows the text whatever the show type
	 * is. A balance of 120 shows "120 学币".
	 */
	public void setBalance(int balance){
		if(isMall()){
			rightText.setVisibility(View.VISIBLE);
			rightText.setText(balance + " 学币");
			balanceShown = true;
		}
	}

	public void setRightTextColor(String color){
		// An empty color falls back to the skin's "skin_normal_special_text_color" list, when a
		// skin wrapper and that list exist. Otherwise the string goes to Color.parseColor, which
		// throws IllegalArgumentException on a format it can't parse.
		if(TextUtils.isEmpty(color)){
			if(SkinManager.getInstance().getSkinWrapper() != null) {
				ColorStateList colorStateList = SkinManager.getInstance().getSkinWrapper()
						.getColorStateList2("skin_normal_special_text_color");
				if(colorStateList != null){
					rightText.setTextColor(colorStateList);
				}
			}
		} else{
			rightText.setTextColor(Color.parseColor(color));
		}
	}

	public void setShowType(int type){
		this.showType = type;
		// The type is persisted only when a non-empty key is set, under key + "_showType", for
		// example "mall_showType". commit() writes synchronously on the calling thread.
		if(prefs != null && !TextUtils.isEmpty(this.key)){
			prefs.edit().putInt(key + "_showType", type).commit();
		}
	}

	public int getShowType(){
		return this.showType;
	}

	public void setKey(String key){
		this.key = key;
	}

    @Override
    public void setOnClickListener(final View.OnClickListener l) {
        // The caller's listener is always wrapped, even when it is null, so the row stays
        // clickable. On a CLICKABLE row the first click switches it to HIDE_RIGHT and persists
        // that. It then hides the right icon, and also the right text unless this is the mall row
        // showing a balance. After that the caller's listener runs. Later clicks skip this step,
        // because the type is no longer CLICKABLE.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
				if(showType == SHOW_TYPE_CLICKABLE) {
					setShowType(SHOW_TYPE_HIDE_RIGHT);
					if(!isMall() || !balanceShown) {
						rightText.setVisibility(GONE);
					}
					rightIcon.setVisibility(GONE);
				}
                if (l != null) {
                    l.onClick(view);
                }
            }
        });
    }

	public void hideLine(boolean hide){
		this.lineLayout.setVisibility(View.GONE);
	}
	public void setRedPointVisible(boolean visible){
		if (visible){
			//show redpoint
			redPoint.setVisibility(View.VISIBLE);
		} else{
			redPoint.setVisibility(View.GONE);
		}
	}

	private boolean isMall(){
		// TextUtils.equals treats a null key as unequal, so a row without a key is never the mall
		// row.
		return TextUtils.equals(key, "mall");
	}
}
