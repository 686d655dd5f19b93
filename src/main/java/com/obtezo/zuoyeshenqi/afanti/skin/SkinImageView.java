/*
 * An ImageView whose image and background resource setters also register skin resources. Each
 * setter resolves the resource's entry name. When the Context is a SkinChangeListener, it fetches
 * and caches this view's ViewSkin from SkinManager. It then applies the resource normally, and for
 * names starting with "skin_" it records the attribute and reapplies all recorded ones.
 */
package com.obtezo.zuoyeshenqi.afanti.skin;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtezo.zuoyeshenqi.afanti.skin.entity.SkinAttrType;

import unnamed.AppLog;
import unnamed.SkinAttr;
import unnamed.SkinChangeListener;
import unnamed.SkinManager;
import unnamed.ViewSkin;

public class SkinImageView extends ImageView {
	private Context context;
	private ViewSkin skinAttrHolder;

	public SkinImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public SkinImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SkinImageView(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public void setImageResource(int resId) {
		String resName = null;
		try {
			resName = context.getResources().getResourceEntryName(resId);
			if (context instanceof SkinChangeListener) {
				if (skinAttrHolder == null) {
					skinAttrHolder = SkinManager.getInstance().findViewSkin((SkinChangeListener) context, this);
				}
			}
		} catch (Exception e) {
			// The catch does not return: resName stays null, so the guard below ends the call
			// without changing the image.
			AppLog.logVerbose("SkinImageView", "Not found resource!");
		}
		if (resId <= 0 || TextUtils.isEmpty(resName)) {
			return;
		}
		super.setImageResource(resId);
		if(skinAttrHolder != null && resName.startsWith("skin_")) {
			// SRC records the image content, while setBackgroundResource records BACKGROUND.
			SkinAttr skinAttr = new SkinAttr(SkinAttrType.SRC, resName);
			skinAttrHolder.addAttr(skinAttr);
			skinAttrHolder.applyAll();
		}
	}
	
	@Override
	public void setBackgroundResource(int resId) {
		String resName = null;
		try {
			resName = context.getResources().getResourceEntryName(resId);
			if (context instanceof SkinChangeListener) {
				if (skinAttrHolder == null) {
					skinAttrHolder = SkinManager.getInstance().findViewSkin((SkinChangeListener) context, this);
				}
			}
		} catch (Exception e) {
			// As in setImageResource, a failed lookup leaves resName null and the guard below
			// returns.
			AppLog.logVerbose("SkinImageView", "Not found resource!");
		}
		if (resId <= 0 || TextUtils.isEmpty(resName)) {
			return;
		}
		super.setBackgroundResource(resId);
		if(skinAttrHolder != null && resName.startsWith("skin_")) {
			SkinAttr skinAttr = new SkinAttr(SkinAttrType.BACKGROUND, resName);
			skinAttrHolder.addAttr(skinAttr);
			skinAttrHolder.applyAll();
		}
		// Checks the background in place after the skin is reapplied; if it is an
		// AnimationDrawable it starts playing at once, with no separate start call.
		Drawable drawable = getBackground();
		if(drawable != null && drawable instanceof AnimationDrawable) {
			((AnimationDrawable)drawable).start();
		}
	}
}
