/*
 * A fragment that shows the whiteboard for WBTutorActivity and forwards user actions to it:
 * finished strokes, clears, canned replies and photo requests all go to the activity, which sends
 * them. The activity pushes remote lines, texts and images in through the draw methods, and time
 * state through setChargeStartTime, setRemainingSeconds and setPauseTime. The view-facing methods
 * return early while the views are null, which is before onViewCreated and after onDestroyView,
 * and onViewCreated then shows the stored timer and question image. The activity's periodic onTick
 * hides the bars IDLE_DELAY ms after lastActionTime, which most buttons and each finished stroke
 * refresh.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.tutor.WBTutorActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.TutorWhiteBoardView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.WhiteBoardImageView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.WhiteBoardTextView;

/**
 * Working page of the generation-3 one-to-one session (WBTutorActivity): draws the teacher's
 * lines, texts and images, sends the student's strokes, shows the session time (or the seconds
 * left), the reconnecting cover, the question photo and the canned replies. The activity may call
 * in before the view exists: time values and the question image are kept and shown once it does.
 */
public class WBWorkingFragment extends BaseFragment implements TutorWhiteBoardView.LineFinishedListener {

    /** The bars hide after this long without a tap. */
    private static final int IDLE_DELAY = 5000;

    private TutorWhiteBoardView drawView;
    private WhiteBoardImageView imageBoard;
    private WhiteBoardTextView textBoard;
    private View topBar;
    private View bottomBar;
    private TextView timeText;
    private ImageButton penButton;
    private ListView repliesList;
    private View reconnectLayout;

    /**
     * Stored so that a value set before the view exists is applied to drawView in onViewCreated.
     */
    private boolean udpMode;
    /**
     * -1 means charging has not started, because refreshTimer shows elapsed time only for a
     * positive value.
     */
    private long chargeStartTime = -1;
    /**
     * Only a positive value switches the display to a countdown, so -1 or 0 means there is none.
     */
    private int remainingSeconds = -1;
    /**
     * The wall-clock ms when remainingSeconds was last set; the countdown is measured from this
     * local moment.
     */
    private long countdownStart;
    /** 0 while running; otherwise the moment the charging was paused. */
    private long pauseTime;
    /**
     * The ms of the last user action; onTick compares it with now to decide when to hide the bars.
     */
    private long lastActionTime;
    /**
     * True from the moment onTick hides the bars until showBars brings them back.
     */
    private boolean barsHidden;

    /**
     * Either a local file path or a url, told apart by questionImageIsWeb, and kept so it can be
     * drawn again when the view is recreated.
     */
    private String questionImage;
    private boolean questionImageIsWeb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wb_working_tutor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawView = (TutorWhiteBoardView) view.findViewById(R.id.wb_draw_view);
        imageBoard = (WhiteBoardImageView) view.findViewById(R.id.wb_image_view);
        textBoard = (WhiteBoardTextView) view.findViewById(R.id.wb_text_view);
        topBar = view.findViewById(R.id.wb_top_bar);
        bottomBar = view.findViewById(R.id.wb_bottom_bar);
        timeText = (TextView) view.findViewById(R.id.wb_tv_time);
        penButton = (ImageButton) view.findViewById(R.id.wb_btn_pen);
        repliesList = (ListView) view.findViewById(R.id.wb_replies_list);
        reconnectLayout = view.findViewById(R.id.wb_reconnectlayout);

