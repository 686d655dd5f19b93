/*
 * Collects a reply (typed text, a gallery picture copied into the cache dir, and a recording
 * handed over by ReplyViewAdapter) and posts it as one multipart request. A setup method must run
 * first: it stores the post and reply target, picks the endpoint through the dialogue flag, and
 * shows or hides the voice button. The host activity must pass its onActivityResult calls to
 * handleActivityResult for a picked picture to arrive. send runs from the send button or the
 * adapter's submit, is blocked while a request is in flight, and always ends in finishSend.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.adapter.ReplyViewAdapter;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioManager;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.GenericVolleyListener;
import unnamed.MultipartRequest;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;

/**
 * The reply bar under a post or an answer thread: text, an optional picture and, for users who
 * may, a voice reply. A new answer goes to /image_search/submit_comment/, a reply inside a thread
 * to /image_search/submit_comment_for_dialogue/; the listener hears the start, the new comment id
 * and the end of each send.
 */
public class ReplyView extends LinearLayout {

    /**
     * onSendStart fires before the request is queued, and onSendSuccess only for a successful
     * response, after the bar is cleared. onSendEnd then onSendFinish follow every response or
     * network error.
     */
    public interface ReplyViewSendListener {
        void onSendStart();

        void onSendSuccess(long commentId);

        default void onSendEnd() {
        }

        default void onSendFinish() {
        }
    }

    /**
     * Request code for the gallery pick; handleActivityResult ignores results with any other code.
     */
    public static final int REQUEST_PICTURE = 0xc4;

    private final EditText editText;
    private final Button sendButton;
    private final ImageButton pictureButton;
    private final ImageButton audioButton;
    private final ImageView picturePreview;
    private final LinearLayout textLayout;
    private final ListView audioList;
    private final ReplyViewAdapter audioAdapter;

    private ReplyViewSendListener sendListener;
    private long postId;
    /**
     * Sent as reply_to only when above 0; 0 answers without a reply target.
     */
    private long replyToId;
    private boolean dialogue;
    /**
     * Absolute path of the cached copy of the picked picture, null when none.
     */
    private String picturePath;
    private AudioManager audio;
    /**
     * True from the start of send until finishSend, so a second tap or submit cannot queue a
     * duplicate request.
     */
    private boolean sending;

    public ReplyView(Context context) {
        this(context, null);
    }

