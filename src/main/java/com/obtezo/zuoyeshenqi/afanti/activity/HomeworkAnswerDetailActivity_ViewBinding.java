/*
 * Fills the activity's two share strings from string resources when ButterKnife binds it. No views
 * are bound, so unbind has nothing to release.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

import com.obtezo.toptutor.R;

import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;

public class HomeworkAnswerDetailActivity_ViewBinding implements Unbinder {
  @MainThread
  public HomeworkAnswerDetailActivity_ViewBinding(HomeworkAnswerDetailActivity target) {
    // An activity is a Context and not a View, so this call resolves to the Context constructor.
    this(target, target);
  }

  @Deprecated
  @MainThread
  public HomeworkAnswerDetailActivity_ViewBinding(HomeworkAnswerDetailActivity target, View source) {
    // This path reads the resources through the given view's context.
    this(target, source.getContext());
  }

  @MainThread
  public HomeworkAnswerDetailActivity_ViewBinding(HomeworkAnswerDetailActivity target, Context context) {
    Resources res = context.getResources();
    target.shareTitle = res.getString(R.string.homework_share_title);
    target.shareContent = res.getString(R.string.homework_share_content);
  }

  @Override
  @CallSuper
  public void unbind() {
  }
}
