package com.obtezo.zuoyeshenqi.afanti.pad;

import com.obtezo.zuoyeshenqi.afanti.activity.ProcessPictureActivity;

/**
 * Always answers false to useAdaptation, whatever ProcessPictureActivity decides otherwise.
 */
public class PadProcessPictureActivity extends ProcessPictureActivity {
    @Override
    protected boolean useAdaptation() {
        return false;
    }
}
