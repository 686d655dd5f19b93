/*
 * Hosts a single TeachersMainFragment in teachers_sub_container and passes it the wbExtraData
 * extra through a field before the fragment is committed.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.fragment.TeachersMainFragment;

import unnamed.AnalyticsNameProvider;

/**
 * The teacher list as a screen of its own (opened from the assign screen and the router), with
 * the tutoring extras ("wbExtraData") handed to the list so an apply carries them.
 */
public class TeachersSubActivity extends ChargeBaseActivity implements AnalyticsNameProvider {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_teachers_sub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a recreate the fragment manager restores the fragment it
        // already had, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            TeachersMainFragment fragment = new TeachersMainFragment();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Set directly on the fragment before the commit; a missing extra leaves the field
                // null.
                fragment.extraData = (WhiteBoardExtraData) extras.getParcelable("wbExtraData");
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.teachers_sub_container, fragment).commit();
        }
    }
}
