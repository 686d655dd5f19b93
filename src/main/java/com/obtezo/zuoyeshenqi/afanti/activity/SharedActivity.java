/*
 * Bottom share panel that turns intent extras into panel text and a UmengUtil.ShareContent, then
 * shares it to QQ, QZONE, WEIXIN or WEIXIN_CIRCLE when a row is tapped. The order in onCreate
 * matters: views are bound before readIntentExtras writes into them, and shareType is read before
 * UmengUtil is built with it. The tracking IDs are then applied to that instance, and the rows are
 * bound before shareIfMediaPreset may click one. The panel closes on a touch outside it, after any
 * activity result, or when a FinishScreensEvent is posted on the default EventBus. A share's
 * channel id is passed back to the caller as the activity result.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UmengUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import unnamed.EventBus;
import unnamed.FinishScreensEvent;
import unnamed.StatusBarTintManager;

public class SharedActivity extends Activity {

    public static final String KEY_TITLE = "shared_title";
    public static final String KEY_CONTENT = "shared_content";
    public static final String KEY_IMAGE_PATH = "shared_image_path";
    public static final String KEY_IMAGE_RES = "shared_image_ras";
    public static final String KEY_IMAGE_URL = "shared_image_url";
    public static final String KEY_URL = "shared_url";
    public static final String KEY_TYPE = "shared_type";
    public static final String KEY_TUTOR_RECORD_ID = "shared_tutorRecordId";
    public static final String KEY_MESSAGE_ID = "shared_messageId";
    public static final String KEY_ACTIVITY_ID = "shared_activityId";
    public static final String KEY_POST_ID = "shared_postId";
    public static final String KEY_FROM = "shared_from";
    public static final String KEY_WITHOUT_ACTIVITY = "shared_is_without_activity";

    private UMImage shareImage;
    private String shareUrl;
    /**
     * Stays null when the intent has no extras; every share path checks it and does nothing in
     * that case.
     */
    private UmengUtil.ShareContent shareParams;
    /**
     * Platform to share to as soon as the panel opens, read from KEY_WITHOUT_ACTIVITY; null means
     * wait for a tap.
     */
    private SHARE_MEDIA shareMedia;

    public static final int REQUEST_SHARE_CODE = 19;
    /**
     * Result code set, together with a "channel" extra, each time UmengUtil reports a share
     * result.
     */
    public static final int RESULT_CHANNEL_CODE = 20;

    private LinearLayout rootLayout;
    private LinearLayout panelLayout;
    private LinearLayout qqLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout weixinLayout;
    private LinearLayout weixinCircleLayout;
    private TextView titleView;
    private TextView contentView;
    private TextView bottomView;


    private UmengUtil umengShare;
    private String shareTitle;
    private String shareContent;

    private UmengUtil.SHARE_TYPE shareType;

    /**
     * -1 marks an ID absent from the extras, because each getLong or getInt in readIntentExtras
     * defaults to -1.
     */
    private long tutorRecordId = -1;
    private long messageId = -1;
    private int encryptedQuestionId = -1;
    private long postId = -1;
    private int fromType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_main_share);
        EventBus.getDefault().register(this);
        bindViews();
        readIntentExtras();
        umengShare = new UmengUtil(this, shareType);

        applyShareParams();

        bindShareButtons();

        shareIfMediaPreset();

        rootLayout = (LinearLayout) findViewById(R.id.ll_shared);
        // Consuming every touch that lands on the panel keeps it from reaching onTouchEvent, which
        // closes the activity.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Called only for touches no view consumed, which here means touches outside the panel's root
     * layout, so tapping around the panel dismisses it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * Each setter runs only for an extra that was present, so missing extras leave UmengUtil's own
     * values untouched.
     */
    private void applyShareParams() {
        // UmengUtil holds these under its own names; ShareReport sends them as tutor_record_id
        // (luckMoney), message_id (startTime), activity_id, post_id (topicId) and share_from (rank).
        if (tutorRecordId != -1) {
            umengShare.setLuckMoney(tutorRecordId);
        }
        if (messageId != -1) {
            umengShare.setStartTime(messageId);
        }

        if (encryptedQuestionId != -1) {
            umengShare.setActivityId(encryptedQuestionId);
        }

        if (postId != -1) {
            umengShare.setTopicId(postId);
        }

        if (fromType != -1) {
            umengShare.setRank(fromType);
        }
    }


    /**
     * Below API 19 nothing changes. From 19 on, the status bar is made translucent and tinted with
     * the transparent color resource, so the panel's background shows behind it.
     */
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.setStatusBarTranslucent(true);
            StatusBarTintManager tintManager = new StatusBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.transparent);
        }
    }

    @TargetApi(19)
    private void setStatusBarTranslucent(boolean makeTranslucent) {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The flag is set with OR and cleared with AND-NOT so the window's other flag bits are
        // kept.
        if (makeTranslucent) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        } else {
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        window.setAttributes(attributes);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to UmengUtil.handleSsoResult first, and the panel then closes whatever
        // the request or result code was.
        umengShare.handleSsoResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus stops delivering FinishScreensEvent
        // to a destroyed panel.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Bus handler. Posting a FinishScreensEvent closes every open share panel.
     */
    public void onEvent(FinishScreensEvent event) {
        finish();
    }

    /**
     * Does nothing without extras, leaving shareType, shareParams and shareMedia null.
     */
    private void readIntentExtras() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Only the first present key among CONTENT, CONTENT_ANONYMOUS and LUCKMONEY_CONSUM
            // applies. The FROM_QUESTION_* checks below are independent and run after it, so their
            // text or hidden views override it.
            if (extras.containsKey("CONTENT")) {
                String content = extras.getString("CONTENT");
                SpannableString highlightedContent = new SpannableString(content);
                // Characters 9 to 13 turn red (the end index 14 is exclusive), so CONTENT must be
                // at least 14 characters long or setSpan throws.
                highlightedContent.setSpan(new ForegroundColorSpan(Color.RED), 9, 14, 0);
                contentView.setText(highlightedContent);
            } else if (extras.containsKey("CONTENT_ANONYMOUS")) {
                String content = extras.getString("CONTENT_ANONYMOUS");
                contentView.setText(content);
            } else if (extras.containsKey("LUCKMONEY_CONSUM")){
                contentView.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
            }
            if(extras.containsKey("FROM_QUESTION_DISCUS")) {
                contentView.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
            }
            if (extras.containsKey("FROM_QUESTION_DISCUS_ADOPTED")){
                String content = extras.getString("TEXT");
                SpannableString highlightedContent = new SpannableString(content);
                // Same highlight rule with characters 18 to 22, so TEXT must be at least 23
                // characters long.
                highlightedContent.setSpan(new ForegroundColorSpan(Color.RED), 18, 23, 0);
                contentView.setText(highlightedContent);
                bottomView.setVisibility(View.GONE);
            }
            if (extras.containsKey("FROM_QUESTION_DETAIL")) {
                String content = extras.getString("TEXT");
                contentView.setText(content);
                bottomView.setVisibility(View.GONE);
            }

            // An empty or missing TITLE keeps the title from the layout.
            String title = extras.getString("TITLE");
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }

            shareTitle = extras.getString(KEY_TITLE);
            shareContent = extras.getString(KEY_CONTENT);
            shareUrl = extras.getString(KEY_URL);

            // getSerializable returns null for a missing key, which casts without error; only a
            // value of another type throws and falls back to SHARE.
            try {
                shareType = (UmengUtil.SHARE_TYPE) extras.getSerializable(KEY_TYPE);
            } catch (Exception e) {
                shareType = UmengUtil.SHARE_TYPE.SHARE;
            }

            tutorRecordId = extras.getLong(KEY_TUTOR_RECORD_ID, -1);
            messageId = extras.getLong(KEY_MESSAGE_ID, -1);
            encryptedQuestionId = extras.getInt(KEY_ACTIVITY_ID, -1);
            postId = extras.getLong(KEY_POST_ID, -1);
            fromType = extras.getInt(KEY_FROM, -1);
            try {
                shareMedia = (SHARE_MEDIA) extras.getSerializable(KEY_WITHOUT_ACTIVITY);
            } catch (Exception e) {
                shareMedia = null;
            }
            // An empty or absent URL falls back to the umeng_share_target_url string resource.
            if (TextUtils.isEmpty(shareUrl)) {
                shareUrl = getResources().getString(R.string.umeng_share_target_url);
            }

            String imagePath = extras.getString(KEY_IMAGE_PATH);
            String imageUrl = extras.getString(KEY_IMAGE_URL);

            // Image sources are tried in order: local path, then remote URL, then a drawable id
            // from KEY_IMAGE_RES that defaults to pic_for_share_logl. All three branches build
            // ShareContent from the same title, content and URL.
            if (!TextUtils.isEmpty(imagePath)) {
                shareImage = new UMImage(this, imagePath);
                shareParams = new UmengUtil.ShareContent(shareTitle, shareImage, shareContent, shareUrl);
            } else if (!TextUtils.isEmpty(imageUrl)) {
                shareImage = new UMImage(this, imageUrl);
                shareParams = new UmengUtil.ShareContent(shareTitle, shareImage, shareContent, shareUrl);
            } else {
                shareImage = new UMImage(this, extras.getInt(KEY_IMAGE_RES, R.drawable.pic_for_share_logl));
                shareParams = new UmengUtil.ShareContent(shareTitle, shareImage, shareContent, shareUrl);
            }
        }
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tvSharePannelTitle);

        contentView = (TextView) findViewById(R.id.tvSharePannelContent);
        bottomView = (TextView)findViewById(R.id.tvSharePannelBottom);
        setupStatusBar();
    }

    private void bindShareButtons() {

        // The callback only records the channel as the activity result for the caller; it does not
        // close the panel.
        if (umengShare != null) {
            umengShare.setListener(new UmengUtil.ShareCallback() {

                @Override
                public void onShareResult(int channelId) {
                    Intent result = new Intent();
                    result.putExtra("channel", channelId);
                    setResult(RESULT_CHANNEL_CODE, result);
                }

                @Override
                public void onShareFinished() {

                }
            });
        }

        qqLayout = (LinearLayout) findViewById(R.id.llSharePannelQQ);
        // Each row shares shareParams to its own platform, and only when both the UmengUtil
        // instance and the parameters exist.
        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (umengShare != null && shareParams != null)
                    umengShare.share(SHARE_MEDIA.QQ, shareParams);
            }
        });

        qzoneLayout = (LinearLayout) findViewById(R.id.llSharePannelQZone);
        qzoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (umengShare != null && shareParams != null)
                    umengShare.share(SHARE_MEDIA.QZONE, shareParams);
            }
        });

        weixinLayout = (LinearLayout) findViewById(R.id.llSharePannelWeixin);
        weixinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (umengShare != null && shareParams != null)
                    umengShare.share(SHARE_MEDIA.WEIXIN, shareParams);
            }
        });

        weixinCircleLayout = (LinearLayout) findViewById(R.id.llSharePannelWeixinCircle);
        weixinCircleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (umengShare != null && shareParams != null)
                    umengShare.share(SHARE_MEDIA.WEIXIN_CIRCLE, shareParams);
            }
        });
    }

    /**
     * Auto-share path for a preset platform, running the same action as tapping its row.
     * callOnClick exists only from API 15, so older devices call share directly with the same null
     * checks.
     */
    private void shareIfMediaPreset() {
        if (shareMedia != null) {
            switch (shareMedia) {
                case QQ:
                    if (android.os.Build.VERSION.SDK_INT >= 15)
                        qqLayout.callOnClick();
                    else {
                        if (umengShare != null && shareParams != null)
                            umengShare.share(SHARE_MEDIA.QQ, shareParams);
                    }
                    break;
                case QZONE:
                {
                    if (android.os.Build.VERSION.SDK_INT >= 15)
                        qzoneLayout.callOnClick();
                    else {
                        if (umengShare != null && shareParams != null)
                            umengShare.share(SHARE_MEDIA.QZONE, shareParams);
                    }
                }
                    break;
                case WEIXIN:
                    if (android.os.Build.VERSION.SDK_INT >= 15)
                        weixinLayout.callOnClick();
                    else {
                        if (umengShare != null && shareParams != null)
                            umengShare.share(SHARE_MEDIA.WEIXIN, shareParams);
                    }
                    break;
                case WEIXIN_CIRCLE:
                    if (android.os.Build.VERSION.SDK_INT >= 15)
                        weixinCircleLayout.callOnClick();
                    else {
                        if (umengShare != null && shareParams != null)
                            umengShare.share(SHARE_MEDIA.WEIXIN_CIRCLE, shareParams);
                    }
                    break;
                // Other SHARE_MEDIA values have no row here and are ignored.
                default:
                    break;
            }
        }
    }

}
