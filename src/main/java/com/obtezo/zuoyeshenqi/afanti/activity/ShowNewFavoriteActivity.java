/*
 * Displays one saved collection entry and keeps it current across edits. onCreate reads the
 * Parcelable extra into the collection field, wires the delete button and calls show(), which
 * rebuilds the part list from that field. An edit goes out through onActionBarRightItemClick with
 * REQUEST_EDIT and comes back in onActivityResult, which swaps in the returned entry and calls
 * show() again. The collection field is the only state; the delete handler, show() and the edit
 * launch all read it, so it must be set before any of them runs.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;

import unnamed.AppDatabaseHelper;
import unnamed.BitmapUtil;

/**
 * One notebook entry made on this device ("COLLECTION"): its grade and subject, and the question,
 * answer and summary with their pictures. The action bar's right item edits it
 * (AddNewFavoriteActivity "FROMSHOW"); deleting marks it deleted for the next sync and returns
 * its id as "COLLECTION_ID".
 */
public class ShowNewFavoriteActivity extends BackActionBarActivity {

    private static final int REQUEST_EDIT = 1;
    /**
     * Titles indexed in step with the array built in show(): 0 question, 1 answer, 2 summary.
     * Reordering either one mislabels the sections.
     */
    private static final String[] PART_NAMES = {"题目", "答案", "总结"};

    private Collection collection;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_show_new_favorite;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply this extra, because show() below reads it straight away.
        collection = getIntent().getParcelableExtra("COLLECTION");
        setActionBarAsBack("我的错题");
        setActionBarRightText("编辑");
        findViewById(R.id.btShowFavoriteDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDatabaseHelper.getDefaultInstance().updateCollectionHandleStatus(collection.getCollectionId(),
                        Collection.DELETED);
                // The status is written before the result is set and the screen finishes, so the
                // row is already flagged when the caller receives COLLECTION_ID.
                setResult(RESULT_OK, new Intent().putExtra("COLLECTION_ID", collection.getCollectionId()));
                finish();
            }
        });
        show();
    }

    private void show() {
        ((TextView) findViewById(R.id.tvShowFavoriteGradeSubject)).setText(
                (collection.getGrade() == null ? "" : collection.getGrade()) + " "
                        + (collection.getSubject() == null ? "" : collection.getSubject()));
        LinearLayout parts = (LinearLayout) findViewById(R.id.llShowFavoriteParts);
        // Clearing first lets show() run again after an edit without duplicating views.
        parts.removeAllViews();
        Collection.Part[] all = {collection.getQuestionPart(), collection.getAnswerPart(), collection.getSummaryPart()};
        for (int i = 0; i < all.length; i++) {
            // A missing part is skipped whole, title included; with no summary, for example, only
            // two titled sections appear.
            if (all[i] == null) {
                continue;
            }
            TextView name = new TextView(this);
            name.setText(PART_NAMES[i]);
            parts.addView(name);
            // An empty or null description adds no text view, so a picture-only part shows its
            // title and then its images.
            if (!TextUtils.isEmpty(all[i].getDescription())) {
                TextView text = new TextView(this);
                text.setText(all[i].getDescription());
                parts.addView(text);
            }
            if (all[i].getImages() != null) {
                for (UploadableImage image : all[i].getImages()) {
                    ImageView view = new ImageView(this);
                    view.setAdjustViewBounds(true);
                    String local = image.getClientImageName();
                    BitmapUtil.displayImageCached(view, TextUtils.isEmpty(local) ? image.getUrl() : "file://" + local,
                            TextUtils.isEmpty(local));
                    parts.addView(view);
                }
            }
        }
    }

    @Override
    protected void onActionBarRightItemClick() {
        // Passes the current entry so the editor starts from it; the answer arrives in
        // onActivityResult under REQUEST_EDIT.
        startActivityForResult(new Intent(this, AddNewFavoriteActivity.class)
                .putExtra("FROMSHOW", true).putExtra("COLLECTION", collection), REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit, another request code, or a result without data leaves the shown entry
        // untouched.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null) {
            Collection edited = data.getParcelableExtra("COLLECTION");
            if (edited != null) {
                collection = edited;
                show();
            }
        }
    }
}
