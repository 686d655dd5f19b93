/*
 * Shows a replay fragment in the whiteboard layout with an open transition and adds it to the back
 * stack. commitAllowingStateLoss lets the commit run even after the activity state was saved,
 * though it may then be lost on restore.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.support.v4.app.FragmentTransaction;

import com.obtezo.toptutor.R;

import unnamed.WhiteBoardReplayFragment;

public class WhiteBoardBookingPlaybackActivity extends WhiteBoardPlaybackActivity {

    @Override
    protected void showPlaybackFragment(){
        playbackFragment = new WhiteBoardReplayFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.wb_layout, playbackFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

}
