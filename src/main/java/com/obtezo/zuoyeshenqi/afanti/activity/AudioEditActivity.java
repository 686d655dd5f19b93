/*
 * Shows a full-screen picture loaded from the compressed file path passed in the intent, with a
 * list below it driven by AudioEditAdapter, which gets the same path and the audio-support flag.
 * The base class inflates this layout inside its own root in its onCreate, so that call must
 * finish before the views here are looked up.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.adapter.AudioEditAdapter;

import unnamed.AppLog;
import unnamed.BitmapUtil;

public class AudioEditActivity extends BackActionBarActivity {
    private static final String LOG_TAG = "AudioEditActivity";

    private ListView containerListView;
    private AudioEditAdapter adapter;
    private boolean isAudioSupported;
    private ImageView pictureView;
    private Bitmap bitmap;
    private String compressedPath;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_audio_edit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen window without the action bar; hideActionBar works here because the base
        // onCreate has already found the action bar view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();
        // When the extra is absent the screen assumes audio is supported.
        isAudioSupported = getIntent().getBooleanExtra("IS_AUDIO_SUPPORTED", true);
        // Must run before setupList, which passes the compressedPath read here to the adapter.
        loadPicture();
        setupList();
    }

    private void loadPicture() {
        compressedPath = getIntent().getExtras().getString("COMPRESSED_PATH");
        pictureView = (ImageView) findViewById(R.id.ivPicture);
        AppLog.d("BitmapTracer", "AudioEditActivity " + compressedPath);
        // The file scheme prefix turns the plain path into the URI form passed to the bitmap
        // loader.
        bitmap = BitmapUtil.loadBitmapForDisplay("file://" + compressedPath);
        pictureView.setImageBitmap(bitmap);
    }

    private void setupList() {
        containerListView = (ListView) findViewById(R.id.audioEditContainer);
        adapter = new AudioEditAdapter(this, compressedPath, isAudioSupported);
        containerListView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // The adapter runs its back-press handling before the base onDestroy releases the audio
        // players and recorders.
        if (adapter != null) {
            adapter.handleBackPressed();
        }

        super.onDestroy();
    }
}
