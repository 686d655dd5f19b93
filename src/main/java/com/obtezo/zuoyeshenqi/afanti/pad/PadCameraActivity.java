package com.obtezo.zuoyeshenqi.afanti.pad;

import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;

/**
 * Always answers false to useAdaptation, whatever CameraActivity decides otherwise.
 */
public class PadCameraActivity extends CameraActivity {
    @Override
    protected boolean useAdaptation() {
        return false;
    }
}
