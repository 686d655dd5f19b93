/*
 * Hosts the question square list for the list type given by the CURRENT_TYPE extra, sets the
 * action bar for that type, and forwards answer broadcasts and activity results to the hosted
 * fragment. In type 102 the right action bar button starts image picking, behind an explanatory
 * dialog that appears until the user presses its button.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.fragment.QuestionSquareFragment;

import unnamed.AppPreferences;
import unnamed.ImageGenerator;
import unnamed.SimpleDialog;

public class QuestionSquareActivity extends BackActionBarActivity {
    private static final String TAG = "QuestionSquareActivity";
    private static final String ACTION_ANSWER_GOT = "com.obtezo.zuoyeshenqi.afanti.ANSWER_GOT";

    private QuestionSquareFragment squareFragment;
    private Context context;
    private FrameLayout contentLayout;
    /**
     * The list type, 100 unless the extra overrides it. Only 102 and 103 change the action bar,
     * and only 102 adds handling to the right button.
     */
    private int currentType = 100;
    /**
     * Saved to and restored from the instance state bundle, so it survives recreation.
     */
    private String imagePath;//选择的图片路径
    private AnswerGotReceiver answerReceiver;

    @Override
    protected int getLayoutResId() {
        return R.layout.question_square_similarly;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        contentLayout = (FrameLayout) findViewById(R.id.realContent);
        currentType = getIntent().getIntExtra("CURRENT_TYPE", 100);
        if(currentType == 102){
            setActionBarAsBack("开小差");
            setActionBarRightResId(R.drawable.direct_submit_post_menu);
        } else if(currentType == 103) {
            setActionBarAsBack("已解答的题目");
        }

        // Each onCreate, including one after recreation, builds a new fragment, and replace swaps
        // out whatever the container held.
        squareFragment = QuestionSquareFragment.newInstance(currentType);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.realContent, squareFragment);
        transaction.commit();

        // Registered here and unregistered in onDestroy, so answer broadcasts reach the fragment
        // for as long as the activity lives.
        registerAnswerReceiver();
    }
	
	@Override
    protected void onActionBarRightItemClick() {
        super.onActionBarRightItemClick();
        // On the first tap the dialog is shown and its button does the picking, so the method
        // returns early. Once the flag is cleared, taps go straight to pickImage.
        if(currentType == 102){//开小差模式
            if(showDirectSubmitDialog()){
                return;
            }
            pickImage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("IMAGE_PATH", imagePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this only with a non-null bundle, so the saved path comes back after
        // recreation, or null if no image was picked.
        imagePath = savedInstanceState.getString("IMAGE_PATH");
    }

    private void registerAnswerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ANSWER_GOT);
        answerReceiver = new AnswerGotReceiver();
        registerReceiver(answerReceiver, intentFilter);
    }

    class AnswerGotReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(squareFragment != null) {
                // The filter admits only this action, so this check passes for every intent
                // delivered here.
                if(intent.getAction().equals(ACTION_ANSWER_GOT)) {
                    squareFragment.onPostSolved(intent);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(squareFragment != null)
            squareFragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(answerReceiver);
    }

    private boolean showDirectSubmitDialog() {
        // Defaults to true, so the dialog keeps appearing until the user presses its button.
        boolean showed = AppPreferences.getInstance().getBoolean("SHOW_DIRECT_SUBMIT_POST_DIALOG", true);
        if (showed) {
            SimpleDialog showDialog = new SimpleDialog(context);
            showDialog.setImageResource(R.drawable.direct_submit_post_dialog);
            showDialog.setBackgroundColor(-1);
            showDialog.setTitle("");
            showDialog.setPositiveButton("知道了", new SimpleDialog.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    pickImage();
                    // The flag is cleared only from the button, after the picker has been started.
                    AppPreferences.getInstance().putBoolean("SHOW_DIRECT_SUBMIT_POST_DIALOG", false).applyChanges();
                }
            });
            showDialog.createDialog().show();
        }
        return showed;
    }

    //使用ImageGenerator选择图片
    private void pickImage() {
        // The callback only records the chosen path; nothing in this class uploads or shows the
        // image.
        ImageGenerator imageGenerator = new ImageGenerator() {
            @Override
            public void onImagePathReady(String picPath) {
                imagePath = picPath;
            }
        };
        imageGenerator.startGenerationWithAudio(QuestionSquareActivity.this, false, 8);
    }
}
