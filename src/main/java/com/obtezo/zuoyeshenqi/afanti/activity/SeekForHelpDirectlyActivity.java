/*
 * A screen with no layout. It runs the camera for a result and then forwards the cropped photo's
 * path to the submit screen. It finishes after any result, so a cancelled or empty camera result
 * simply closes it.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * "Ask a teacher" from the question square without a search first: opens the camera for a picture
 * result, whose crop screen hands the cropped photo back (COMPRESSED_PATH) instead of searching
 * it; the photo then goes to SubmitQuestionActivity to be posted with a reward.
 */
public class SeekForHelpDirectlyActivity extends Activity {
    private static final int REQUEST_CODE_CROP = 196;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After a recreate the camera is already open, and its result
        // still comes back here.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, CameraActivity.class)
                    .putExtra(CameraActivity.EXTRA_FROM_WHERE, CameraActivity.FROM_PICTURE_RESULT), REQUEST_CODE_CROP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires the matching code, RESULT_OK and a COMPRESSED_PATH extra. The path is passed on
        // unchanged as IMAGE_PATH.
        if (requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK && data != null && data.hasExtra("COMPRESSED_PATH")) {
            startActivity(new Intent(this, SubmitQuestionActivity.class)
                    .putExtra("IMAGE_PATH", data.getStringExtra("COMPRESSED_PATH")));
        }
        finish();
    }
}
