/*
 * Runs the tablet main screen: a navigation fragment in the left pane and five tab fragments
 * sharing one content container, switched by hiding the current one and showing or adding the
 * target. Event-bus handlers marked @Subscribe drive tab switches and navigation refreshes. A
 * two-step profile-photo flow runs through onActivityResult: an image URI under request code 10 is
 * shrunk and saved as JPEG to the path from an earlier ImagePathEvent, then handed to
 * PadProcessUserPhotoActivity under 196, whose compressed result is uploaded behind a progress
 * dialog.
 */
package com.obtezo.zuoyeshenqi.afanti.pad.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.pad.PadProcessUserPhotoActivity;

import java.util.HashMap;

import unnamed.BitmapUtil;
import unnamed.ChangeUserPhotoTask;
import unnamed.ContentManager;
import unnamed.CourseEvent;
import unnamed.CourseFragment;
import unnamed.ExerciseFragment;
import unnamed.HistoryFragment;
import unnamed.HomeFragment;
import unnamed.ImagePathEvent;
import unnamed.LogUtil;
import unnamed.MyInfoFragment;
import unnamed.NavigationFragment;
import unnamed.NavigationRefreshEvent;
import unnamed.RefreshEvent;
import unnamed.Subscribe;
import unnamed.TabFragment;
import unnamed.TabSwitchEvent;

public class PadMainActivity extends BackActionBarActivity {

    /**
     * Tab keys, also used as fragment tags so restored fragments can be found again; index 1 is
     * the default tab, index 0 triggers a navigation refresh and index 2 is the course tab.
     */
    public static String[] tabNames = new String[]{"my_info", "home", "course", "history", "excersise"};
    /**
     * One fragment instance per tab key, rebuilt in each onCreate.
     */
    private HashMap<String, TabFragment> fragmentMap;
    private NavigationFragment navigationFragment;
    private ContentManager contentManager;
    private ProgressDialog progressDialog;
    /**
     * Fragment currently visible in the content container; it is hidden on the next switch.
     */
    private TabFragment currentFragment;
    /**
     * Destination file for the picked image; set by ImagePathEvent, read when request code 10
     * returns and kept in the saved instance state.
     */
    private String generatedImagePath;