    public ReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_reply, this);
        textLayout = (LinearLayout) findViewById(R.id.reply_text_layout);
        editText = (EditText) findViewById(R.id.reply_edit);
        sendButton = (Button) findViewById(R.id.reply_send);
        pictureButton = (ImageButton) findViewById(R.id.reply_picture);
        audioButton = (ImageButton) findViewById(R.id.reply_audio);
        picturePreview = (ImageView) findViewById(R.id.reply_picture_preview);
        audioList = (ListView) findViewById(R.id.reply_audio_list);
        // The adapter gets the text bar and list so it can swap them itself. Its submit stores the
        // recording and sends at once, without the send button.
        audioAdapter = new ReplyViewAdapter(context, textLayout, audioList, new ReplyViewAdapter.OnSubmitListener() {
            @Override
            public void onSubmit(AudioManager manager) {
                audio = manager;
                send();
            }
        });
        audioList.setAdapter(audioAdapter);

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        pictureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick needs an Activity context; the result goes to that activity's
                // onActivityResult.
                if (getContext() instanceof Activity) {
                    Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    ((Activity) getContext()).startActivityForResult(pick, REQUEST_PICTURE);
                }
            }
        });
        audioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                textLayout.setVisibility(GONE);
                // The adapter is reset to its PREPARE view before the list is shown, so voice mode
                // always opens at the start step.
                audioAdapter.setViewType(ReplyViewAdapter.ViewType.PREPARE);
                audioAdapter.notifyDataSetChanged();
                audioList.setVisibility(VISIBLE);
            }
        });
    }

    public void setOnSendListener(ReplyViewSendListener listener) {
        this.sendListener = listener;
    }

    /** Replies inside the thread of the post to the given user or comment. */
    public void setReplyTarget(long postId, long replyToId, boolean audioSupported) {
        // Same as setupForPostReply.
        setTarget(postId, replyToId, true, audioSupported);
    }

    /** Answers the post itself. */
    public void setupForPost(long postId, long replyToId, boolean audioSupported) {
        setTarget(postId, replyToId, false, audioSupported);
    }

    /** Replies inside the thread of the post. */
    public void setupForPostReply(long postId, long replyToId, boolean audioSupported) {
        setTarget(postId, replyToId, true, audioSupported);
    }

    private void setTarget(long postId, long replyToId, boolean dialogue, boolean audioSupported) {
        this.postId = postId;
        this.replyToId = replyToId;
        this.dialogue = dialogue;
        // Only the button changes; a recording already taken stays and will still be sent.
        audioButton.setVisibility(audioSupported ? VISIBLE : GONE);
    }

    public void setEditTextHint(String hint) {
        editText.setHint(hint);
    }

    /** Nothing typed, picked or recorded. */
    public boolean isEmpty() {
        // Text is trimmed, so whitespace alone counts as empty, and a reply needs text, a picture
        // or a recording.
        return TextUtils.isEmpty(editText.getText().toString().trim()) && picturePath == null
                && audio == null;
    }

    public void showKeyboard() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested first so the keyboard has a field to type into.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** Back to the text bar, keeping what was typed. */
    public void collapse() {
        dismissKeyboard();
        audioList.setVisibility(GONE);
        textLayout.setVisibility(VISIBLE);
    }

    public void pause() {
        audioAdapter.onPause();
    }

    /** Clears the typed text, picture and recording, back to the text bar. */
    public void refresh() {
        // Collapse comes last so the bar ends on the text view with the keyboard hidden.
        editText.setText("");
        picturePath = null;
        picturePreview.setVisibility(GONE);
        audio = null;
        audioAdapter.setViewType(ReplyViewAdapter.ViewType.PREPARE);
        audioAdapter.notifyDataSetChanged();
        collapse();
    }

    /** Takes the picture picked for REQUEST_PICTURE. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and results without a URI are ignored, keeping any
        // earlier picture.
        if (requestCode != REQUEST_PICTURE || resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        // The picker returns a content URI while the request builder takes a file path, so the
        // bytes are copied to a cache file first.
        String path = copyToCache(data.getData());
        if (path == null) {
            ToastUtils2.showShort("图片读取失败");
            return;
        }
        picturePath = path;
        picturePreview.setImageURI(Uri.fromFile(new File(path)));
        picturePreview.setVisibility(VISIBLE);
    }

    private String copyToCache(Uri uri) {
        File out = new File(getContext().getCacheDir(), "reply_" + System.currentTimeMillis() + ".jpg");
        // Both streams are closed on every path, and any exception turns into null, which the
        // caller reports with a toast.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private void send() {
        // The trimmed text is sent even when empty, as long as a picture or recording is attached.
        final String content = editText.getText().toString().trim();
        if (sending || isEmpty()) {
            return;
        }
        sending = true;
        sendButton.setEnabled(false);
        if (sendListener != null) {
            sendListener.onSendStart();
        }
        MultipartRequest.Builder builder = new MultipartRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + (dialogue
                        ? ObtezoUtils.PATH_IMAGE_SEARCH_SUBMIT_COMMENT_DIALOGUE
                        : ObtezoUtils.PATH_IMAGE_SEARCH_SUBMIT_COMMENT))
                .addDefaultFields()
                .addField("post_id", String.valueOf(postId))
                .addField("content", content);
        if (replyToId > 0) {
            builder.addField("reply_to", String.valueOf(replyToId));
        }
        if (picturePath != null) {
            builder.addFile("image", picturePath);
        }
        // The recording is attached, with its duration in seconds, only when its URL names an
        // existing local file; otherwise the reply goes without audio.
        if (audio != null && !TextUtils.isEmpty(audio.getUrl()) && new File(audio.getUrl()).exists()) {
            builder.addFile("audio", audio.getUrl());
            builder.addField("audio_duration", String.valueOf(audio.getDurationSeconds()));
        }
        builder.setListeners(new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                // Example: status 0 with comment_id 42 gives 42. Any other status, or a negative
                // id, gives a failure toast showing the server message or a fallback text.
                long commentId = ResponseDecoder.getStatus(response) == 0
                        ? ResponseDecoder.getLongField(response, "comment_id") : -1;
                if (commentId < 0) {
                    String msg = ResponseDecoder.getMsg(response);
                    ToastUtils2.showShort(TextUtils.isEmpty(msg) ? "提交失败" : msg);
                } else {
                    // Clearing first means the listener already sees an empty bar.
                    refresh();
                    if (sendListener != null) {
                        sendListener.onSendSuccess(commentId);
                    }
                }
                // Runs on success and failure alike, so the button is always re-enabled.
                finishSend();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils2.showShort("网络错误，请稍后再试");
                finishSend();
            }
        });
        // The request runs asynchronously; both handlers are called later.
        NetworkManager.getInstance().addRequest(builder.build());
    }

    private void finishSend() {
        sending = false;
        sendButton.setEnabled(true);
        if (sendListener != null) {
            sendListener.onSendEnd();
            sendListener.onSendFinish();
        }
    }
}
