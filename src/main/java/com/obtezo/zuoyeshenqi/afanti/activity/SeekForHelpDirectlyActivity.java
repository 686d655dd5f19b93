package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * "Ask a teacher" from the question square without a search first: opens the camera in a
 * non-search mode, so the cropped photo goes to SubmitQuestionActivity to be posted with a
 * reward instead of being searched.
 */
public class SeekForHelpDirectlyActivity extends Activity {
    /** A ProcessPictureActivity mode that is not a search (see its isSearchMode). */
    private static final int FROM_SEEK_HELP_DIRECTLY = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_FROM_WHERE, FROM_SEEK_HELP_DIRECTLY));
        finish();
    }
}
