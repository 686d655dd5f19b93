/*
 * A TextView that ties its text colour and background resources to the skin system. Each setter
 * resolves the resource's entry name. When the Context is a SkinChangeListener, it fetches and
 * caches this view's ViewSkin from SkinManager. It applies the value normally, and for
 * "skin_"-prefixed names it records the attribute and reapplies all recorded ones. It overrides
 * TextView.setTextColor(int) itself, so each int colour call passes through the resource lookup
 * first.
 */
package com.obtezo.zuoyeshenqi.afanti.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obtezo.zuoyeshenqi.afanti.skin.entity.SkinAttrType;

import unnamed.AppLog;
import unnamed.SkinAttr;
import unnamed.SkinChangeListener;
import unnamed.SkinManager;
import unnamed.ViewSkin;
import android.support.annotation.ColorRes;

public class SkinTextView extends TextView {
	private Context context;
	private ViewSkin skinAttrHolder;

	public SkinTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public SkinTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SkinTextView(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void setTextColor(@ColorRes int resId) {
		String resName = null;
		ColorStateList textColor = null;
		try {
			resName = context.getResources().getResourceEntryName(resId);
			textColor = context.getResources().getColorStateList(resId);
			if (context instanceof SkinChangeListener) {
				if (skinAttrHolder == null) {
					skinAttrHolder = SkinManager.getInstance().findViewSkin((SkinChangeListener) context, this);
				}
			}
		} catch (Exception e) {
			AppLog.logVerbose("SkinTextView", "Not found resource!");
			// Not a resource id: an ordinary colour value, applied as TextView does.
			super.setTextColor(resId);
			return;
		}
		if (textColor == null || TextUtils.isEmpty(resName)) {
			return;
		}
		// The resolved ColorStateList is set before skinning, so a colour shows even without a
		// skin holder.
		super.setTextColor(textColor);
		if (skinAttrHolder != null && resName.startsWith("skin_")) {
			SkinAttr skinAttr = new SkinAttr(SkinAttrType.TEXT_COLOR, resName);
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
			AppLog.logVerbose("SkinTextView", "Not found resource!");
			return;
		}
		// Ids that fail lookup have already returned above, so this rejects only non-positive ids
		// and empty names.
		if (resId <= 0 || TextUtils.isEmpty(resName)) {
			return;
		}
		super.setBackgroundResource(resId);
		if(skinAttrHolder != null && resName.startsWith("skin_")) {
			SkinAttr skinAttr = new SkinAttr(SkinAttrType.BACKGROUND, resName);
			skinAttrHolder.addAttr(skinAttr);
			skinAttrHolder.applyAll();
		}
	}
}