        // The title shows the teacher's name only when the activity has connect info with a
        // teacher.
        WhiteBoardConnectInfo info = host().getConnectInfo();
        if (info != null && info.teacherInfo != null) {
            ((TextView) view.findViewById(R.id.wb_working_title_tv)).setText(info.teacherInfo.getDisplayName());
        }
        drawView.setLineFinishedListener(this);
        // Applies a mode that setUdpMode stored before the view existed.
        drawView.setDtpMode(udpMode);
        // Drawing starts enabled, and the pen button toggles both its selected look and whether
        // touches draw.
        penButton.setSelected(true);
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastActionTime = System.currentTimeMillis();
                penButton.setSelected(!penButton.isSelected());
                drawView.setTouchDrawEnable(penButton.isSelected());
            }
        });
        view.findViewById(R.id.wb_btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastActionTime = System.currentTimeMillis();
                // Clears the local board first, then asks the activity to tell the other side.
                clearCanvas();
                host().sendClearCanvas();
            }
        });
        view.findViewById(R.id.wb_btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo comes back to the activity under request 196; it uploads and sends it.
                host().setShowingImage(true);
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("FROM_WHERE", CameraActivity.FROM_WHITEBOARD);
                // Started from the activity rather than the fragment, so the result goes to the
                // activity's onActivityResult.
                getActivity().startActivityForResult(intent, 196);
            }
        });
        // Final so that the item listener can read the reply at the clicked position.
        final WhiteboardReplyAdapter replies = new WhiteboardReplyAdapter(getActivity(), host().getCannedReplies());
        repliesList.setAdapter(replies);
        repliesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                host().sendSocketText(replies.getReply(position));
                // The list closes once a reply has been sent.
                repliesList.setVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.wb_btn_canned_replies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastActionTime = System.currentTimeMillis();
                // Toggles the list; onTick also hides it along with the bars.
                repliesList.setVisibility(repliesList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        view.findViewById(R.id.wb_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Starts the idle clock when the view appears, so the bars stay up for IDLE_DELAY at
        // first.
        lastActionTime = System.currentTimeMillis();
        // Shows the time and the photo that the activity set before the view existed.
        refreshTimer();
        drawQuestionImage();
    }

    /**
     * Assumes the host is a WBTutorActivity, since any other host throws ClassCastException; while
     * detached, getActivity returns null.
     */
    private WBTutorActivity host() {
        return (WBTutorActivity) getActivity();
    }

    /** Back first brings hidden bars back; with the bars shown it asks the activity to end (action 2). */
    @Override
    public void onBackPressed() {
        if (barsHidden) {
            showBars();
        } else {
            host().handlePackageRemind(2, null);
        }
    }

    /** Called by the activity's tick (every 500 ms): hides the bars once idle. */
    public void onTick(long now) {
        // topBar is null before onViewCreated and after onDestroyView, so ticks then do nothing.
        // With the last action at 10000 ms, a tick at 14500 keeps the bars and a tick at 15000
        // hides them.
        if (topBar != null && !barsHidden && now - lastActionTime >= IDLE_DELAY) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            // The reply list is hidden too, but showBars does not reopen it.
            repliesList.setVisibility(View.GONE);
            barsHidden = true;
        }
    }

    private void showBars() {
        // Restarts the idle timing so the bars get another full IDLE_DELAY.
        lastActionTime = System.currentTimeMillis();
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        barsHidden = false;
    }

    /**
     * Seconds left win over the elapsed time; with neither the session is not charged yet. While
     * paused the time stands at the pause moment.
     */
    public void refreshTimer() {
        if (timeText == null)
            return;
        // Fixing now at pauseTime stops both the elapsed time and the countdown from moving while
        // paused.
        long now = pauseTime > 0 ? pauseTime : System.currentTimeMillis();
        String text;
        if (remainingSeconds > 0) {
            // With 600 s set and 125500 ms since countdownStart, left = 600 - 125 = 475 and shows
            // as 07:55, since the integer division drops the half second.
            long left = remainingSeconds - (now - countdownStart) / 1000;
            // Clamped, so an overrun shows zero instead of negative time.
            text = "剩余 " + formatDuration(Math.max(left, 0));
        } else if (chargeStartTime > 0) {
            // Whole seconds since charging began.
            text = formatDuration((now - chargeStartTime) / 1000);
        } else {
            text = "未开始计时";
        }
        // When paused, a marker is appended to whichever text was chosen.
        timeText.setText(pauseTime > 0 ? text + " (已暂停)" : text);
    }

    /** 125 s reads "02:05", 3725 s "1:02:05". */
    private static String formatDuration(long seconds) {
        long h = seconds / 3600;
        return h == 0 ? String.format("%02d:%02d", seconds / 60, seconds % 60)
                : String.format("%d:%02d:%02d", h, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * Only stores the value, so the display changes at the next refreshTimer call; passing 0
     * resumes.
     */
    public void setPauseTime(long time) {
        pauseTime = time;
    }

    public void setChargeStartTime(long millis) {
        chargeStartTime = millis;
        refreshTimer();
    }

    /**
     * Resets countdownStart, so each call restarts the countdown from the given number of seconds.
     */
    public void setRemainingSeconds(int seconds) {
        remainingSeconds = seconds;
        countdownStart = System.currentTimeMillis();
        refreshTimer();
    }

    public void setUdpMode(boolean udpMode) {
        this.udpMode = udpMode;
        // Before onViewCreated the value is only stored, and onViewCreated applies it.
        if (drawView != null)
            drawView.setDtpMode(udpMode);
    }

    public void showReconnecting() {
        if (reconnectLayout != null)
            reconnectLayout.setVisibility(View.VISIBLE);
    }

    public void hideReconnecting() {
        if (reconnectLayout != null)
            reconnectLayout.setVisibility(View.GONE);
    }

    /**
     * Remote content that arrives while there is no view is dropped here and not queued, so unlike
     * the question image it is never redrawn later.
     */
    public void drawLine(WBProtocolData.WBMessageLineDetail line) {
        if (drawView != null)
            drawView.drawDetail(line);
    }

    public void drawText(WBProtocolData.WBMessageTextDetail text) {
        if (textBoard != null)
            textBoard.addText(text);
    }

    /** Clears the strokes and texts; images stay. */
    public void clearCanvas() {
        // drawView and textBoard are set in onViewCreated and nulled in onDestroyView together, so
        // one check covers both.
        if (drawView != null) {
            drawView.clearScreen();
            textBoard.clear();
        }
    }

    /**
     * Content from the activity is always treated as a url.
     */
    public void drawImage(WBProtocolData.WBMessageImageDetail detail) {
        drawImage(detail, true);
    }

    private void drawImage(final WBProtocolData.WBMessageImageDetail detail, boolean isWebImage) {
        if (imageBoard == null)
            return;
        if (!isWebImage) {
            // A local image is decoded from its file path synchronously, on the calling thread.
            imageBoard.setImage(detail, BitmapFactory.decodeFile(detail.url));
        } else if (TextUtils.isEmpty(detail.url)) {
            // An empty url still sets the image detail, but with no bitmap.
            imageBoard.setImage(detail, null);
        } else {
            // Memory and disk caching let a recreated view reuse the download; ImageScaleType.NONE
            // keeps the original size, and RGB_565 uses 2 bytes per pixel.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.NONE)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            ImageLoader.getInstance().loadImage(detail.url, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                    // The load completes asynchronously, so if the view was destroyed meanwhile
                    // imageBoard is null and the bitmap is dropped.
                    if (imageBoard != null)
                        imageBoard.setImage(detail, bitmap);
                }
            });
        }
    }

    /** The question photo of the record, drawn in the default image area. */
    public void showQuestionImage(String url) {
        // Marks the photo as a url, then draws it right away.
        showLocalImage(url, true);
        drawQuestionImage();
    }

    /** Keeps the student's photo (a local path, or a url) to draw once it is uploaded. */
    public void showLocalImage(String path, boolean isWebImage) {
        // Does not draw by itself; onImageUploaded or a new view draws it.
        questionImage = path;
        questionImageIsWeb = isWebImage;
    }

    public void onImageUploaded() {
        drawQuestionImage();
    }

    /** The uploaded copy replaces the local path, so a new view loads it from the server. */
    public void setImageUrl(String url) {
        questionImage = url;
        questionImageIsWeb = true;
    }

    private void drawQuestionImage() {
        // There is nothing to draw without an image, and getResources needs an attached fragment.
        if (TextUtils.isEmpty(questionImage) || getActivity() == null)
            return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The image area is the whole screen in pixels, under the fixed name QuestionImage.
        WBProtocolData.WBMessageCanvasSize size = new WBProtocolData.WBMessageCanvasSize(metrics.widthPixels, metrics.heightPixels);
        drawImage(new WBProtocolData.WBMessageImageDetail("QuestionImage", questionImage, size), questionImageIsWeb);
    }

    public void onVolumeUp() {
        adjustVolume(AudioManager.ADJUST_RAISE);
    }

    public void onVolumeDown() {
        adjustVolume(AudioManager.ADJUST_LOWER);
    }

    private void adjustVolume(int direction) {
        if (getActivity() != null) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            // Adjusts the voice-call stream and shows the system volume UI.
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, AudioManager.FLAG_SHOW_UI);
        }
    }

    @Override
    public void onLineCompleted(WBProtocolData.WBMessageLineDetail lineDetail) {
        // A stroke counts as activity, so the bars stay up while drawing, and each stroke is sent
        // to the activity as soon as it is finished.
        lastActionTime = System.currentTimeMillis();
        host().sendLine(lineDetail);
    }

    /** A tap brings the hidden bars back. */
    @Override
    public void onSinglePoint() {
        if (barsHidden)
            showBars();
    }

    /** Each line was already sent in onLineCompleted. */
    @Override
    public void onLineFinished() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bitmaps before dropping the references; after this, the null checks turn
        // the public methods into no-ops until the view is recreated.
        drawView.releaseBitmap();
        imageBoard.releaseImage();
        textBoard.clearBlocks();
        drawView = null;
        imageBoard = null;
        textBoard = null;
        timeText = null;
        topBar = null;
        reconnectLayout = null;
    }
}
