package com.obtezo.zuoyeshenqi.afanti.pad;

import com.obtezo.zuoyeshenqi.afanti.activity.ProcessPictureActivity;

/**
 * Always answers false to isCheckScreen, whatever ProcessPictureActivity decides otherwise.
 */
public class PadProcessPictureActivity extends ProcessPictureActivity {
    @Override
    protected boolean isCheckScreen() {
        return false;
    }
}
