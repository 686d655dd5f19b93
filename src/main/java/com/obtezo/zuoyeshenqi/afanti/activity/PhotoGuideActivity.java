/*
 * Shows the photo-search tips screen under a back action bar titled 拍搜技巧. Its retry button opens
 * CameraActivity on top of this screen; finish is never called, so this screen stays in the back
 * stack.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obtezo.toptutor.R;

public class PhotoGuideActivity extends BackActionBarActivity {
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retryButton = (Button) findViewById(R.id.ivRetry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoGuideActivity.this, CameraActivity.class);
                startActivity(intent);
            }
        });
        setActionBarAsBack("拍搜技巧");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_photo_guide;
    }

}