    @Override
    protected boolean useAdaptation() {
        // Returns false like the other pad activities, turning off the base class's adaptation
        // behaviour.
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_pad_main;
    }

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        // One spinner dialog, reused for every upload started from request code 196.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("\u66f4\u6539\u4e2d...");
        hideActionBar();
        // Navigation and tab fragments are set up before ContentManager exists; onResume can use
        // contentManager because onCreate runs before it.
        initNavigation();
        initFragments();
        contentManager = new ContentManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        contentManager.resume();
    }

    protected void initNavigation() {
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.main_left_navigation);
        // After recreation the FragmentManager has already put the navigation fragment back in its
        // container, so it is reused rather than added twice.
        if (navigationFragment != null) {
            return;
        }
        navigationFragment = new NavigationFragment();
        // commitAllowingStateLoss does not throw if state was already saved, but the transaction
        // may then be lost.
        getSupportFragmentManager().beginTransaction().add(R.id.main_left_navigation, navigationFragment).commitAllowingStateLoss();
    }

    protected void initFragments() {
        initFragmentMap();
        addDefaultFragment();
    }

    private void initFragmentMap() {
        // Fresh instances are created first, then any fragment restored under the same tag
        // replaces its fresh one, so the map points at the instances the FragmentManager actually
        // holds.
        fragmentMap = new HashMap<>();
        fragmentMap.put(tabNames[0], MyInfoFragment.create());
        fragmentMap.put(tabNames[1], HomeFragment.create());
        fragmentMap.put(tabNames[2], CourseFragment.create());
        fragmentMap.put(tabNames[3], HistoryFragment.create());
        fragmentMap.put(tabNames[4], ExerciseFragment.create());
        for (String tab : tabNames) {
            TabFragment restored = (TabFragment) getSupportFragmentManager().findFragmentByTag(tab);
            if (restored != null) {
                fragmentMap.put(tab, restored);
            }
        }
    }

    private void addDefaultFragment() {
        currentFragment = fragmentMap.get(tabNames[1]);
        // An already added home fragment means the activity was recreated: the current fragment
        // becomes the added, non-hidden one, and if several match, the last in tabNames order
        // wins.
        if (currentFragment.isAdded()) {
            for (String tab : tabNames) {
                TabFragment fragment = fragmentMap.get(tab);
                if (fragment.isAdded() && !fragment.isHidden()) {
                    currentFragment = fragment;
                }
            }
            return;
        }
        // First start: home is added under its tag so initFragmentMap can find it after a later
        // recreation.
        getSupportFragmentManager().beginTransaction().add(R.id.main_content,
                currentFragment, tabNames[1]).commit();
    }

    public void switchTab(String tab) {
        // The my_info check ignores case, but the map lookup below does not.
        if (tabNames[0].equalsIgnoreCase(tab)) {
            navigationFragment.refresh();
        }

        TabFragment newTab = fragmentMap.get(tab);
        switchFragment(currentFragment, newTab, tab);
    }

    public void switchFragment(TabFragment fragment, TabFragment target, String targetTag) {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        // A tab not yet added is added under its tag; an added one is only shown again and gets
        // onTabShown, which a freshly added tab does not receive.
        if (!target.isAdded()) {
            fragmentTransaction.hide(fragment).add(R.id.main_content, target, targetTag).commit();
        } else {
            fragmentTransaction.hide(fragment).show(target).commit();
            target.onTabShown();
        }
        // Updated at once, before the committed transaction has executed.
        currentFragment = target;
    }

    @Subscribe
    public void onEvent(TabSwitchEvent event) {
        switchTab(event.tab);
    }

    @Subscribe
    public void onEvent(CourseEvent event) {
        // Marks the course entry selected in the navigation pane before switching to it.
        navigationFragment.setSelectedTab(tabNames[2]);
        switchTab(tabNames[2]);
    }

    @Subscribe
    public void onEvent(NavigationRefreshEvent event){
        navigationFragment.reset();
    }

    @Subscribe
    public void onEvent(ImagePathEvent event) {
        // Only stored; the path is used when request code 10 returns.
        generatedImagePath = event.path;
    }

    @Subscribe
    public void onEvent(RefreshEvent event) {
        // Skips the update if no navigation fragment has been set yet.
        if (navigationFragment != null) {
            navigationFragment.updateNavigation();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes the activity directly instead of popping fragment transactions;
            // returning false reports the key as not handled.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                // Without a target path from an earlier ImagePathEvent, the returned image is
                // dropped.
                if (!TextUtils.isEmpty(generatedImagePath)) {
                    try {
                        //保存图片到本地,并把路径交给图片处理的activity
                        Bitmap bitmap = BitmapUtil.loadBitmapSized(data.getData().toString(), 500, 500);
                        // The image at the returned URI is loaded at about 500 by 500 and saved as
                        // JPEG quality 80; a null or recycled bitmap skips the save, but the
                        // processing activity is still opened with the path.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            BitmapUtil.saveBitmapWithFormat(bitmap, generatedImagePath, 80, Bitmap.CompressFormat.JPEG);
                            bitmap.recycle();
                        }
                        Intent intent = new Intent(this, PadProcessUserPhotoActivity.class);
                        intent.putExtra("PATH", generatedImagePath);
                        // Request code 196 routes the processed result to the upload branch below.
                        startActivityForResult(intent, 196);
                    } catch (Exception e) {
                        // Any failure, including a null data intent, is only logged and ends the
                        // flow.
                        LogUtil.log("TAG", "processing bitmap from album");
                    }
                }
            } else if(requestCode == 196){
                // The processing activity returns the compressed file's path under
                // COMPRESSED_PATH.
                String compressImagePath = data.getStringExtra("COMPRESSED_PATH");
                ChangeUserPhotoTask imageCompressTask = new ChangeUserPhotoTask();
                imageCompressTask.setProgressDialog(progressDialog);
                // The dialog is given to the task and shown before the upload starts.
                progressDialog.show();
                imageCompressTask.uploadFile(compressImagePath);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the target path across recreation, which can happen while the image picker or
        // processing activity is in front.
        outState.putString("GENERATED_IMAGE_PATH", generatedImagePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        generatedImagePath = savedInstanceState.getString("GENERATED_IMAGE_PATH");
    }

    public void setNavigationVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden pane takes no space.
        findViewById(R.id.main_left_navigation).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
