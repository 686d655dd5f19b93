/*
 * Swaps in a CoursePlaybackFragment as the playback view and otherwise reuses the parent
 * activity's loading, info request and draw-data parsing.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.playback;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentTransaction;

import com.obtezo.toptutor.R;

import unnamed.CoursePlaybackFragment;

public class WBCoursePlaybackActivity extends WBTutorPlaybackActivity {

    @SuppressLint("WrongConstant")
    @Override
    protected void addPlaybackFragment() {
        // Replaces the parent's field initializer value before attaching. onCreate calls this
        // before loadPlaybackInfo, so all later parsing and playback go to this fragment.
        playbackFragment = new CoursePlaybackFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.wb_layout, playbackFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
}
