package com.obtezo.zuoyeshenqi.afanti.pad;

import com.obtezo.zuoyeshenqi.afanti.activity.ProcessUserPhotoActivity;

/**
 * Always answers false to useAdaptation, whatever ProcessUserPhotoActivity decides otherwise.
 */
public class PadProcessUserPhotoActivity extends ProcessUserPhotoActivity {
    @Override
    protected boolean useAdaptation() {
        return false;
    }
}
