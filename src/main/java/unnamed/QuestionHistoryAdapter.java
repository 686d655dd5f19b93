/*
 * Feeds a list view of the user's question history, turning each item into one of three row
 * layouts chosen from its status: an answered question, a post with bonus and reply count, or a
 * row that shows upload, search or failure state. getItemViewType and getView apply the same test,
 * and each render method inflates its layout once, caches the child views in a holder set as the
 * view's tag and rebinds that holder on recycle. Rows share the current user's avatar, name and
 * level image, and tapping a row either opens the detail screen for a result or, in edit mode,
 * toggles a selection flag. Selection state lives in a position-indexed Boolean list and a running
 * count, which drive a counter label and a select-all box owned by the hosting activity. Some taps
 * also write status changes to the app database and restart uploads.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionHistoryActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.network.http.volley.RequestTracer;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FcloverView;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for question history
 */
public class QuestionHistoryAdapter extends BaseAdapter {

    /**
     * Log tag for every verbose message in this adapter; holds the fully qualified class name.
     */
    private static final String TAG = QuestionHistoryAdapter.class.getName();

    /**
     * Hosting activity: used as the Android context for inflation and resources, to launch detail
     * and image screens, and read for its question count and select-all flag during selection.
     */
    private QuestionHistoryActivity context;
    /**
     * Items shown by the list. The list passed in is kept by reference, not copied, so changes the
     * caller makes show on the next notifyDataSetChanged. Every item is cast to SearchResult when
     * rendered, and also to Question or Post depending on the row type.
     */
    private List<Object> objectsList;

    /**
     * When true, row taps toggle selection instead of opening screens, and the check boxes are
     * shown; changed only through setEditMode and read at each bind.
     */
    private boolean edit_mode = false;
    private TextView tv_selected_quantity;
    private CheckBox cb_select_all;
    /**
     * Selection flags indexed by list position, supplied by the caller; bindCheckBox and
     * toggleSelection ignore positions outside its size.
     */
    private ArrayList<Boolean> _isChecked;
    /**
     * Number of selected rows as tracked by toggles; kept in step by clearSelection and
     * setSelectedCount rather than recounted from the flag list.
     */
    private int cur_sel_quantity = 0;
    /**
     * Shared by every row's user name and avatar, built once in the constructor so rows do not
     * need a new listener per bind.
     */
    private View.OnClickListener setIconClickListener;
    private TextView tvGuide;

    /**
     * Request code for every detail screen launch from this adapter, so the activity's result
     * callback can tell those results apart.
     */
    public static final int REQUEST_CODE_DETAIL = 10;

