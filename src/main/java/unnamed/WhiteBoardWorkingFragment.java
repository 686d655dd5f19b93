/*
 * Drives the working screen of a live whiteboard session: it renders strokes, texts and images
 * received from the socket layer onto stacked board views, and forwards the user's own strokes
 * back to the hosting activity. It also manages the toolbars, the billing timer or countdown,
 * one-time tips, canned replies and queued face animations. Views are looked up from the activity
 * window in onActivityCreated, which sets viewCreated; most UI methods check that flag or a null
 * view, so calls arriving earlier only record state, which onActivityCreated then replays.
 * checkIdleTimeout and refreshTimeText act only when called from outside.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.AFTWhiteBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WBBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.view.FrameAnimationImageView;
import com.obtezo.zuoyeshenqi.afanti.view.WhiteBoardImageView;
import com.obtezo.zuoyeshenqi.afanti.view.WhiteBoardTextView;
import com.obtezo.zuoyeshenqi.afanti.view.TutorWhiteBoardView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardPageData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhiteBoardWorkingFragment extends WhiteBoardBaseFragment implements TutorWhiteBoardView.LineFinishedListener {

    /**
     * Idle time in milliseconds before the toolbars auto-hide; checkIdleTimeout uses 10000 instead
     * while in initial mode with no timer running.
     */
    private static final int DEFAULT_IDLE_DELAY = 5000;

    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton photoButton;
    private ImageButton cannedRepliesButton;
    private ImageButton penButton;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    private TextView timeTextView;

    private TutorWhiteBoardView drawView;

    protected WhiteBoardTextView textBoard;

    protected WhiteBoardImageView imageBoard;

    private ImageView drawImageView;

    private TextView titleTextView;

    private TextView chargesTipView, cameraTipView, toolbarTipView;
    private ListView repliesList;

    /**
     * True until the user first zooms in or the toolbars first auto-hide; it selects the longer
     * idle delay.
     */
    private boolean initialMode;
    private boolean toolbarHidden;
    /**
     * Time of the last pen, back or toolbar-show action; checkIdleTimeout measures inactivity from
     * it.
     */
    private long lastActionTime;
    /**
     * Single taps within 500 ms of the last accepted tap are dropped using this.
     */
    private long lastTapTime;
    /**
     * Limits hideCannedReplies to one slide-out per 500 ms.
     */
    private long lastRepliesAnimTime;


    private boolean timerStarted = false;
    private boolean countdownActive = false;
    /**
     * Countdown length in seconds from startCountdown; -1 until one starts.
     */
    private int countdownSeconds = -1;
    /**
     * Start of the billing timer on the System.currentTimeMillis clock; subtracted from the
     * current or pause time to get elapsed time.
     */
    private long timerBaseTime;
    private long countdownStart;
    /**
     * Non-zero means paused: the timer freezes at this time, and the countdown label gains a
     * paused tag while it keeps counting.
     */
    private long pauseTime;

    /**
     * Set at the end of onActivityCreated; UI methods that touch looked-up views do nothing until
     * then.
     */
    private boolean viewCreated = false;
    /**
     * Last reported teacher presence, kept so onActivityCreated can show the right tip when
     * presence was reported before the views existed.
     */
    private boolean teacherJoined = false;

    // the original image, drawn by drawOrigImage
    private String origImageUrl;
    private boolean origImageIsWeb;

    private View repliesHeader;

    private RelativeLayout reconnectLayout;

    private WhiteboardReplyAdapter cannedRepliesAdapter;

    private ViewStub repliesStub;

    private Handler handler = new Handler();
    /**
     * Retries setTeacherJoined every second with the latest value until noTeacherTipView is found;
     * onPause removes any pending retry.
     */
    private Runnable teacherJoinRunnable = new Runnable() {
        @Override
        public void run() {
            setTeacherJoined(teacherJoined);
        }
    };

    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:ss");
    /**
     * Kept so setDtpMode can be called before drawView exists and still take effect in
     * onActivityCreated.
     */
    private boolean dtpMode = false;

    public WhiteBoardWorkingFragment() {
        super();

        AppLog.logError("SIP", "workingfragment()=" + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        return inflater.inflate(
                R.layout.fragment_wb_working, container, false);
    }

    public void setPauseTime(long time){
        pauseTime = time;
    }

    public void startTimer(final long baseTime){
        // nothing to do in subject tutor mode
        if (selectedType != WhiteBoardSocketModel.WhiteBoardType.SubjectTutor){
            // The UI runs only on the first start and only once views exist; otherwise
            // onActivityCreated shows toolbars and time itself, because timerStarted is set below
            // regardless.
            if (!timerStarted && super.getActivity() != null && viewCreated) {
                super.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToolbars();
                        refreshTimeText();
                        hideChargesTip();
                        ToastUtils.show("答疑开始计时");
                    }
                });
            }
            timerStarted = true;
            timerBaseTime = baseTime;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(teacherJoinRunnable);
    }

    /**
     * Switches the time label to a countdown of the given seconds measured from now; while
     * countdownActive the elapsed timer is not shown. Nothing happens in SubjectTutor mode.
     */
    public void startCountdown(final int seconds)
    {
        // nothing to do in subject tutor mode
        if (selectedType != WhiteBoardSocketModel.WhiteBoardType.SubjectTutor){
            countdownSeconds = seconds;
            countdownActive = true;
            countdownStart = System.currentTimeMillis();
            // Unlike startTimer, this shows the toolbars and toast on every call made after the
            // views exist.
            if (viewCreated) {
                super.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToolbars();
                        hideChargesTip();
                        refreshTimeText();
                        ToastUtils.show("您即将欠费，答疑还剩" + countdownSeconds + "秒");
                    }
                });
            }
        }
    }

    /**
     * Picks one of three labels: countdown remaining, elapsed timer, or not-started text (left
     * unchanged for BookingCourse). The label is selected during a countdown and while the timer
     * is paused.
     */
    public void refreshTimeText() {
        if (viewCreated && selectedType != WhiteBoardSocketModel.WhiteBoardType.SubjectTutor) {
            if (countdownActive) {
                // Adding 500 ms rounds to the nearest second: a 30 s countdown with 10200 ms
                // elapsed gives 30000 - 10200 + 500 = 20300, shown as 20 seconds.
                long countdownMills = countdownSeconds*1000 - (System.currentTimeMillis() - countdownStart) + 500;
                long remainingSecs = countdownMills/1000;
                // Once the countdown has run out the label stays at 0 instead of going negative.
                if (remainingSecs < 0)
                    remainingSecs = 0;
                timeTextView.setText(pauseTime > 0 ? "您即将欠费，答疑还剩" + remainingSecs + "秒 (已暂停)" : "您即将欠费，答疑还剩" + remainingSecs + "秒");
                timeTextView.setSelected(true);
            } else {
                if (timerStarted) {
                    // While paused the elapsed time is measured up to pauseTime, so the shown
                    // duration stops advancing.
                    long deltaTime = (pauseTime > 0 ? pauseTime : System.currentTimeMillis()) - timerBaseTime;

                    timeTextView.setText(pauseTime > 0 ? formatDuration(deltaTime) + " (已暂停)" : formatDuration(deltaTime));

                    timeTextView.setSelected(pauseTime > 0);
                } else {
                    if (selectedType != WhiteBoardSocketModel.WhiteBoardType.BookingCourse)
                        timeTextView.setText("未开始计时");
                    timeTextView.setSelected(false);
                }
            }
        }
    }

    /**
     * Views come from the activity window, so the hosting activity must be a WBBaseActivity
     * (AFTWhiteBoardActivity or WhiteBoardBaseActivity) that contains all these ids.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        zoomInButton = (ImageButton) getActivity().findViewById(R.id.wb_btn_zoom_in);
        zoomOutButton = (ImageButton) getActivity().findViewById(R.id.wb_btn_zoom_out);
        photoButton = (ImageButton) getActivity().findViewById(R.id.wb_btn_photo);
        cannedRepliesButton = (ImageButton) getActivity().findViewById(R.id.wb_btn_canned_replies);
        penButton = (ImageButton) getActivity().findViewById(R.id.wb_btn_pen);
        topBar = (RelativeLayout) getActivity().findViewById(R.id.wb_top_bar);
        bottomBar = (RelativeLayout) getActivity().findViewById(R.id.wb_bottom_bar);
        timeTextView = (TextView) getActivity().findViewById(R.id.wb_tv_time);
        drawView = (TutorWhiteBoardView) getActivity().findViewById(R.id.wb_draw_view);
        drawImageView = (ImageView) getActivity().findViewById(R.id.wb_draw_imageview);
        titleTextView = (TextView) getActivity().findViewById(R.id.wb_working_title_tv);
        imageBoard = (WhiteBoardImageView) getActivity().findViewById(R.id.wb_image_view);
        textBoard = (WhiteBoardTextView) getActivity().findViewById(R.id.wb_text_view);
        repliesStub = (ViewStub) getActivity().findViewById(R.id.whiteboard_replies_layout);
        // Inflated unattached; it becomes the list header the first time the canned replies are
        // shown.
        repliesHeader = LayoutInflater.from(getActivity()).inflate(R.layout.item_replies_header_layout, null);
        chargesTipView = (TextView) getActivity().findViewById(R.id.wb_bottom_charges_tip);
        cameraTipView = (TextView) getActivity().findViewById(R.id.wb_bottom_camera_tip);
        toolbarTipView = (TextView) getActivity().findViewById(R.id.wb_bottom_toolbar_tip);

        noTeacherTipView = (TextView) getActivity().findViewById(R.id.tv_no_teacher_tip);
        reconnectLayout = (RelativeLayout) getActivity().findViewById(R.id.wb_reconnectlayout);
        networkTipView = (TextView) getActivity().findViewById(R.id.wb_too_bad_network);
        faceView = (FrameAnimationImageView) getActivity().findViewById(R.id.iv_face);
        // consume all touches so the views below do not receive them
        reconnectLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Draws any original image recorded by setOrigImage before the views existed.
        drawOrigImage();

        // initialize some stuff
        initialMode = true;
        toolbarHidden = false;
        // Drawing starts enabled, matching the pen button's selected state.
        penButton.setSelected(true);

        WBBaseActivity activity = (WBBaseActivity) super.getActivity();

        // initialize title text
        titleTextView.setText(activity.getConnectInfo().teacherInfo.getDisplayName());

        // set the listener to notify the activity when a stoke is finished
        drawView.setLineFinishedListener(this);
        // set the dtp mode state
        drawView.setDtpMode(dtpMode);

        // button listeners
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zooming in ends the initial mode and clears the toolbars and both one-time tips.
                initialMode = false;
                hideToolbars();
                hideCameraTip();
                hideToolbarTip();
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToolbars();
            }
        });

        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each pen toggle counts as activity, postponing the idle auto-hide.
                lastActionTime = System.currentTimeMillis();

                penButton.setSelected(!penButton.isSelected());

                if (penButton.isSelected()) {
                    drawView.setTouchDrawEnable(true);
                } else {
                    drawView.setTouchDrawEnable(false);
                }
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Image mode is flagged on the AFT host before the camera opens; the result
                // returns to the activity under request code 196.
                if (getActivity() instanceof AFTWhiteBoardActivity) {
                    ((AFTWhiteBoardActivity)getActivity()).setImageMode(true);
                }
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("FROM_WHERE", CameraActivity.FROM_WHITEBOARD);
                getActivity().startActivityForResult(intent, 196);

                hideCameraTip();
            }
        });

        cannedRepliesButton.setOnClickListener(cannedRepliesClick);

        Button backBtn = (Button)getActivity().findViewById(R.id.wb_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastActionTime = System.currentTimeMillis();
                handleBack();
            }
        });

        // Inactivity is measured from the moment the views are ready.
        lastActionTime = System.currentTimeMillis();
        viewCreated = true;

        // Replays a timer or countdown started before the views existed.
        if (timerStarted || countdownActive) {
            showToolbars();
            refreshTimeText();
        }

        // One remind text drives all three tips: empty text may show the camera tip, non-empty
        // text may show the charges and toolbar tips.
        String chargesTip = activity.getConnectInfo().tutorInfo.redPacketRemind;

        updateChargesTip(chargesTip);
        updateCameraTip(chargesTip);
        updateToolbarTip(chargesTip);

        // The no-teacher tip applies only to SubjectTutor and BookingCourse sessions; it follows
        // teacherJoined as last reported, with its own text for bookings.
        if(selectedType != WhiteBoardSocketModel.WhiteBoardType.SubjectTutor && selectedType!= WhiteBoardSocketModel.WhiteBoardType.BookingCourse){
            noTeacherTipView.setVisibility(View.GONE);
        } else {
            if(teacherJoined){
                noTeacherTipView.setVisibility(View.GONE);
            } else {
                noTeacherTipView.setVisibility(View.VISIBLE);
            }

            if(selectedType== WhiteBoardSocketModel.WhiteBoardType.BookingCourse){
                noTeacherTipView.setText("老师暂未进入课堂,耐心等待哦~");
            }
        }


    }

    /**
     * Stores presence and updates the tip; if the views are not looked up yet it retries in one
     * second through teacherJoinRunnable, which rereads the latest teacherJoined.
     */
    public void setTeacherJoined(boolean joined){
        teacherJoined = joined;

        if (noTeacherTipView != null ){
            if(joined){
                noTeacherTipView.setVisibility(View.GONE);
            } else {
                noTeacherTipView.setVisibility(View.VISIBLE);
            }
        } else {
            handler.postDelayed(teacherJoinRunnable,1000);
        }
    }

    /**
     * While the bars are hidden the zoom-out button stands in for them as a way back, besides a
     * tap or back.
     */
    private void hideToolbars() {
        if (viewCreated) {
            zoomOutButton.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            toolbarHidden = true;
        }
    }

    /**
     * Showing counts as activity, so the idle delay restarts from now.
     */
    public void showToolbars() {
        if (viewCreated) {
            lastActionTime = System.currentTimeMillis();

            zoomOutButton.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);

            toolbarHidden = false;
        }
    }

    /**
     * While visible, this layout swallows every touch (see onActivityCreated), so the board below
     * cannot be used.
     */
    public void showReconnectLayout() {
        reconnectLayout.setVisibility(View.VISIBLE);
    }

    public void hideReconnectLayout() {
        reconnectLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides toolbars and tips once now minus lastActionTime reaches the delay: 10000 ms in initial
     * mode with no timer, otherwise 5000 ms. With the timer running, a last action at t and a call
     * at t+5000 hides them. Does nothing while already hidden.
     */
    public void checkIdleTimeout(long now) {
        // check the zoom state
        if (!toolbarHidden) {
            int delay = initialMode && !timerStarted ? 10000 : DEFAULT_IDLE_DELAY;

            if (now - lastActionTime >= delay)
            {
                hideToolbars();
                initialMode = false;
                hideCameraTip();
                hideToolbarTip();
            }
        }
    }

    /**
     * Turns milliseconds into mm:ss, or h:mm:ss from one hour: 125000 gives 02:05, and 3725000
     * gives 3725 s = 1 h 2 min 5 s, shown as 1:02:05. Sub-second parts are truncated.
     */
    private String formatDuration(long deltaTime) {
        deltaTime /= 1000;
        long h = deltaTime / 3600;
        long deltaSec = deltaTime % 3600;
        long m = deltaSec / 60;
        long s = deltaSec % 60;

        return h == 0 ? String.format("%02d:%02d", m, s) : String.format("%d:%02d:%02d", h, m, s);
    }


    /**
     * Steps the voice-call stream volume by one notch and shows the system volume UI; skipped
     * while detached.
     */
    private void adjustVolume(boolean up) {
        if (getActivity() != null) {
            final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, up ? AudioManager.ADJUST_RAISE
                        : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    public void volumeUp() {
        adjustVolume(true);
    }

    public void volumeDown() {
        adjustVolume(false);
    }

    /**
     * Maps a ringer mode to its constant name; any other value maps to a fixed fallback string.
     */
    private String ringerModeName(int ringMode) {
        String name;
        switch (ringMode) {
            case AudioManager.RINGER_MODE_SILENT:
                name = "RINGER_MODE_SILENT";
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                name = "RINGER_MODE_VIBRATE";
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                name = "RINGER_MODE_NORMAL";
                break;
            default:
                name = "ringMode wrong";
        }

        return name;
    }

    /**
     * Strokes are dropped if the draw view has not been looked up yet.
     */
    public void drawLine(WhiteBoardSocketData.WBMessageLineDetail line) {
        AppLog.logError("SIP", "drawline workingfragment()=" + this);
        if (drawView != null)
            drawView.drawLine(line);
    }

    /**
     * Texts are dropped while detached or before lookup.
     */
    public void drawText(WhiteBoardSocketData.WBMessageTextDetail textDetail){
        AppLog.logError("SIP", "drawText workingfragment()=" + this);
        if (getActivity() != null && textBoard != null) {
            textBoard.addText(textDetail);
        }
    }

    /** records the original image as a web image, drawn later by drawOrigImage */
    public void setOrigImage(String url) {
        AppLog.logError("SIP", "@@@ setOrigImage, frgement=" + this + ", url = " + url);
        setOrigImage(url, true);
    }

    /**
     * Only records the source; nothing is drawn until drawOrigImage runs, which onActivityCreated
     * does.
     */
    public void setOrigImage(String url, boolean isWebImage) {
        AppLog.logError("SIP", "@@@ setOrigImage#2, frgement=" + this + ", url = " + url + ", isWebImage=" + isWebImage);
        origImageUrl = url;
        origImageIsWeb = isWebImage;
    }

    /** draw the origImage to the image board */
    public void drawOrigImage() {
        AppLog.logError("SIP", "@@@ drawOrigImage, frgement=" + this + ", url = " + origImageUrl);
        if (origImageUrl != null && origImageUrl.length() > 0 && getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The original image gets a rect at the origin, 0.618 of the screen width by the full
            // height: a 1080 x 1920 screen gives 0 to 667.44 by 0 to 1920.
            float w = (float)(metrics.widthPixels  * 0.618);
            float h = metrics.heightPixels;

            RectF rect = new RectF(0, 0, w+0, h+0);
            AppLog.logError("SIP", "orig image rect=" + rect);
            drawImage(new WhiteBoardSocketData.WBMessageImageDetail("QuestionImage",origImageUrl,rect,0.0F), origImageIsWeb);
        }
    }

    /**
     * Images from the socket are treated as web URLs.
     */
    public void drawImage(WhiteBoardSocketData.WBMessageImageDetail detail) {
        drawImage(detail, true);
    }

    /**
     * Web images try the memory cache first, then load asynchronously and are set when loading
     * completes; failed or cancelled loads leave the board unchanged. Local images are decoded
     * synchronously from the file path, and BitmapFactory returns null for a file it cannot
     * decode.
     */
    public void drawImage(final WhiteBoardSocketData.WBMessageImageDetail detail, boolean isWebImage) {
        AppLog.logError("SIP", "drawImage workingfragment()=" + this + ", url=" + detail.url + ", rect = " + detail.rect);
        if (getActivity() != null && imageBoard != null) {
            if (isWebImage) {
                String cacheKey = BitmapUtil.findMemoryCacheKey(detail.url, null);
                if (!TextUtils.isEmpty(cacheKey)) {
                    Bitmap bitmap = BitmapUtil.getFromMemoryCache(cacheKey);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        imageBoard.setImage(detail, bitmap);
                        return;
                    }
                }

                // An empty URL sets a null image for this detail instead of starting a load.
                if (TextUtils.isEmpty(detail.url)) {
                    imageBoard.setImage(detail, null);
                    return;
                }

                // Full-size (no scaling) RGB_565 bitmaps, cached in memory and on disk.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.NONE)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                ImageLoader.getInstance().loadImage(detail.url, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        imageBoard.setImage(detail, bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(detail.url);
                imageBoard.setImage(detail, bitmap);
            }
        }
    }

    /**
     * Clears strokes and text; the image board is left for the caller, as refreshCanvas does.
     */
    public void clearBoard () {
        drawView.clearScreen();
        textBoard.clearAll();
    }

    public void onLayoutReady(boolean orientationChanged) {
        if (orientationChanged) {
            resizeDrawImageView();
        }
    }

    /**
     * Sizes the image view to 0.618 of the draw view width (1000 px gives 618), once only and only
     * after the draw view has been measured.
     */
    private void resizeDrawImageView() {
        int drawViewWidth = drawView.getWidth();
        int drawViewHeight = drawView.getHeight();

        if (drawViewWidth > 0 && drawViewHeight > 0 && !layoutAdjusted)  {
            ViewGroup.LayoutParams param = drawImageView.getLayoutParams();
            param.width = (int)(drawViewWidth * 0.618);
            drawImageView.setLayoutParams(param);
            layoutAdjusted = true;
        }
    }

    /**
     * True for silent or vibrate mode.
     */
    private boolean isRingerNotNormal() {
        AudioManager audioManager =(AudioManager) (getActivity().getSystemService(Context.AUDIO_SERVICE));
        int currentMode = audioManager.getRingerMode();
        return (currentMode != AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * Stored for onActivityCreated and applied at once if the draw view already exists.
     */
    public void setDtpMode(boolean dtpMode) {
        this.dtpMode = dtpMode;
        if (drawView != null) {
            drawView.setDtpMode(dtpMode);
        }
    }

    /**
     * Forwards a locally drawn stroke to the host: a WhiteBoardBaseActivity or an AFTWhiteBoardActivity.
     */
    @Override
    public void onLineFinished(WhiteBoardSocketData.WBMessageLineDetail line) {
        AppLog.logError("SIP", "onLineFinished, workingfragment=" + this);
        // A host that is not a WhiteBoardBaseActivity is cast to AFTWhiteBoardActivity, so the
        // host has to be one of the two.
        if (super.getActivity() instanceof WhiteBoardBaseActivity) {
            ((WhiteBoardBaseActivity) super.getActivity()).sendLine(line);
        } else {
            ((AFTWhiteBoardActivity) super.getActivity()).sendLine(line);
        }
    }

    @Override
    public void onDtpLineSent() {
        // Flushes the host's socket after a stroke is sent in dtp mode, under the same two-host
        // rule as onLineFinished.
        AppLog.logError("SIP", "notifyTcpLineFinished, workingfragment=" + this);
        if (super.getActivity() instanceof WhiteBoardBaseActivity) {
            ((WhiteBoardBaseActivity) super.getActivity()).flushSocket();
        } else {
            ((AFTWhiteBoardActivity) super.getActivity()).flushSocket();
        }
    }

    @Override
    public void onSingleTap() {
        // Taps within 500 ms of the last accepted tap are ignored.
        if (System.currentTimeMillis() - lastTapTime < 500)
            return;

        lastTapTime = System.currentTimeMillis();

        // Both bars gone counts as hidden: a tap then shows them, otherwise hides them, and any
        // open reply list slides out.
        boolean hidden = topBar.getVisibility() == View.GONE && bottomBar.getVisibility() == View.GONE;

        if (hidden) {
            toggleToolbars();
        } else {
            hideToolbars();
        }
        hideCannedReplies();
    }

    private void toggleToolbars() {
        showToolbars();
    }

    // Back button has been pressed, handle it here
    @Override
    public void performBack() {
        AppLog.logError("SIP", "onBackPressed, workingfragment=" + this);
        handleBack();
    }

   /**
    * Back first restores hidden toolbars; only when the toolbars are showing does it pass to the
    * host's remind handling.
    */
   public void handleBack() {
        if (toolbarHidden) {
            showToolbars();
        } else {
            WBBaseActivity activity = ((WBBaseActivity) getActivity());
            activity.handlePackageRemind(2, null);
        }
    }

    /**
     * Only in OneToOne sessions: the charges tip shows while the timer has not started and the tip
     * text is non-empty.
     */
    public void updateChargesTip(String tip) {
        if (viewCreated && selectedType == WhiteBoardSocketModel.WhiteBoardType.OneToOne) {
            if (timerStarted || TextUtils.isEmpty(tip)) {
                hideChargesTip();
            } else {
                chargesTipView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shown at most once, as recorded in preferences when it is shown, and only when there is no
     * remind text outside SubjectTutor mode.
     */
    private void updateCameraTip(String tip) {
        if (TextUtils.isEmpty(tip) && selectedType != WhiteBoardSocketModel.WhiteBoardType.SubjectTutor) {
            if (!AppPreferences.getInstance().getBoolean("is_show_camera_tip", false)) {
                cameraTipView.setVisibility(View.VISIBLE);
                AppPreferences.getInstance().putBoolean("is_show_camera_tip", true).applyChanges();
            }
        }
    }

    /**
     * Shown at most once, as recorded in preferences, and only when remind text exists.
     */
    private void updateToolbarTip(String tip) {
        if (!TextUtils.isEmpty(tip)) {
            if (!AppPreferences.getInstance().getBoolean("is_show_toolbar_tip", false)) {
                toolbarTipView.setVisibility(View.VISIBLE);
                AppPreferences.getInstance().putBoolean("is_show_toolbar_tip", true).applyChanges();
            }
        }
    }

    /**
     * Each hide helper does nothing before the views exist, so callbacks that run early never
     * reach the unset view fields.
     */
    private void hideChargesTip() {
        if (viewCreated && chargesTipView.getVisibility() == View.VISIBLE) {
            chargesTipView.setVisibility(View.GONE);
        }
    }

    private void hideCameraTip() {
        if (viewCreated && cameraTipView.getVisibility() == View.VISIBLE) {
            cameraTipView.setVisibility(View.GONE);
        }
    }

    private void hideToolbarTip() {
        if (viewCreated && toolbarTipView.getVisibility() == View.VISIBLE) {
            toolbarTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A failure while releasing board resources, such as the NullPointerException from views
        // never looked up, is printed and swallowed so destruction completes.
        try {
            imageBoard.resetHolder();
            textBoard.clearBlocks();
            drawView.releaseCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the click until the slide-out ends, so clicks while the list shows or slides out
     * are ignored.
     */
    private volatile boolean repliesShowing = false;
    /**
     * On first use this inflates the stub, adds the header and builds the adapter from the host's
     * replies or the built-in array; later clicks reuse both, so the reply list stays as first
     * shown.
     */
    private View.OnClickListener cannedRepliesClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!repliesShowing) {
                repliesShowing = true;
                if (repliesList == null) {
                    repliesStub.inflate();
                    repliesList = (ListView) getActivity().findViewById(R.id.whiteboard_replies_lstView);
                    repliesList.addHeaderView(repliesHeader);
                }
                List<String> cannedReplies = null;
                if (getActivity() instanceof WhiteBoardBaseActivity) {
                    cannedReplies = ((WhiteBoardBaseActivity) getActivity()).getCannedReplies();
                } else if(getActivity() instanceof WBBaseActivity){
                    cannedReplies = ((AFTWhiteBoardActivity)getActivity()).getCannedReplies();
                }
                if(cannedReplies == null){
                    cannedReplies = Arrays.asList(getResources().getStringArray(R.array.canned_replies));
                }
                if (cannedRepliesAdapter == null) {
                    cannedRepliesAdapter = new WhiteboardReplyAdapter(getActivity(), cannedReplies);
                    repliesList.setAdapter(cannedRepliesAdapter);
                    repliesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // List positions include the header row, so the header count is
                            // subtracted to index the replies.
                            String text = cannedRepliesAdapter.getReply(position - repliesList.getHeaderViewsCount());
                            if (getActivity() instanceof WhiteBoardBaseActivity) {
                                ((WhiteBoardBaseActivity) getActivity()).sendTextInput(text);
                            } else if (getActivity() instanceof WBBaseActivity) {
                                ((AFTWhiteBoardActivity) getActivity()).sendTextMessage(text);
                            }

                            hideCannedReplies();
                        }
                    });
                }
                showCannedReplies();
            }
        }
    };

    /**
     * Slides from one parent width to the right into place; slideOutAnimation runs the reverse.
     */
    private TranslateAnimation slideInAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 1,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0
    );

    private TranslateAnimation slideOutAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 1,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0
    );

    /**
     * The list becomes visible when the 1000 ms slide-in starts.
     */
    private void showCannedReplies() {
        if (repliesList != null) {
            slideInAnimation.setDuration(1000);
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    repliesList.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            repliesList.startAnimation(slideInAnimation);
        }
    }

    private void hideCannedReplies() {
        long now = System.currentTimeMillis();

        // Calls within 500 ms of the last accepted one are ignored.
        if (now - lastRepliesAnimTime >= 500) {
            lastRepliesAnimTime = now;
            if (repliesList != null && repliesShowing) {
                slideOutAnimation.setDuration(500);
                slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // repliesShowing is reset only here, after the 500 ms slide-out.
                        repliesList.setVisibility(View.GONE);
                        repliesShowing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                repliesList.startAnimation(slideOutAnimation);
            }
        }
    }

    private TextView noTeacherTipView;

    /**
     * Limits resizeDrawImageView to one resize for the fragment's life.
     */
    private boolean layoutAdjusted = false;

    // ----- called by the SIP-generation screen (WhiteBoardBaseActivity) -----

    private TextView networkTipView;
    private FrameAnimationImageView faceView;
    /** Faces waiting to play; the head is the one playing. */
    private List<Integer> faceQueue = new ArrayList<>();
    /**
     * Set when a face starts playing and cleared when the queue empties; showFace starts playback
     * only while it is false.
     */
    private boolean faceAnimating = false;

    /**
     * Redraws the board from the stored page that is current now: image, then texts, then lines.
     */
    public void refreshCanvas() {
        if (drawView == null) {
            return;
        }
        // The current page is fetched or created before clearing, so the board is rebuilt only
        // from stored data.
        WhiteBoardPageData page = WhiteBoardDataManager.getOrCreatePage(WhiteBoardDataManager.getCurrentPage());
        clearBoard();
        // Without a stored image the image board is cleared explicitly, since clearBoard leaves
        // it.
        if (page.image != null) {
            drawImage(page.image);
        } else {
            imageBoard.clearImage();
        }
        for (WhiteBoardSocketData.WBMessageTextDetail text : page.texts) {
            drawText(text);
        }
        for (WhiteBoardSocketData.WBMessageLineDetail line : page.lines) {
            drawLine(line);
        }
    }

    /**
     * Faces 1 (hello), 2 (good job), 3 (right) and 4 (better) are played one after another;
     * other ids are dropped.
     */
    public void showFace(int faceId) {
        if (faceId > 0 && faceId <= 4 && faceView != null) {
            faceQueue.add(faceId);
            if (!faceAnimating) {
                playNextFace();
            }
        }
    }

    /**
     * Plays the queue head; id 1 takes the default case, the hello face.
     */
    private void playNextFace() {
        int resId;
        switch (faceQueue.get(0)) {
            case 2:
                resId = R.drawable.face_goodjob;
                break;
            case 3:
                resId = R.drawable.face_right;
                break;
            case 4:
                resId = R.drawable.face_better;
                break;
            default:
                resId = R.drawable.face_hello;
        }
        faceView.play(resId, new FrameAnimationImageView.AnimationCallback() {
            @Override
            public void onAnimationStart() {
                faceAnimating = true;
                faceView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd() {
                // The finished face is removed only at animation end, then the next one in the
                // queue plays straight away.
                faceQueue.remove(0);
                if (faceQueue.size() > 0) {
                    playNextFace();
                } else {
                    faceAnimating = false;
                    faceView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The poor-network tip stays hidden while the reconnect layout is up.
     */
    public void setPoorNetwork(boolean poor) {
        if (networkTipView == null) {
            return;
        }
        if (reconnectLayout.getVisibility() == View.VISIBLE) {
            networkTipView.setVisibility(View.GONE);
        } else {
            networkTipView.setVisibility(poor ? View.VISIBLE : View.GONE);
        }
    }

    // Voice call events: only logged, as the built screen leaves its voice callbacks empty.
    public void onCallConnected(int callState) {
        AppLog.logError("SIP", "onCallConnected, state=" + callState);
    }

    public void onCallMediaInfo(int callState, int code, int callId, int contactIndex) {
        AppLog.logError("SIP", "onCallMediaInfo, state=" + callState + ", code=" + code + ", call=" + callId);
    }

    public void onCallStatusChanged(int callState, int code) {
        AppLog.logError("SIP", "onCallStatusChanged, state=" + callState + ", code=" + code);
    }

    public void onCallHold(int callId, boolean hold) {
        AppLog.logError("SIP", "onCallHold, call=" + callId + ", hold=" + hold);
    }

    public void onCallEnd(int callId, boolean end) {
        AppLog.logError("SIP", "onCallEnd, call=" + callId + ", end=" + end);
    }

    public void onCallDisconnected() {
        AppLog.logError("SIP", "onCallDisconnected");
    }
}
