package com.obtezo.zuoyeshenqi.afanti.pad;

import com.obtezo.zuoyeshenqi.afanti.activity.ProcessUserPhotoActivity;

/**
 * Always answers false to isCheckScreen, whatever ProcessUserPhotoActivity decides otherwise.
 */
public class PadProcessUserPhotoActivity extends ProcessUserPhotoActivity {
    @Override
    protected boolean isCheckScreen() {
        return false;
    }
}
