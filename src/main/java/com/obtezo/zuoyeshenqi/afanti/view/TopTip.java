/*
 * Shows an upload-status banner that inflates item_top_tip and switches among four states.
 * setTipStatas picks the visible icon (progress bar, OK or warning), sets the status text, and
 * shows or hides the content row. A success plays a delayed slide, then hides the content only if
 * the status is still DEFAULT by then. The current status lives in one field that getNowStatus
 * reports. A success is stored as DEFAULT straight away.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import unnamed.AppLog;

/**
 * 上传提示
 */
public class TopTip extends LinearLayout {
  public enum NowStatus {
    DEFAULT, UPLOADING, UPLOAD_FAILED, UPLOAD_SUCCESS
  }
  private View contentView;
  /**
   * Never holds UPLOAD_SUCCESS, because the success branch stores DEFAULT. getNowStatus therefore
   * returns DEFAULT after a success.
   */
  private NowStatus status;

  private ProgressBar loadingBar;
  private ImageView okIcon, warningIcon;
  private TextView statesText, completedText,
      splashText, totalText;
  /**
   * Loaded once in the constructor and reused on every status change.
   */
  private Animation slideDownAnimation, slideRightAnimation;
  private Context context;

  public TopTip(Context context) {
    super(context);
    this.context = context;
    //inflate view from item_top_tip
    LayoutInflater.from(context).inflate(R.layout.item_top_tip, this);
    this.loadingBar = (ProgressBar) findViewById(R.id.pbItemTopTipLoading);
    this.okIcon = (ImageView) findViewById(R.id.ivItemTopTipOK);
    this.warningIcon = (ImageView) findViewById(R.id.ivItemTopTipWarning);
    this.statesText = (TextView) findViewById(R.id.tvItemTopTipStates);
    this.completedText = (TextView) findViewById(R.id.tvItemTopTipCompleted);
    this.splashText = (TextView) findViewById(R.id.tvItemTopTipSplash);
    this.totalText = (TextView) findViewById(R.id.tvItemTopTipTotal);
    this.contentView = findViewById(R.id.llItemTopTipContent);
    this.status = NowStatus.DEFAULT;
    this.slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
    this.slideRightAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_right);
  }

  /**
   * set number text visibility; both cases currently hide the count texts
   * @param hidden
   */
  private void hideCountTexts(boolean hidden) {
    if (hidden) {
      completedText.setVisibility(View.GONE);
      splashText.setVisibility(View.GONE);
      totalText.setVisibility(View.GONE);
    } else {
      completedText.setVisibility(View.GONE);
      splashText.setVisibility(View.GONE);
      totalText.setVisibility(View.GONE);
    }
  }

  /**
   * set uploading number
   * @param uploadingCount
   */
  public void setNumber(int uploadingCount) {
    this.setUploadingCount(uploadingCount);
  }

  private void setUploadingCount(int uploadingCount) {
    AppLog.logDebug("TopTip", "uploadingCount:" + uploadingCount);
    // Overwrites the single status text, replacing whatever state message was shown.
    statesText.setText("有" + uploadingCount + "道题正在上传");
  }

  private void setTotalCount(int totalCount) {
    AppLog.logDebug("TopTip", "totalCount:" + totalCount);
    totalText.setText("" + totalCount);
  }

  public void setStatusHits(String text) {
    statesText.setText("" + text);
  }

  // 四种状态: 默认, 上传中, 上传失败, 上传成功
  public void setTipStatas(NowStatus status) {
    // The stored status is never UPLOAD_SUCCESS, so the second test always passes. Each success
    // call replaces the listener and restarts the slide.
    if (status == NowStatus.UPLOAD_SUCCESS && this.status != status) {
      this.loadingBar.setVisibility(GONE);
      this.warningIcon.setVisibility(GONE);
      this.okIcon.setVisibility(VISIBLE);
      statesText.setText("上传成功");
      // The slide starts after 1000 ms. The content is hidden only when it ends, and only if no
      // uploading or failed status came meanwhile. The listener is replaced on each call.
      this.slideRightAnimation.setStartOffset(1000);
      this.slideRightAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationRepeat(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
          // Any UPLOADING or UPLOAD_FAILED call during the delay or the slide changes the status,
          // so the content stays visible for that state.
          if (TopTip.this.status == NowStatus.DEFAULT) {
            hideContent();
          }
        }
      });
      this.startAnimation(this.slideRightAnimation);
      // Set after startAnimation but long before the end callback, which compares against this
      // value.
      this.status = NowStatus.DEFAULT;
    } else if (status == NowStatus.UPLOADING) {
      this.status = NowStatus.UPLOADING;
      this.loadingBar.setVisibility(VISIBLE);
      this.warningIcon.setVisibility(GONE);
      this.okIcon.setVisibility(GONE);
      // With the count texts always hidden, only statesText carries the message in this state.
      this.hideCountTexts(true);
      statesText.setText("上传中...");
      this.showContent();
    } else if (status == NowStatus.UPLOAD_FAILED) {
      this.status = NowStatus.UPLOAD_FAILED;
      this.loadingBar.setVisibility(GONE);
      this.warningIcon.setVisibility(VISIBLE);
      this.okIcon.setVisibility(GONE);
      statesText.setText("上传失败, 点击重新上传");
      this.hideCountTexts(false);
      this.showContent();
    } else if (status == NowStatus.DEFAULT) {
      this.status = NowStatus.DEFAULT;
      this.hideContent();
    }
  }

  public void showContent() {
    this.contentView.setVisibility(View.VISIBLE);
  }

  public void hideContent() {
    this.contentView.setVisibility(View.GONE);
  }

  /**
   * get current upload status
   * @return
   */
  public NowStatus getNowStatus() {
    return this.status;
  }
}