    /**
     * A null list becomes an empty one, so getCount returns 0 instead of failing. The icon
     * listener opens the main screen on the tab that ActivityRouter.getTabName(14) names, but only
     * when the login-or-register check returns true.
     */
    public QuestionHistoryAdapter(ArrayList<Object> objects, QuestionHistoryActivity context) {
        if (objects == null) {
            objectsList = new ArrayList<>();
        } else {
            objectsList = objects;
        }

        this.context = context;
        setIconClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ObtezoUtils.checkLoginOrRegister(context)) {
                    context.startActivity(new Intent(context, MainActivity.class)
                            .putExtra("TARGET_TAB", ActivityRouter.getTabName(14)));
                }
            }
        };

    }

    /**
     * Used when rows can be selected: the flag list and counter label set here are read by
     * bindCheckBox, toggleSelection and clearSelection, and the two-argument form leaves them
     * null.
     */
    public QuestionHistoryAdapter(ArrayList<Object> objects, ArrayList<Boolean> isChecked, TextView selected_quantity, QuestionHistoryActivity context) {
        this(objects, context);
        this._isChecked = isChecked;
        this.tv_selected_quantity = selected_quantity;
    }

    /**
     * Select-all box owned by the activity; toggleSelection unchecks it when a single row is
     * toggled and checks it once every question is selected.
     */
    public void setSelectAllBox(CheckBox cb) {
        this.cb_select_all = cb;
    }

    @Override
    public int getCount() {

        return objectsList.size();
    }

    @Override
    public Object getItem(int position) {

        return objectsList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Position doubles as the id, so ids stay stable only while the list order does not
        // change.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0, 1 and 2) so the list recycles each
        // layout only into rows of the same type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Picks the layout; the tests must match getView exactly, because a recycled view handed
        // back for this type is cast to that type's holder. For example questionStatus 1 gives
        // type 0, questionStatus 5 with askable type 2 gives type 1, and questionStatus 4 with
        // askable type 1, or questionStatus -2, gives type 2.
        SearchResult item = (SearchResult) objectsList.get(position);
        if (item.getStatus().questionStatus == 1){
            return 0;
        } else if (item.getStatus().questionStatus >= 4 && item.getAskableType() == 2) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Dispatches to the renderer for the same type getItemViewType chose, passing convertView
        // through so the renderer can reuse its tagged holder.
        SearchResult item = (SearchResult) objectsList.get(position);
        View singleQuestionView;
        if (item.getStatus().questionStatus == 1) {
            singleQuestionView = renderSuccessItem(position, convertView);
        } else if (item.getStatus().questionStatus >= 4 && item.getAskableType() == 2) {
            singleQuestionView = renderPostItem(position, convertView);
        } else {
            singleQuestionView = renderStatusItem(position, convertView);
        }
        return singleQuestionView;
    }

    /**
     * Binds an answered-question row. The item is read both as a SearchResult for status, time and
     * labels and as a Question for abstract, title and id, so it must be of both types.
     */
    private View renderSuccessItem(int position, View questionView) {
        final SuccessViewHolder holder;
        // Inflates and looks up the children only for a new view; the holder stored as the tag
        // lets later binds skip findViewById.
        if (questionView == null) {
            holder = new SuccessViewHolder();
            questionView = LayoutInflater.from(context).inflate(R.layout.item_question_history_success, null);
            holder.background = (LinearLayout) questionView.findViewById(R.id.btnItemQuestionHistorySuccessBackground);
            holder.gradeAndSubject = (TextView) questionView.findViewById(R.id
                    .tvItemQuestionHistorySuccessGradeAndSubject);
            holder.content = (TextView) questionView.findViewById(R.id.tvItemQuestionHistorySuccessContent);
            holder.time = (TextView) questionView.findViewById(R.id.tvItemQuestionHistorySuccessTime);
            holder.userIcon = (VView) questionView.findViewById(R.id.imbItemQuestionHistorySuccessUserIcon);
            holder.userName = (TextView) questionView.findViewById(R.id.tvItemQuestionHistorySuccessUserName);
            holder.thumb = (ImageButton) questionView.findViewById(R.id.imbItemQuestionHistorySuccessQuestionThumb);
            holder.solvedMarker = (ImageView) questionView.findViewById(R.id.ivItemQuestionHistorySuccessSolvedMarker);
            holder.redPoint = (ImageView) questionView.findViewById(R.id.ivItemQuestionHistorySuccessRedPoint);
            holder.fclover = (FcloverView) questionView.findViewById(R.id.ivFclover);
            holder.userName.setOnClickListener(setIconClickListener);
            holder.userIcon.setOnClickListener(setIconClickListener);

            holder.selectBox = (CheckBox) questionView.findViewById(R.id.cbSelect);
            questionView.setTag(holder);
        } else {
            holder = (SuccessViewHolder) questionView.getTag();
        }
        final SearchResult resultItem = (SearchResult) objectsList.get(position);
        final Question question = (Question) objectsList.get(position);
        final CheckBox box = holder.selectBox;
        // A fresh listener is set on each bind because it captures this position and item. Outside
        // edit mode, a visible red point is cleared before the detail screen opens.
        holder.background.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (edit_mode) {
                    toggleSelection(box, position);
                } else {
                    if (resultItem.getStatus().getVisibility() == View.VISIBLE) {
                        dismissRedPoint(position);
                    }
                    Intent newIntent = new Intent(context, QuestionDetailActivity.class);
                    newIntent.putExtra("QUESTION", (Question) resultItem);
                    newIntent.putExtra("FROM_WHERE", 19);
                    context.startActivityForResult(newIntent,REQUEST_CODE_DETAIL);
                }

            }
        });

        // user icon
        AvatarLoader.showAvatar(holder.userIcon, UserInfo.getInstance().iconURL, UserInfo.getInstance().getCertify());

        bindUserName(holder.userName, resultItem);

        // Loads the current user's level image; its completion callback calls
        // notifyDataSetChanged, so the whole list rebinds.
        holder.fclover.loadLevelImage(UserInfo.getInstance().getFcloverLevel(), new FcloverView.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete() {
                notifyDataSetChanged();
            }
        });

        // A null abstract clears the text; otherwise a recycled row would keep the previous
        // question's abstract.
        if (question.getAbstract() != null) {
            holder.content.setText(question.getAbstract());
        } else {
            holder.content.setText("");
        }
        holder.time.setText(resultItem.getDisplayTime());

        String titleName = question.getTitle();

        // Analytics page name for viewing this thumbnail: a resource prefix followed by q_ and the
        // question id.
        String pageName = context.getResources().getString(R.string.umeng1_see_question_thumb_in_question_history) +
                "q_" + question.getSearchResultQuestionId();

        // Caps thumbnail height at 60% of screen width, for example 648 px on a 1080 px wide
        // screen.
        holder.thumb.setMaxHeight((int) (0.6 * ObtezoUtils.getScreenWidth()));

        // A non-null title is treated as a local image path. Otherwise a placeholder is shown and
        // the tap handler falls back to the photo URL, since the title passed to it is null in
        // this branch.
        if (titleName != null) {
            loadThumbnail(holder.thumb, titleName, position, pageName);
        } else {
            BitmapUtil.displayQuestionImage(
                    holder.thumb,
                    R.drawable.question_thumb_background,
                    question, null, true);
            loadThumbnailOrPhoto(holder.thumb, question.getTitle(), question.getPhotoUrl(), pageName);

        }

        setGradeAndSubject(holder.gradeAndSubject, resultItem, 4);
        updateSolvedMarker(holder.solvedMarker, resultItem, position);

        bindCheckBox(holder.selectBox, position);
        // Must follow the thumbnail binding: setting a click listener on a view makes it clickable
        // again, so disabling it earlier would be undone.
        if (edit_mode) {
            holder.userIcon.setClickable(false);
            holder.thumb.setClickable(false);
        }

        // Measures the label and check box unconstrained so their widths are known before layout,
        // then gives the user name what is left. On a 1080 px screen at density 3 with a 200 px
        // label, the limit outside edit mode is 1080 - 249 - 200 = 631 px; in edit mode a 60 px
        // box plus a 15 px gap lowers it to 556 px.
        int spec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        holder.gradeAndSubject.measure(spec, spec);
        holder.selectBox.measure(spec, spec);
        int width = ScreenUtils.getScreenWidth(context) - ScreenUtils
                .dpToPx(83, context) -
                holder.gradeAndSubject.getMeasuredWidth() - (edit_mode ? holder.selectBox
                        .getMeasuredWidth() + ScreenUtils.dpToPx(5, context) : 0);
        holder.userName.setEllipsize(TextUtils.TruncateAt.END);
        holder.userName.setMaxWidth(width);

        return questionView;
    }

    /**
     * Binds a post row. If the item is not a Post, the cast fails and a fresh answered-question
     * row is built instead, ignoring convertView because its holder belongs to the post layout.
     */
    private View renderPostItem(int position, View convertView) {
        final Post post;
        try {
            post = (Post) objectsList.get(position);
        } catch (ClassCastException cpe) {
            AppLog.logVerbose(TAG, "This should not happen! error: " + cpe.toString());
            return renderSuccessItem(position, null);
        }
        final SearchResult resultItem = (SearchResult) objectsList.get(position);

        final PostViewHolder holder;
        if (convertView == null) {
            holder = new PostViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_question_history_post, null);

            // the download button is not shown in the history list
            convertView.findViewById(R.id.btn_download).setVisibility(View.GONE);

            holder.backgroundLayout = (LinearLayout) convertView.findViewById(R.id.llBackground);
            holder.userIcon = (VView) convertView.findViewById(R.id.imbItemQuestionHistoryPostUserIcon);
            holder.thumb = (ImageButton) convertView.findViewById(R.id.imbItemQuestionHistoryPostQuestionThumb);
            holder.bonus = (TextView) convertView.findViewById(R.id.tvItemQuestionHistoryPostBonus);
            holder.replyCount = (TextView) convertView.findViewById(R.id.tvItemQuestionHistoryPostReplyCount);
            holder.gradeAndSubject = (TextView) convertView.findViewById(R.id
                    .tvItemQuestionHistoryPostGradeAndSubject);
            holder.description = (TextView) convertView.findViewById(R.id.tvItemQuestionHistoryPostDescription);
            holder.time = (TextView) convertView.findViewById(R.id.tvItemQuestionHistoryPostTime);
            holder.userName = (TextView) convertView.findViewById(R.id.tvItemQuestionHistoryPostUserName);
            holder.solvedMarker = (ImageView) convertView.findViewById(R.id.ivItemQuestionHistoryPostSolvedMarker);
            holder.redPoint = (ImageView) convertView.findViewById(R.id.ivItemQuestionHistoryPostRedPoint);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.cbSelect);
            holder.fclover = (FcloverView) convertView.findViewById(R.id.ivFclover);
            holder.tips = (TextView) convertView.findViewById(R.id.tvTips);

            holder.userName.setOnClickListener(setIconClickListener);
            holder.userIcon.setOnClickListener(setIconClickListener);

            holder.description.setMovementMethod(LinkMovementMethod.getInstance());

            convertView.setTag(holder);

        } else {
            holder = (PostViewHolder) convertView.getTag();
        }
        // Tips are hidden on every bind, recycled views included.
        holder.tips.setVisibility(View.GONE);

        final CheckBox box = holder.selectBox;
        // Any exception while binding is logged, and the view is returned as far as it got bound.
        try {

            // One listener serves both the row background and the description's touch handler, so
            // tapping description text outside a link acts like tapping the row.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (edit_mode) {
                        toggleSelection(box, position);
                    } else {
                        if (resultItem.getStatus().getVisibility() == View.VISIBLE) {
                            dismissRedPoint(position);
                        }
                        Intent intent = new Intent();
                        intent.setClass(context, QuestionDetailActivity.class);
                        intent.putExtra("POST", post);
                        intent.putExtra("FROM_WHERE", 19);
                        context.startActivityForResult(intent, REQUEST_CODE_DETAIL);
                    }
                }
            };
            holder.backgroundLayout.setOnClickListener(listener);

            // user icon

            AvatarLoader.showAvatar(holder.userIcon, UserInfo.getInstance().iconURL, UserInfo.getInstance()
                    .getCertify());

            bindUserName(holder.userName, resultItem);

            holder.fclover.loadLevelImage(UserInfo.getInstance().getFcloverLevel(), new FcloverView.OnLoadCompleteListener
                    () {
                @Override
                public void onLoadComplete() {
                    notifyDataSetChanged();
                }
            });

            holder.time.setText(resultItem.getDisplayTime());

            // Local image path for the thumbnail: the post's own client image name, else the title
            // of the question that QuestionManager finds for this post, else null.
            String titleName = null;
            if (post.getClientImageName() != null) {
                titleName = post.getClientImageName();
            } else {
                Question result = QuestionManager.getInstance().getQuestionByPost(post, context);
                if (result != null) {
                    titleName = result.getTitle();
                }
            }

            String pageName = context.getResources().getString(R.string
                    .umeng1_see_question_thumb_in_question_history) + "p_" + post.getPostId();
            final ImageButton thumb = holder.thumb;
            holder.thumb.setMaxHeight((int) (0.6 * ObtezoUtils.getScreenWidth()));
            // Posted so it runs after layout, when the parent's width is known. The thumb may then
            // be at most the parent width less both horizontal margins, for example 1000 - 2 * 24
            // = 952 px.
            holder.thumb.post(new Runnable() {

                @Override
                public void run() {
                    View parent = (View) thumb.getParent();
                    int marginPixels = context.getResources().getDimensionPixelSize(
                            R.dimen.question_history_thumbnail_margin_horizontal);
                    thumb.setMaxWidth(parent.getWidth() - marginPixels * 2);
                }
            });
            if (titleName != null) {
                loadThumbnail(holder.thumb, titleName, position, pageName);
            } else {
                // Only reached when the client image name is null, so the tap handler set next can
                // open only the post's photo URL.
                BitmapUtil.displayQuestionImage(
                        holder.thumb,
                        R.drawable.question_thumb_background,
                        null, post, true);
                loadThumbnailOrPhoto(holder.thumb, post.getClientImageName(), post.getPhotoUrl(), pageName);
            }
            setGradeAndSubject(holder.gradeAndSubject, resultItem, 4);
            updateSolvedMarker(holder.solvedMarker, resultItem, position);

            // Description text is built as a spannable from the question information plus the
            // referred friends; the link movement method set at inflation makes its spans
            // clickable.
            holder.description.setText(new ReferredUserSpannable(post.getQuestionInformation(), post
                    .getReferedFriends(), context).getSpannable());

            holder.description.setOnTouchListener(new SpanClickTouchListener(listener));

            // Concatenating with an empty string turns the reward and reply counts into text.
            holder.bonus.setText(post.getRewards() + "");
            holder.replyCount.setText(post.getReplysCount() + "");

            bindCheckBox(holder.selectBox, position);
            // As in the answered row, this must come after the thumbnail binding, which reattaches
            // a listener and so makes the thumb clickable again.
            if (edit_mode) {
                holder.thumb.setClickable(false);
                holder.userIcon.setClickable(false);
            }
            int spec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            holder.gradeAndSubject.measure(spec, spec);
            holder.selectBox.measure(spec, spec);
            // Same width rule as the answered row: screen width less 83 dp, less the label width
            // and, in edit mode, less the check box plus 5 dp.
            int width = ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(83, context) - holder.gradeAndSubject
                    .getMeasuredWidth() - (edit_mode ? holder.selectBox.getMeasuredWidth() + ScreenUtils.dpToPx(5,
                    context) : 0);

            holder.userName.setEllipsize(TextUtils.TruncateAt.END);
            holder.userName.setMaxWidth(width);
        } catch (Exception ex) {
            AppLog.logVerbose(TAG, "getPostView, error: ");

        }
        return convertView;
    }

    /**
     * Binds a row for a question that is in progress or stopped: uploading, searching, failed or
     * waiting for an action. The Question cast is guarded, so an item that is not a Question still
     * renders, with a placeholder thumb and a page name ending in q_.
     */
    private View renderStatusItem(final int position, View convertView) {
        StatusViewHolder holder;
        if (convertView == null) {
            holder = new StatusViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_question_history_status, null);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.llItemQuestionHistoryStatus);
            holder.statusText = (TextView) convertView.findViewById(R.id.tvItemQuestionHistoryStatusStatusText);
            holder.optionsText = (TextView) convertView.findViewById(R.id.tvItemQuestionHistoryStatusOptionsText);
            holder.searchingBar = (ProgressBar) convertView.findViewById(R.id.pbItemQuestionHistoryStatusSearching);
            holder.uploadingBar = (ProgressBar) convertView.findViewById(R.id.pbItemQuestionHistoryStatusUploading);
            holder.time = (TextView) convertView.findViewById(R.id.tvItemQuestionHistoryStatusTime);
            holder.thumb = (ImageButton) convertView.findViewById(R.id.imbItemQuestionHistoryStatusQuestionThumb);
            holder.userIcon = (VView) convertView.findViewById(R.id.imbItemQuestionHistoryStatusUserIcon);
            holder.userName = (TextView) convertView.findViewById(R.id.tvItemQuestionHistoryStatusUserName);
            holder.failureIcon = (ImageView) convertView.findViewById(R.id.ivItemQuestionHistoryStatusFailure);
            holder.redPoint = (ImageView) convertView.findViewById(R.id.ivItemQuestionHistoryStatusRedPoint);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.cbSelect);
            holder.fclover = (FcloverView) convertView.findViewById(R.id.ivFclover);

            holder.userName.setOnClickListener(setIconClickListener);
            holder.userIcon.setOnClickListener(setIconClickListener);
            convertView.setTag(holder);
        } else {
            holder = (StatusViewHolder) convertView.getTag();
        }

        final SearchResult resultItem = (SearchResult) objectsList.get(position);
        Question resultQuestion = null;
        String titleName = null;
        try {
            resultQuestion = (Question) objectsList.get(position);
            titleName = resultQuestion.getTitle();
        } catch (Exception ex) {

            AppLog.logVerbose(TAG, "getting status view , error: " + ex.toString());
        }

        AvatarLoader.showAvatar(holder.userIcon, UserInfo.getInstance().iconURL, UserInfo.getInstance()
                .getCertify());
        String pageName = context.getResources().getString(R.string.umeng1_see_question_thumb_in_question_history) +
                "q_" + (resultQuestion != null ? resultQuestion.getSearchResultQuestionId() : "");
        if (titleName != null) {
            loadThumbnail(holder.thumb, titleName, position, pageName);
        } else {
            BitmapUtil.displayQuestionImage(
                    holder.thumb,
                    R.drawable.question_thumb_background,
                    resultQuestion, null, true);
            loadThumbnailOrPhoto(holder.thumb, titleName,
                    resultQuestion != null ? resultQuestion.getPhotoUrl() : null, pageName);
        }

        bindUserName(holder.userName, resultItem);

        holder.fclover.loadLevelImage(UserInfo.getInstance().getFcloverLevel(), new FcloverView.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete() {
                notifyDataSetChanged();
            }
        });

        // Status decides which indicators show: -1 or 2 show the failure icon and options text, -2
        // the upload bar, and 0 the search bar. Each branch also hides its views otherwise,
        // because recycled rows may still show them.
        QuestionListItem status = resultItem.getStatus();
        holder.statusText.setText(status.statusText);
        holder.time.setText(resultItem.getDisplayTime());
        if ((status.questionStatus == -1) || (status.questionStatus == 2)) {
            holder.optionsText.setVisibility(View.VISIBLE);
            holder.failureIcon.setVisibility(View.VISIBLE);
            holder.optionsText.setText(resultItem.getStatus().optionsText);
        } else {
            holder.failureIcon.setVisibility(View.GONE);
            holder.optionsText.setVisibility(View.GONE);
        }
        // For an uploading question, the task cached under its title reports its current progress
        // and is bound to this bar so it can keep updating it. With no cached task, the bar is
        // shown without its progress being set.
        if (status.questionStatus == -2) {
            holder.uploadingBar.setVisibility(View.VISIBLE);
            Question question = (Question) objectsList.get(position);
            PictureQuestionUploader uploader = QuestionCache.getUploadingTask(question.getTitle());
            if (uploader != null) {
                holder.uploadingBar.setProgress(uploader.getUploadStatus());
                uploader.bindProgressBar(holder.uploadingBar);
            }

        } else {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            holder.uploadingBar.setVisibility(View.INVISIBLE);

        }

        if (status.questionStatus == 0) {
            holder.searchingBar.setVisibility(View.VISIBLE);
        } else {
            holder.searchingBar.setVisibility(View.GONE);
        }
        final CheckBox box = holder.selectBox;
        // Outside edit mode, the tap depends on the status read from the question: -1 retries the
        // upload, 3 resubmits the question for answering, and anything else opens the detail
        // screen.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (edit_mode) {
                    toggleSelection(box, position);
                } else {

                    Intent intent = new Intent();
                    Question question = (Question) resultItem;

                    // Opened on the current user's database; each branch below closes it.
                    AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(context, context.getResources()
                                    .getString(R.string.db_name),
                            UserInfo.getInstance().userID);
                    int status = question.getStatusInfo().questionStatus;

                    if (resultItem.getStatus().getVisibility() == View.VISIBLE) {
                        dismissRedPoint(position);
                    }

                    System.out.println("qStatus:" + status);
                    // Retry after a failed upload: mark the question as uploading (-2), store it
                    // with update type 2, log the submit click, start a new uploader and register
                    // it in the cache so the uploading row can bind its progress bar, then refresh
                    // the list.
                    if (status == -1) {
                        question.updateStatus(-2);

                        dbHelper.updateQuestionByType(question, 2);
                        dbHelper.closeDatabase();
                        RequestTracer.logClick(RequestTracer.EXPLAIN.SUBMIT, null, "question_history");
                        // start upload again
                        PictureQuestionUploader uploader = new PictureQuestionUploader(question);
                        uploader.startUpload();
                        QuestionCache.addUploadingQuestion(question, uploader);

                        notifyDataSetChanged();
                        dbHelper.closeDatabase();
                        view.setEnabled(true);
                    } else

                        if (status == 3) {
                        // Status 3 is reset to searching (0), stored, and added to the answer
                        // cache; the list is then refreshed so the row shows its search bar.
                        question.updateStatus(0);

                        dbHelper.updateQuestionByType(question, 2);
                        dbHelper.closeDatabase();
                        QuestionCache.addAnswerQuestion(question);
                        notifyDataSetChanged();
                        dbHelper.closeDatabase();
                        view.setEnabled(true);
                    } else {
                        dbHelper.closeDatabase();

                        // Statuses -2 and 0 open the detail screen with just the question; other
                        // statuses also pass the title as the client name.
                        if (status == -2 || status == 0) {
                            intent.setClass(context, QuestionDetailActivity.class);
                            intent.putExtra("QUESTION", question);
                            intent.putExtra("FROM_WHERE", 19);
                            context.startActivityForResult(intent, REQUEST_CODE_DETAIL);
                        } else {

                            intent.setClass(context, QuestionDetailActivity.class);
                            intent.putExtra("CLIENT_NAME", question.getTitle());
                            intent.putExtra("QUESTION", question);
                            intent.putExtra("FROM_WHERE", 19);
                            context.startActivityForResult(intent, REQUEST_CODE_DETAIL);
                        }
                    }
                }
            }
        };
        holder.layout.setOnClickListener(listener);

        // The clickability change at the end follows the thumbnail binding above, which reattached
        // the thumb's listener.
        bindCheckBox(holder.selectBox, position);
        if (edit_mode) {
            holder.thumb.setClickable(false);
            holder.userIcon.setClickable(false);
        }
        return convertView;
    }

    /**
     * Shows the marker only for SOLVED; UNSOLVED and any other value hide it with INVISIBLE, so
     * the row keeps its space. The position argument is not read.
     */
    private void updateSolvedMarker(ImageView solvedMarker, SearchResult resultItem, int position) {
        int solveStatus = resultItem.getStatus().getSolveStatus();
        switch (solveStatus) {
            case QuestionListItem.UNSOLVED:
                solvedMarker.setVisibility(View.INVISIBLE);
                break;
            case QuestionListItem.SOLVED:
                solvedMarker.setVisibility(View.VISIBLE);
                break;
            default:
                solvedMarker.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Clears a row's unread marker in memory and in the database. A Question is stored with update
     * type 5. For a Post, the post status is hidden, its matching question (if one is found) is
     * stored with type 5, and the post status is stored with type 5. Items of neither type change
     * nothing. Exceptions are logged, and the database is closed and the list refreshed either
     * way.
     */
    private void dismissRedPoint(int position) {

        AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name),
                UserInfo.getInstance().userID);
        try {

            if (objectsList.get(position) instanceof Question) {
                AppLog.logVerbose(TAG, "dismissing red point of question");
                Question question = (Question) objectsList.get(position);
                question.getStatusInfo().setVisibility(View.INVISIBLE);
                dbHelper.updateQuestionByType(question, 5);

            } else if (objectsList.get(position) instanceof Post) {

                Post post = (Post) objectsList.get(position);
                post.getPostStatus().setVisibility(View.INVISIBLE);


                Question question = QuestionManager.getInstance().getQuestionByPost(post, context);
                if (question != null) {
                    dbHelper.updateQuestionByType(question, 5);
                }
                dbHelper.updatePostStatus(post, question, 5);
            }

        } catch (Exception ex) {
            AppLog.logVerbose(TAG, "class casting exception? error: " + ex.toString());
        }
        dbHelper.closeDatabase();
        notifyDataSetChanged();
    }

    /**
     * Delegates to PostTagHelper, which fills the grade and subject label from the item with the
     * given line count; every caller passes 4.
     */
    private void setGradeAndSubject(TextView gradeAndSubject, SearchResult resultItem, int lines) {
        PostTagHelper.bindAskableLabel(gradeAndSubject, resultItem, lines);
    }

    /**
     * Shows the local file at titleName through a file URI, with the placeholder while it loads. A
     * tap logs the analytics page and opens the full image screen with that same path.
     */
    @SuppressLint("NewApi")
    private void loadThumbnail(ImageButton thumb, final String titleName, final int position, final String pageName) {

        BitmapUtil.displayImageUrl(thumb, R.drawable.question_thumb_background, "file://" + titleName, true, false);

        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.startPageByName(pageName, context);
                context.startActivity(new Intent(context, QuestionImageActivity.class).putExtra("imageUrl", titleName));
            }
        });

    }

    /**
     * Only sets the tap handler; the caller shows the image itself. The local path wins over the
     * photo URL, and with neither one the tap logs the page but opens nothing.
     */
    private void loadThumbnailOrPhoto(ImageButton thumb, final String titleName, final String photoUrl, final String
            pageName) {

        thumb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.startPageByName(pageName, context);
                Intent intent = new Intent(context, QuestionImageActivity.class);
                if (titleName != null) {
                    intent.putExtra("imageUrl", titleName);
                } else if (photoUrl != null) {
                    intent.putExtra("QUESTION_PHOTO_URL", photoUrl);
                } else {
                    return;
                }

                context.startActivity(intent);
            }
        });
    }

    /**
     * Prefers the signed-in user's name, then the item's user name, then a fixed unregistered-user
     * label for anonymous logins. If none applies, the text is left untouched, so a recycled row
     * keeps its old name.
     */
    private void bindUserName(TextView textView, SearchResult resultItem) {

        if (UserInfo.getInstance().getName() != null) {
            textView.setText(UserInfo.getInstance().getName());
        } else if (resultItem.getUser().getUserName() != null) {
            textView.setText(resultItem.getUser().getUserName());
        } else if (LeshangxueApplication.getGlobalContext().getLoginStatus()
                == ObtezoUtils.LoginStatus.ANONYMOUS_USER_S) {
            textView.setText("未注册用户");
        }
    }


    /**
     * Takes effect on the next bind; the adapter does not refresh the list itself.
     */
    public void setEditMode(boolean isInEditMode) {
        edit_mode = isInEditMode;
    }

    /**
     * Resets the count, the counter label and every flag to false. It does not call
     * notifyDataSetChanged, so the on-screen boxes update when the caller refreshes.
     */
    public void clearSelection() {
        cur_sel_quantity = 0;
        tv_selected_quantity.setText("已选0题");
        for (int i = 0; i < _isChecked.size(); i++) {
            _isChecked.set(i, false);
        }
    }

    /**
     * Lets the activity set the running count directly, for example after select-all marks every
     * row, so later toggles count from that number.
     */
    public void setSelectedCount(int count) {
        cur_sel_quantity = count;
    }

    /**
     * Child views cached for the answered-question layout, stored as the row view's tag.
     */
    static class SuccessViewHolder {

        LinearLayout background;
        TextView gradeAndSubject;
        TextView content;
        TextView time;
        VView userIcon;
        TextView userName;
        ImageButton thumb;
        ImageView solvedMarker;
        ImageView redPoint;
        CheckBox selectBox;
        FcloverView fclover;
    }

    /**
     * Child views cached for the in-progress status layout.
     */
    static class StatusViewHolder {
        LinearLayout layout;
        TextView statusText;
        TextView optionsText;
        ProgressBar searchingBar;
        ProgressBar uploadingBar;
        TextView time;
        ImageButton thumb;
        VView userIcon;
        TextView userName;
        ImageView failureIcon;
        ImageView redPoint;
        CheckBox selectBox;
        FcloverView fclover;
    }

    /**
     * Child views cached for the post layout.
     */
    static class PostViewHolder {
        LinearLayout backgroundLayout;
        VView userIcon;
        ImageButton thumb;
        TextView bonus;
        TextView replyCount;
        TextView gradeAndSubject;
        TextView description;
        TextView time;
        TextView userName;
        ImageView solvedMarker;
        ImageView redPoint;
        CheckBox selectBox;
        FcloverView fclover;
        TextView tips;
    }

    /**
     * Removes the held guide text view from StudyClockManager and forgets it; does nothing when
     * none is held.
     */
    public void cancelGuide() {
        if (tvGuide != null) {
            StudyClockManager.getInstance(context).removeTextView(tvGuide);
            tvGuide = null;
        }
    }

    //------------------------selection related functions-------------------
    private void bindCheckBox(CheckBox selectBox, final int position) {
        // Visibility is set before the bounds check, so the box still follows edit mode even when
        // the position has no flag.
        if (edit_mode) {
            selectBox.setVisibility(View.VISIBLE);
        } else {
            selectBox.setVisibility(View.GONE);
        }
        if (position < 0 || position >= _isChecked.size()) {
            AppLog.logVerbose(TAG, "Index out of bounds");
            return;
        }
        // Checked state comes from the flag list, and selection changes go through the click
        // listener; the checked-change listener is set to do nothing.
        selectBox.setChecked(_isChecked.get(position));
        selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }

        });
        selectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                toggleSelection(cb, position);
            }
        });
    }

    /**
     * Flips one flag and moves the count by one, then updates the counter label and the select-all
     * box. With flags [false, true, false] and a count of 1, toggling position 0 gives [true,
     * true, false] and a count of 2; if the activity reports 2 questions, select-all is checked.
     */
    private void toggleSelection(CheckBox cb, int position) {
        if (position < 0 || position >= _isChecked.size()) {
            AppLog.logVerbose(TAG, "Index out of bounds");
            return;
        }
        if (_isChecked.get(position)) {
            _isChecked.set(position, false);
            cur_sel_quantity--;
        } else {
            _isChecked.set(position, true);
            cur_sel_quantity++;
        }
        tv_selected_quantity.setText("已选" + cur_sel_quantity + "题");
        // Any single toggle while select-all is checked unchecks it and clears the activity's
        // select-all flag, because the selection no longer comes from select-all.
        if (cb_select_all != null && cb_select_all.isChecked()) {
            cb_select_all.setChecked(false);
            context.selectAllUsed = false;
        }
        if (cur_sel_quantity == context.getQuestionCount()) {
            cb_select_all.setChecked(true);
        }
        // Sets the box from the stored flag, so it matches even when the toggle came from a row
        // tap rather than from the box.
        cb.setChecked(_isChecked.get(position));
    }
}
