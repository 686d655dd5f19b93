/*
 * Base screen that wraps each subclass layout in a shared root holding a custom action bar and an
 * eye-protection overlay, and adds common behaviour around the lifecycle. onCreate builds the
 * layout first, because the status bar setup, skin refresh and keyboard listener all use views it
 * creates. Views inflated through onCreateView are registered with SkinManager when they carry
 * skin attributes, and are refreshed on start and on each skin change. A static counter shared by
 * all instances reports when the app comes to the foreground or goes to the background. Analytics,
 * a reusable progress dialog, a login callback, a delayed share animation and soft-keyboard
 * detection are offered to subclasses through hooks and public helpers.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.skin.entity.SkinAttrType;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.CustomActionBarView;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import unnamed.AppLog;
import unnamed.AppSettings;
import unnamed.AppStartupManager;
import unnamed.Analytics;
import unnamed.AnalyticsNameProvider;
import unnamed.DisplayUtils;
import unnamed.FinishScreensEvent;
import unnamed.EventBus;
import unnamed.HuyanConfig;
import unnamed.PreferenceStore;
import unnamed.RefreshEvent;
import unnamed.ScreenOrientation;
import unnamed.SkinAttr;
import unnamed.SkinAttrParser;
import unnamed.SkinChangeListener;
import unnamed.SkinManager;
import unnamed.SoftKeyboardResizer;
import unnamed.StatusBarTintManager;
import unnamed.StudyClockManager;
import unnamed.Subscribe;
import unnamed.ViewSkin;
import unnamed.AudioPlayManager;
import unnamed.AudioRecordManager;

public abstract class BackActionBarActivity extends FragmentActivity implements AnalyticsNameProvider, SkinChangeListener {

    /**
     * Shared by every instance in the process; the first tryLoadGlobeParams call clears it so
     * global parameters are fetched once.
     */
    static boolean globalParamsPending = true;

    /**
     * Number of instances between onStart and onStop across all subclasses; its change from 0 to 1
     * and from 1 to 0 drives the foreground and background hooks.
     */
    private static long activeCount = 0;

    /**
     * Layout inflated into the content frame by loadContent; a value of zero or less leaves the
     * frame empty.
     */
    protected abstract int getLayoutResId();

    protected RelativeLayout eyeProtectionLayout;
    private CustomActionBarView actionBar;

    private boolean destroyed;

    /**
     * Read once when the class is loaded, so a later change to the setting applies only in a new
     * process.
     */
    private static final boolean tdEnabled = AppSettings.getBoolean("TD_ENABLED",
            LeshangxueApplication.getGlobalContext());

    /**
     * Cleared by disableAnalytics; while false, onResume and onPause skip both page tracking
     * calls.
     */
    private boolean analyticsEnabled = true;

    /**
     * Called on whichever instance starts while no other instance is started.
     */
    protected void applicationDidEnterForeground() {
        // default does nothing
    }

    /**
     * Called on whichever instance stops last, leaving no instance started.
     */
    protected void applicationDidEnterBackground() {
        // default does nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: the status bar setup, the skin refresh and the keyboard listener all use
        // views that setContentView creates here.
        initLayout();
        tryLoadGlobeParams();
        initListen();
        initStatusBar();
        SkinManager.getInstance().addObserver(this);
        setSoftKeyboardListener();
    }

    private ProgressDialog progressDialog;

    private LoginCallback loginCallback;

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        LayoutInflater inflater = getLayoutInflater();
        View view = super.onCreateView(parent, name, context, attrs);
        try {
            if (name.contains(".")) {
                view = inflater.createView(name, "", attrs);
            } else {
                view = inflater.createView(name, "android.widget.", attrs);
            }
            Map<SkinAttrType, SkinAttr> viewAttrs = SkinAttrParser.parseSkinAttrs(attrs, context);
            if (!viewAttrs.isEmpty()) {
                injectSkin(view, viewAttrs);
            }
        } catch (Exception e) {
            AppLog.logVerbose("SKIN", e.toString());
        }

        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counts this instance as started; the 1 check fires only for the first started instance.
        activeCount += 1;
        if (1 == activeCount)
            applicationDidEnterForeground();
        // Applies a skin that was loaded while this screen was stopped.
        if (SkinManager.getInstance().isLoaded()) {
            SkinManager.getInstance().refreshViews(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (analyticsEnabled) {
            Analytics.startPage(this);
            if (tdEnabled) {
                TCAgent.onResume(this);
            }
        }

        // Read on every resume, so a switch changed on another screen shows here on return.
        boolean useEyesProtection = PreferenceStore.getBoolean(this, HuyanConfig.HUYAN_SWITCH_KEY, false);
        eyeProtectionLayout.setVisibility(useEyesProtection ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (analyticsEnabled) {
            Analytics.endPage(this);
            if (tdEnabled) {
                TCAgent.onPause(this);
            }
        }

        // Study time is saved on each pause, but only when the application's channel flag is set.
        if (LeshangxueApplication.isPpucChannel){
            StudyClockManager studyClockManager = StudyClockManager.getInstance(this);
            studyClockManager.saveStudyDuration();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        activeCount -= 1;
        if (0 == activeCount)
            applicationDidEnterBackground();
    }

    // Set to true at the end of onDestroy.
    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate and drops any pending share message so the
        // handler does not open a dialog for this destroyed screen.
        EventBus.getInstance().unregister(this);
        dismissProgress();
        shareHandler.removeMessages(MSG_SHARE_INDEX);
        AudioPlayManager.releaseAll();
        AudioRecordManager.releaseAll();
        SkinManager.getInstance().removeObserver(this);
        destroyed = true;
    }

    @Override
    public void onSkinChanged() {
        SkinManager.getInstance().refreshViews(this);
    }

    /**
     * 调用此方法让activity在输入法弹出时向上滑动
     */
    public void shouldInputMethodUp() {
        // The resizer is attached only on KitKat and later, the same versions that get the
        // translucent status bar in initStatusBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SoftKeyboardResizer.attach(this);
        }
    }

    /**
     * 处理ActionBar返回按钮点击回调方法
     */
    protected void onActionBarBackClick() {
        finish();
    }

    /**
     * 处理ActionBar标题点击回调方法
     */
    protected void onActionBarTitleClick() {
        finish();
    }

    /**
     * 处理右上角项目点击回调
     */
    protected void onActionBarRightItemClick(){

    }

    /**
     * Called right after the no-argument version with the clicked view; subclasses may override
     * either.
     */
    protected void onActionBarRightItemClick(View v) {

    }

    /**
     * 显示ActionBar并设置标题
     */
    public void setActionBarAsBack(String titleName) {
        if (null != actionBar) {
            actionBar.setVisibility(View.VISIBLE);
            actionBar.setTitle(titleName);
        }
    }

    public void setActionBarRightText(String rightText) {
        if (null != actionBar) {
            actionBar.setVisibility(View.VISIBLE);
            actionBar.setRightText(rightText);
        }
    }

    /**
     * The color string is passed unchanged to the action bar after the text is set and the bar
     * made visible.
     */
    public void setActionBarRightText(String rightText, String color) {
        setActionBarRightText(rightText);
        if (null != actionBar) {
            actionBar.setRightTextColor(color);
        }
    }

    public void setActionBarRightResId(int iconId){
        if (null!=actionBar){
            actionBar.setRightIcon(iconId);
        }
    }


    /**
     * 设置ActionBar右侧图标
     * @param bitmap 图标
     */
    public void setActionBarRightBitmap(Bitmap bitmap){
        if (null != actionBar) {
            actionBar.setRightIconBitmap(bitmap);
        }
    }

    public void hideActionBar() {
        if (null != actionBar && actionBar.getVisibility() == View.VISIBLE) {
            actionBar.setVisibility(View.GONE);
        }
    }

    public void showActionBar() {
        if (null != actionBar) {
            actionBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置StatusBarHoldView
     */
    public void setStatusBarHoldView(View holdView) {
        // Sets the placeholder height to the status bar height so content starts below the
        // translucent status bar; on older versions the height stays as laid out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = holdView.getLayoutParams();
            layoutParams.height = getStatusBarHeight();
            holdView.requestLayout();
        }
    }

    private void initLayout() {
        // Orientation is locked unless a subclass returns false from useAdaptation.
        if (useAdaptation()) {
            ScreenOrientation.lockOrientationBySize(this);
        }

        if (useDefaultRootLayout()) {
            setContentView(R.layout.activity_default_base);
        } else {
            setContentView(R.layout.activity_base);
        }
        // Both root layouts must contain huyan_layout and layout_actionBar, since onResume and
        // loadActionBar use them without a null check.
        eyeProtectionLayout = (RelativeLayout) findViewById(R.id.huyan_layout);
        loadActionBar();
        loadContent();
    }

    /**
     * 返回true时使用activity_default_base作为根布局，而不是activity_base
     */
    protected boolean useDefaultRootLayout(){
        return false;
    }

    /**
     * 用于单独某个页面不希望锁定屏幕的时候方便没地方设置
     */
    protected boolean useAdaptation(){
        return true;
    }

    private void loadActionBar() {
        actionBar = (CustomActionBarView) findViewById(R.id.layout_actionBar);
        actionBar.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionBarBackClick();
            }
        });
        actionBar.setTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionBarTitleClick();
            }
        });
        // A right item click runs both right-item hooks in turn.
        actionBar.setRight1ItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionBarRightItemClick();
                onActionBarRightItemClick(v);
            }
        });
    }

    protected void setActionBarAftBg(){
        actionBar.setBackgroundColor(Color.parseColor("#4fbe00"));
    }

    private void loadContent() {
        int layoutResId = getLayoutResId();
        if (layoutResId > 0) {
            FrameLayout llContentContainer = (FrameLayout) findViewById(R.id.layout_content);
            LayoutInflater.from(this).inflate(layoutResId, llContentContainer);
        }
    }

    /**
     * Keeps one list of skinned views per activity in SkinManager, creating and registering it on
     * the first skinned view so later views append to the same list.
     */
    private void injectSkin(View view, Map<SkinAttrType, SkinAttr> viewAttrs) {
        if (!viewAttrs.isEmpty()) {
            List<ViewSkin> viewSkins = SkinManager.getInstance().getViews(this);
            if (viewSkins == null) {
                viewSkins = new ArrayList<>();
                SkinManager.getInstance().registerViews(this, viewSkins);
            }
            viewSkins.add(new ViewSkin(view, viewAttrs));
        }
    }

    /**
     * 初始化statusBar相关
     */
    private void initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            StatusBarTintManager tintManager = new StatusBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.transparent);
            setStatusBarHoldView(actionBar.getHoldStatusBarView());
        }
    }

    /**
     * toggles the translucent status bar window flag
     *
     * @param on if true set the flag, else clear it
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets only the translucent-status bit; AND with its complement clears only that
            // bit, leaving the other window flags as they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    //status bar height in pixels, 0 if the resource is missing
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getActionBarHeight() {
        // 48 dp bar height plus the status bar from KitKat on, where the bar sits under the
        // translucent status bar; at density 3 with a 72 px status bar that is 144 + 72 = 216 px.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? DisplayUtils.dpToPx(this, 48f) + getStatusBarHeight() : DisplayUtils.dpToPx(this, 48f);
    }

    public boolean hasStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * 获取全局参数，整个进程中只获取一次
     */
    private void tryLoadGlobeParams() {
        if (globalParamsPending) {
            AppStartupManager.getInstance().fetchGlobalParams();
            globalParamsPending = false;
        }
    }

    private void initListen() {
        EventBus.getInstance().register(this);
    }

    public void disableAnalytics(){
        analyticsEnabled = false;
    }

    public void showInformationDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.dialog_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showProgressDialog(String tips){
        // The dialog is created once and reused; later calls only change its message.
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(tips);
        // For a finishing or destroyed activity the message is still updated but the dialog is not
        // shown.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.show();
        }
    }

    public void showProgressDialog(String tips, boolean cancelable){
        showProgressDialog(tips);
        // Cancelability is set after showing, on the same reused dialog, so it also applies to
        // later calls of the one-argument version.
        progressDialog.setCancelable(cancelable);
    }

    public void updateProgressDialog(String tips) {
        if (progressDialog != null) {
            progressDialog.setMessage(tips);
        }
    }

    public void dismissProgress(){
        if (progressDialog != null && progressDialog.isShowing()) {
            // The dialog is dismissed and its reference released only while the activity is still
            // alive; otherwise the reference is kept.
            if (!isFinishing() && !BackActionBarActivity.this.isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public boolean dialogIsShowing(){
        if (progressDialog != null) {
            return progressDialog.isShowing();
        }
        else {
            return false;
        }
    }

    public boolean checkLogin(){
        return ObtezoUtils.checkLoginOrRegister(this);
    }

    public boolean checkLogin(LoginCallback loginCallback){
        // A null argument keeps any callback stored earlier; the stored callback is never cleared,
        // so each later RefreshEvent calls it again.
        if (null != loginCallback){
            this.loginCallback = loginCallback;
        }
        return ObtezoUtils.checkLoginOrRegister(this);
    }

    @Override
    public String getAnalyticsName() {
        return this.getClass().getSimpleName();
    }

    @Subscribe
    public void onEvent(RefreshEvent refreshEvent) {
        if (null != loginCallback){
            loginCallback.onLoggedIn();
        }
    }

    @Subscribe
    public void onEvent(FinishScreensEvent event) {
        // This activity finishes on every FinishScreensEvent it receives while registered.
        finish();
    }

    public void navigator(Intent intent, Class<?> cls){
        AppLog.d("BackActionBarActivity", "Navigator from activity \n" + this.getClass().getSimpleName() + " To activity" + cls.getSimpleName());
        // A null intent only logs; no analytics page is started and nothing is launched.
        if (null != intent) {
            Analytics.startPageByName(this.getAnalyticsName() + " To " + cls.getSimpleName(), null);
            intent.setClass(this, cls);
            startActivity(intent);
        }
    }

    /**
     * Stored by checkLogin and invoked from the RefreshEvent handler.
     */
    public interface LoginCallback{
        void onLoggedIn();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if(e.getAction() == MotionEvent.ACTION_DOWN){ //当该action被触发
            View v = getCurrentFocus();  //获取当前获得焦点的View
            if (isShouldHideInput(v, e)) { //判断是否需要隐藏输入法
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //隐藏输入法，点击其他地方输入法则隐藏，不是EditText则不隐藏。
                }
            }
        }
        return super.dispatchTouchEvent(e);
    }

    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {  //只有焦点在EditText上且点击位置在其外部时才隐藏输入法
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0],
                    top = location[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // Strict comparisons count a touch on the exact edge of the field as outside it, so
            // the keyboard is hidden.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;  //点击的是EditText本身，保持输入法显示状态。
            } else {
                return true;
            }
        }
        return false;
    }

    private void setSoftKeyboardListener() {
        // The first child of the content frame is the root layout set in initLayout, so this must
        // run after it.
        contentRoot = ((FrameLayout)findViewById(android.R.id.content)).getChildAt(0);
        contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int usableHeight = computeUsableHeight();
                // lastUsableHeight starts at 0, so the first layout pass always reports a keyboard
                // state; later passes report only when the visible bottom moves.
                if (usableHeight != lastUsableHeight) {
                    final int rootViewHeight = contentRoot.getRootView().getHeight();
                    int heightDifference = rootViewHeight - usableHeight;
                    // The keyboard counts as shown when more than a quarter of the root height is
                    // hidden: with a 1920 px root and a visible bottom of 1000, 920 > 480 calls
                    // onKeyboardShow(920); with a bottom of 1800, 120 is below 480 and
                    // onKeyboardHide runs.
                    if (heightDifference > (rootViewHeight / 4)) {
                        onKeyboardShow(heightDifference);
                    } else {
                        onKeyboardHide();
                    }

                    lastUsableHeight = usableHeight;
                }
            }
        });
    }

    private View contentRoot;

    private int lastUsableHeight;

    /**
     * Compute the visible part of the content view.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        contentRoot.getWindowVisibleDisplayFrame(r);
        // The bottom edge of the visible window frame, in pixels, moves up when the keyboard
        // covers part of the window.
        return r.bottom;
    }

    /**
     * Empty hook for subclasses, called from the global layout listener with the hidden height in
     * pixels.
     */
    public void onKeyboardShow(int keyboardHeight) {
    }

    public void onKeyboardHide() {
    }

    private static final int MSG_SHARE_INDEX = 2;

    private static final long SHARE_DELAY_MS = 2 * 60 * 1000; //2min

    /**
     * Created with the default constructor, so it uses the looper of the thread that builds the
     * activity and showShareAnimation runs there.
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHARE_INDEX) {
                showShareAnimation();
            }
            super.handleMessage(msg);
        }
    };

    public void showShareIndex() {
        // Each call queues another message; dismissShareIndex and onDestroy remove every pending
        // one.
        shareHandler.sendEmptyMessageDelayed(MSG_SHARE_INDEX, SHARE_DELAY_MS);
    }

    public void dismissShareIndex() {
        if (null != shareHandler) {
            shareHandler.removeMessages(MSG_SHARE_INDEX);
        }
    }

    private void showShareAnimation() {

        // A translucent full-screen dialog overlays the current screen while the animation plays.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_share_index_animation, null);

        // The drawable from the layout is cast to GifDrawable so the dialog can close itself when
        // the animation completes.
        GifImageView gifImageView = (GifImageView) view.findViewById(R.id.gif_share_index);
        ((GifDrawable) gifImageView.getDrawable()).addAnimationListener(
                new AnimationListener() {
                    @Override
                    public void onAnimationCompleted(int repetitions) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.setContentView(view);

        dialog.show();
    }

    /**
     * Takes a View so it matches the signature of a layout click handler; it only finishes the
     * screen.
     */
    public void onBack(View view) {
        finish();
    }

}
