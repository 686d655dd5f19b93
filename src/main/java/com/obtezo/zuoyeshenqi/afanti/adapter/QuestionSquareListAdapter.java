/*
 * Turns a list of posts into rows for a question-square list, optionally led by sticky posts and
 * followed by a rotating spam ticker row and a "money talks" row of flying answer cards.
 * updateStickIndex sets stickyIndex from the run of non-normal posts at the head of the list, and
 * getItemViewType and createView use that index with showSpam and showMoneyTalks to choose a row
 * builder and to shift the row position back into posts. Post rows are bound either as ad cards or
 * as normal posts; clicks start browser, discussion, detail or image activities and record the
 * post as read. The spam and money-talks rows run paired ObjectAnimators that restart themselves
 * after a delay until cancelAnimations sets animationsStopped. setShowSpam creates the spams list,
 * so it must run before setSpams or before a spam row is built.
 */
package com.obtezo.zuoyeshenqi.afanti.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDiscusBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionSquareActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.SeekForHelpDirectlyActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.entity.MutableDocEntity;
import com.obtezo.zuoyeshenqi.afanti.fragment.QuestionSquareFragment;
import com.obtezo.zuoyeshenqi.afanti.utils.FlyingInfo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FcloverView;
import com.obtezo.zuoyeshenqi.afanti.view.VView;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import android.animation.Animator;
import unnamed.AvatarLoader;
import unnamed.CopyButtonBinder;
import unnamed.EventTracker;
import unnamed.ImageLoadHelper;
import unnamed.LoadingPageDao;
import unnamed.Logger;
import unnamed.PostTagHelper;
import unnamed.ProfileClickListener;
import android.animation.ObjectAnimator;
import unnamed.ReferredUserSpannable;
import unnamed.ScreenUtils;
import unnamed.ShareCard;
import unnamed.SkinAwareAdapter;
import unnamed.SpanClickTouchListener;
import unnamed.PreferenceStore;
import unnamed.QuestionManager;
import unnamed.QuestionListItem;
import unnamed.TimeUtils;

/**
 * Row adapter whose row layout is set by stickyIndex and the show flags, so notifyDataSetChanged
 * recomputes the index before each refresh.
 */
public class QuestionSquareListAdapter extends SkinAwareAdapter {
    private static final String TAG = "QuestionSquareListAdapter";

    /**
     * When false, every row is a post row and the sticky, spam and money-talks rows are never
     * built.
     */
    private boolean showSticky = true;
    private boolean showSpam = false;
    /**
     * filtered is sent to opened posts as an intent extra, and selectMode is only stored.
     */
    private boolean selectMode, filtered;
    /**
     * Index of the last leading sticky post, or -1 when there is none; rows 0..stickyIndex map
     * straight to posts.
     */
    private int stickyIndex;

    private List<Post> posts;
    /**
     * Created by setShowSpam with two placeholders so the ticker's size-two check passes before
     * real spams arrive.
     */
    private ArrayList<Post> spams;

    /**
     * Both pairs are created when their row is first inflated and stay null until then, which
     * startAnimations and cancelAnimations check.
     */
    private ObjectAnimator spamAnimUp, spamAnimDown;
    private ObjectAnimator talksAnimLeft, talksAnimRight;
    /**
     * Checked in every onAnimationEnd so the self-restarting loops stop after cancelAnimations.
     */
    private boolean animationsStopped = false;

    /**
     * Colour applied to the user name at the start of each spam ticker line.
     */
    private final int highlightColor = Color.argb(255, 90, 132, 177);

    private BackActionBarActivity activity;
    /**
     * Defaults to 100; a value of 102 switches the tip label on post rows.
     */
    private int currentType = 100;
    /**
     * Cards shown by the money-talks row; null or empty shows the loading panel instead.
     */
    private ArrayList<FlyingInfo> flyingInfos;
    /**
     * Post the ticker will show next in its upper line, carried over from the lower line of the
     * previous cycle.
     */
    private Post currentSpam;
    /**
     * Rotating positions into spams and flyingInfos; each wraps to 0 once it reaches the list
     * size.
     */
    private int spamIndex = 0;
    private int flyingIndex = 0;
    private boolean showBonus = true;
    private boolean showMoneyTalks = false;
    /**
     * Read only when the money-talks animation starts, so a change appears on the next cycle.
     */
    private boolean loadFailed = false;
    private QuestionSquareFragment.RetryCallback retryListener;
    /**
     * Set by the click listener just before openPost reads it, telling the opened screen whether
     * to show the keyboard.
     */
    private boolean openWithKeyboard = false;
    /**
     * Kept in a field so the button's click handler can send the same text to analytics.
     */
    private String teacherButtonText;

    
    /**
     * type becomes currentType and affects only the tip label; showBonus keeps its default of
     * true.
     */
    public QuestionSquareListAdapter(ArrayList<Post> posts,
                                     BackActionBarActivity activity, int type) {
        super(activity);
        this.posts = posts;
        this.activity = activity;
        this.selectMode = false;
        currentType = type;
        updateStickIndex();
    }

    /**
     * showBounds controls whether the bonus and grade/subject views are visible on normal post
     * rows; currentType stays 100.
     */
    public QuestionSquareListAdapter(ArrayList<Post> posts, boolean showBounds,
                                     BackActionBarActivity activity) {
        super(activity);
        this.posts = posts;
        this.activity = activity;
        this.selectMode = false;
        showBonus = showBounds;
        updateStickIndex();
    }
    
    /**
     * Delegates with the default type 100.
     */
    public QuestionSquareListAdapter(ArrayList<Post> posts, BackActionBarActivity activity) {
        this(posts , activity, 100);
    }

    /**
     * Recomputes stickyIndex first so getItemViewType and createView see the same layout the new
     * data implies.
     */
    @Override
    public void notifyDataSetChanged() {
        updateStickIndex();
        super.notifyDataSetChanged();
    }
    
    /**
     * Each call replaces spams with two fresh placeholders, so call setSpams after it to supply
     * real entries.
     */
    public void setShowSpam(boolean showSpam) {
        this.showSpam = showSpam;
        spams = new ArrayList<>();
        spams.add(new FakeSpam());
        spams.add(new FakeSpam());

        // Spams sit right after the sticky block, so the index is recomputed to place the spam
        // row.
        if(showSpam && posts != null) {
            updateStickIndex();
        }
    }

    public void setShowMoneyTalks(boolean showMoneyTalks) {
        this.showMoneyTalks = showMoneyTalks;
    }

    /**
     * find last index of sticky view
     */
    public void updateStickIndex() {
        // Reset to "no sticky rows" so an empty or null list leaves row 0 as the first non-post or
        // post row.
        stickyIndex = -1;

        if (posts != null && posts.size() > 0) {
            // Only the first ten posts can be sticky. For example, types TOP, TOP, NORMAL give
            // stickyIndex 1; a normal first post gives -1; ten non-normal posts in a row give 9
            // even if more follow.
            final int endIndex = Math.min(10, posts.size());

            for (int i = 0; i < endIndex; ++i) {
                if (posts.get(i).getPostType() == Post.NORMAL_POST) {
                    break;
                }

                stickyIndex = i;
            }

            Logger.logDebug(TAG, "last index of sticked view is " + stickyIndex);
        }
    }
    
    
    /**
     * Takes effect on the next refresh; the view type count it changes should be fixed before the
     * list first uses this adapter.
     */
    public void setShowSticky(boolean showSticky) {
        this.showSticky = showSticky;
    }

    
    
    public void setEmptyAction(boolean action) {

    }

    public void setSelectMode(boolean mode) {
        this.selectMode = mode;
    }


    public void setFiltered(boolean flag){
        filtered = flag;
    }


    /**
     * Needs the list created by setShowSpam and at least two entries; a shorter or null list is
     * logged and ignored, keeping the previous spams.
     */
    public void setSpams(ArrayList<Post> spams) {
        if(spams != null && spams.size() >= 2) {
            this.spams.clear();
            this.spams.addAll(spams);
        } else {
            Logger.logVerbose(TAG, "spams should not be null or shorter than 2");
        }
    }
    
    /**
     * Swaps the backing list without recomputing stickyIndex; that happens on the next
     * notifyDataSetChanged.
     */
    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
    }
    
    public void setFlyingInfos(ArrayList<FlyingInfo> flyingInfos) {
        this.flyingInfos = flyingInfos;
    }

    /**
     * One row per post plus one for each enabled special row; for example, 20 posts with spam and
     * money talks on give 22 rows.
     */
    @Override
    public int getCount() {
        if (posts == null) {
            return 0;
        }

        int size = posts.size();

        if(showMoneyTalks) {
            size++;
        }

        return showSpam ? (size + 1) : size;
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type ids used: 0 for posts, 1 for sticky, then 2 and 3 for spam and money talks in that
     * order. With all flags on the count is 4.
     */
    @Override
    public int getViewTypeCount() {
        int count = 1;

        if (showSticky) {
            count = 2;
        }
        
        if (showSpam) {
            count += 1;
        }

        if(showMoneyTalks) {
            count += 1;
        }
        
        return count;
    }

    /**
     * Mirrors the branch order in createView so recycled views always match their builder. For
     * example, with stickyIndex 1 and both rows on, positions 0-1 give 1, 2 gives 2, 3 gives 3 and
     * the rest give 0; with stickyIndex -1 and spam on, position 0 is the spam row.
     */
    @Override
    public int getItemViewType(int position) {
        if (showSticky) {
            if (position <= stickyIndex) {
                return 1;
            } else if (showSpam && position == stickyIndex + 1) {
                return 2;
            } else if(showMoneyTalks && position == stickyIndex + (showSpam ? 2 : 1)) {
                return showSpam ? 3 : 2;
            }
        }

        return 0;
    }

    /**
     * Maps a row position to a builder and, for post rows after the special rows, to an index in
     * posts.
     */
    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        // Without sticky handling there are no special rows, so positions index posts directly.
        if(!showSticky) {
            return getPostView(position, convertView);
        } else {
            if(position <= stickyIndex) {
                return getStickView(position, convertView);
            } else if(showSpam && position == stickyIndex + 1){
                return getSpamView(convertView);
            } else if(showMoneyTalks && position == stickyIndex + (showSpam ? 2 : 1)) {
                return getMoneyTalksView(convertView);
            } else if((showSpam && !showMoneyTalks) || (!showSpam && showMoneyTalks)) {
                return getPostView(position - 1, convertView);
            } else if(showSpam && showMoneyTalks) {
                return getPostView(position - 2, convertView);
            } else {
                return getPostView(position, convertView);
            }
        }
    }

    /**
     * Binds one post row, reusing the holder stored on a recycled view; since views are recycled,
     * every listener and visibility that either branch sets is set again on each bind.
     */
    public View getPostView(final int position, View convertView) {
        final PostViewHolder holder;
        // A fresh view is inflated and all child lookups are cached once in the holder.
        if (convertView == null) {
            holder = new PostViewHolder();

            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.item_question_history_post, null);

            holder.background = (LinearLayout) convertView.findViewById(R.id.llBackground);
            holder.userIcon = (VView) convertView
                    .findViewById(R.id.imbItemQuestionHistoryPostUserIcon);
            holder.questionThumb = (ImageButton) convertView
                    .findViewById(R.id.imbItemQuestionHistoryPostQuestionThumb);
            holder.userName = (TextView) convertView
                    .findViewById(R.id.tvItemQuestionHistoryPostUserName);
            holder.time = (TextView) convertView
                    .findViewById(R.id.tvItemQuestionHistoryPostTime);
            holder.gradeAndSubject = (TextView) convertView
                    .findViewById(R.id.tvItemQuestionHistoryPostGradeAndSubject);
            holder.downloadButton = (Button) convertView.findViewById(R.id.btn_download);
            holder.description = (TextView) convertView
                    .findViewById(R.id.tvItemQuestionHistoryPostDescription);
            holder.bonusIcon = (ImageView) convertView
                    .findViewById(R.id.ivItemQuestionHistoryPostBonus);
            holder.bonusText = (TextView) convertView
                    .findViewById(R.id.tvItemQuestionHistoryPostBonus);
            holder.replyCount = (TextView) convertView
                    .findViewById(R.id.tvItemQuestionHistoryPostReplyCount);
            holder.redPoint = (ImageView) convertView
                    .findViewById(R.id.ivItemQuestionHistoryPostRedPoint);
            holder.solvedMarker = (ImageView) convertView
                    .findViewById(R.id.ivItemQuestionHistoryPostSolvedMarker);
            holder.description.setMovementMethod(LinkMovementMethod.getInstance());

            holder.fclover = (FcloverView) convertView.findViewById(R.id.ivFclover);
            holder.tips = (TextView) convertView.findViewById(R.id.tvTips);
            holder.arrow = (LinearLayout) convertView.findViewById(R.id.llArrow);
            holder.replyNow = (LinearLayout) convertView.findViewById(R.id.llReplyNow);

            convertView.setTag(holder);
        } else {
            holder = (PostViewHolder) convertView.getTag();
        }

        // Recycled views are forced visible before binding.
        convertView.setVisibility(View.VISIBLE);

        Post post = posts.get(position);
        final User user = post.getUser();

        // 广告
        if (post.getPostTarget() == 4) {
            final ShareCard ad = post.getPostAD();
            // A post with target 4 but no ad payload is dropped from the list and the adapter
            // refreshed, so this row is rebound with whichever post takes its place.
            if(ad == null) {
                posts.remove(position);
                notifyDataSetChanged();
            } else {
                AvatarLoader.showAvatar(holder.userIcon, ad.getIconUrl(), VView.V.DEFAULT);
                if (!TextUtils.isEmpty(ad.getName())) {
                    holder.userName.setVisibility(View.VISIBLE);
                    holder.userName.setText(ad.getName());
                    // The ad name gets an 8dp top margin; the normal-post branch resets it to zero
                    // because the view may be recycled.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, ScreenUtils.dpToPx(8, activity), 0, 0);
                    holder.userName.setLayoutParams(params);
                }
                holder.fclover.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                // Type 1 shows a category label and type 2 shows a copy button in the same slot;
                // other types leave both views as they were.
                if (ad.getType() == 1) {
                    holder.gradeAndSubject.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.gradeAndSubject.setText(ad.getCategory());
                } else if (ad.getType() == 2) {
                    holder.gradeAndSubject.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    CopyButtonBinder.bindCopyButton(activity,
                            holder.downloadButton,
                            ad);
                }
                if(!TextUtils.isEmpty(ad.getDescription())) {
                    holder.description.setText(ad.getDescription());
                }

                // Ad images are sized from the post's image dimensions, and passing a null post
                // keeps loadThumb from switching to the post's newer thumbnail URL.
                int width = post.getImageWidth();
                int height = post.getImageHeight();
                loadThumb(ad.getImageUrl(), null, holder.questionThumb, width, height);

                holder.solvedMarker.setVisibility(View.GONE);
                holder.replyNow.setVisibility(View.GONE);

                final String targetUrl = ad.getTargetUrl();
                final String browserTitle = ad.getTitle();
                final boolean shareable = ad.isShared();
                final String shareTitle = ad.getShareTitle();
                final String shareContent = ad.getShareContent();
                final String shareImage = ad.getShareIcon();
                final String shareTargetUrl = ad.getShareTargetUrl();

                // Avatar, name and thumbnail are made non-clickable; the arrow, background and
                // description all open the ad page instead.
                holder.userIcon.setClickable(false);
                holder.userName.setClickable(false);
                holder.questionThumb.setClickable(false);

                // Share extras are added only when the ad is shareable; every click also logs an
                // event keyed by the post id.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(activity, BrowserNewActivity.class);
                        intent.putExtra("TARGET_URL", targetUrl);
                        intent.putExtra("BROWSER_TITLE", browserTitle);

                        if (shareable) {
                            intent.putExtra("SHARE_ABLE", true);
                            intent.putExtra("SHARE_TITLE", shareTitle);
                            intent.putExtra("SHARE_CONTENT", shareContent);
                            intent.putExtra("SHARE_IMAGE", shareImage);
                            intent.putExtra("SHARE_TARGET_URL", shareTargetUrl);
                        }

                        activity.startActivity(intent);
                        EventTracker.startPageByName("source_" + post.getPostId() + "_click", activity);
                    }
                };

                holder.arrow.setOnClickListener(listener);
                holder.background.setOnClickListener(listener);
                // The description uses LinkMovementMethod, so this touch listener lets taps
                // outside link spans still open the ad.
                holder.description.setOnTouchListener(new SpanClickTouchListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View widget) {
                        listener.onClick(widget);
                    }
                }));

            }
        }
        else {
            // Only type 102 gets the first label; all other types get the second.
            if (currentType == 102) {
                holder.tips.setText("立即回复");
            } else {
                holder.tips.setText("立即回答");
            }

            // INVISIBLE rather than GONE keeps the row's layout stable when bonuses are hidden.
            if (showBonus == false) {
                holder.bonusText.setVisibility(View.INVISIBLE);
                holder.bonusIcon.setVisibility(View.INVISIBLE);
                holder.gradeAndSubject.setVisibility(View.INVISIBLE);
            } else {
                holder.bonusText.setVisibility(View.VISIBLE);
                holder.bonusIcon.setVisibility(View.VISIBLE);
                holder.gradeAndSubject.setVisibility(View.VISIBLE);
            }
            
            holder.replyNow.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(View.GONE);

            // Zero margins undo the 8dp margin an ad binding may have left on a recycled view.
            holder.userName.setText(user == null ? "" : user.getUserName());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            holder.userName.setLayoutParams(params);

            holder.time.setVisibility(View.VISIBLE);
            // A positive submit time is shown as a relative time; otherwise the preformatted
            // square time string is used.
            if (post.getSubmitTime() > 0) {
                holder.time.setText(TimeUtils.formatRelative(posts.get(position).getSubmitTime()));
            } else {
                holder.time.setText(posts.get(position).getQuestionSquareTime());
            }
            // The arrow opens the post with the keyboard shown, while the background and
            // description open it without.
            holder.arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWithKeyboard = true;
                    openPost(user, position);
                }
            });
            holder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWithKeyboard = false;
                    openPost(user, position);
                }
            });

            holder.description.setOnTouchListener(new SpanClickTouchListener(new View.OnClickListener() {
                @Override
                public void onClick(View widget) {
                    openWithKeyboard = false;
                    openPost(user, position);
                }
            }));

            String thumbUrl = post.getQuestionThumbUrl();

            // With no thumbnail URL, the title of the question that QuestionManager finds for the
            // post is used as the image address.
            if (thumbUrl == null) {
                Question question = QuestionManager.getInstance().getQuestionByPost(post, activity);
                if (question != null) {
                    thumbUrl = question.getTitle();
                }
            }
            int width = post.getImageWidth();
            int height = post.getImageHeight();
            loadThumb(thumbUrl, post, holder.questionThumb, width, height);
            String iconUrl = user == null ? null : user.getIconUrl();
            VView.V certify = user == null ? VView.V.DEFAULT : user.getCertify();
            AvatarLoader.showAvatar(holder.userIcon, iconUrl, certify);

            // 显示个人首页
            ProfileClickListener listener = user == null ? null : new ProfileClickListener(user, activity);
            // A null user gives a null listener, which clears any profile listener left from a
            // previous binding.
            holder.userIcon.setOnClickListener(listener);
            holder.userName.setOnClickListener(listener);

            // Copied to a final local so the click handler can read it.
            final String thumbUrlFinal = thumbUrl;
            holder.questionThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!post.isSpam()) {
                        EventTracker.startPageByName(
                                activity.getResources().getString(R.string.umeng1_see_question_thumb_in_question_sequre) +
                                        post.getPostId(),
                                activity
                        );
                    }
                    Intent intent = new Intent(activity, QuestionImageActivity.class);
                    intent.putExtra("QUESTION_THUMBNAIL_URL", thumbUrlFinal);
                    intent.putExtra("QUESTION_PHOTO_URL", post.getPhotoUrl());
                    Logger.logDebug(TAG, "post id " + post.getPostId() +
                            " photo url " + post.getPhotoUrl());
                    activity.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });


            // The level image loads asynchronously, and the adapter is refreshed when it completes
            // so the row is redrawn.
            if (user != null) {
                holder.fclover.loadLevelImage(
                        user.getFcloverLevel(),
                        new FcloverView.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete() {
                                QuestionSquareListAdapter.this.notifyDataSetChanged();
                            }
                        });
            }

            // set grade and subject
            PostTagHelper.bindPostLabel(holder.gradeAndSubject, post, 4);

            // set description

            String information = post.getQuestionInformation();
            // The description is built as a spannable that marks the post's referred friends.
            holder.description.setText(
                    new ReferredUserSpannable(information, post.getReferedFriends(), activity).getSpannable()
            );
            // set bonus
            holder.bonusText.setText("" + post.getRewards());
            // set reply count
            holder.replyCount.setText("" + post.getReplysCount());

            // A post counts as solved when either its status reports SOLVED or its resolve status
            // is 1.
            if (post.getPostStatus().getSolveStatus() == QuestionListItem.SOLVED
                    || post.getResolveStatus() == 1) {
                holder.solvedMarker.setVisibility(View.VISIBLE);
            } else {
                holder.solvedMarker.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    /**
     * Sizes the thumbnail to the row's width, then loads the image with a placeholder background.
     */
    private void loadThumb(String uri, Post post, ImageButton questionThumb, int width, int height) {
        // Available width is the screen width less 22dp; for a 1080px screen at density 3 that is
        // 1080 - 66 = 1014px.
        final int spaceWidth = ScreenUtils.getScreenWidth(activity) - ScreenUtils.dpToPx(22, activity);
        String imageUrl = uri;

        // With unknown dimensions, the view fills the width, wraps its height and is capped at 60%
        // of the width (608px in the example).
        if(width == 0 || height == 0) {
            questionThumb.setMaxHeight((int) (spaceWidth * 0.6));
            questionThumb.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            questionThumb.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ImageLoadHelper.displayImageUrl(questionThumb,
                    R.drawable.question_thumb_background, imageUrl,
                    true, true);
            return;
        }

        // Height-to-width ratio. Landscape 800x400 (ratio 0.5) gives 1014x507; portrait 400x800
        // (ratio 2) gives a height of 608 and a width of 1014*0.6/2 = 304.
        float ratio = (float)height / width;
        if(width >= height) {
            questionThumb.getLayoutParams().width = spaceWidth;
            questionThumb.getLayoutParams().height = (int) (spaceWidth  * ratio);
        } else {
            questionThumb.getLayoutParams().width = (int) (spaceWidth * 0.6 / ratio);
            questionThumb.getLayoutParams().height = (int) (spaceWidth * 0.6);
        }


        // When a post is given, its newer thumbnail URL wins if it is not empty.
        if(post != null && !TextUtils.isEmpty(post.getNewQuestionThumbUrl())) {
            imageUrl = post.getNewQuestionThumbUrl();
        }

        // The decode size is the image's own dimensions, not the view size computed above.
        ImageSize size = new ImageSize(width, height);
        ImageLoadHelper.displayImageWithOptions(
                questionThumb, R.drawable.question_thumb_background,imageUrl,
                size,
                true, true
        );
    }
    
    /**
     * Users open their own posts in the detail screen; other users' posts and posts with no user
     * open in the discussion board.
     */
    private void openPost(User user, int position) {
        Intent intent = new Intent();
        if (user == null || user.getUserId() != UserInfo.getInstance().getUserId()) {
            intent.setClass(activity, QuestionDiscusBoardActivity.class);
        } else {
            intent.setClass(activity, QuestionDetailActivity.class);
        }

        intent.putExtra("POST", posts.get(position));
        intent.putExtra("SHOW_KEYBOARD", openWithKeyboard);
        intent.putExtra("FLAG_FILTERED", filtered);

        // The post is marked read both in the local database and in memory, and the adapter is
        // refreshed before the activity starts.
        recordPostRead(posts.get(position).getPostId());
        posts.get(position).getPostStatus().setVisibility(8);
        notifyDataSetChanged();

        // Top posts and general posts are logged under different event names.
        if (posts.get(position).getPostType() == Post.TOP_POST) {
            EventTracker.startPageByName(
                    activity.getResources().getString(R.string.umeng1_enter_post) + "_top_" +
                    posts.get(position).getPostId(), activity);
        } else {
            EventTracker.startPageByName(
                    activity.getResources().getString(R.string.umeng1_enter_post) + "_general_" +
                    posts.get(position).getPostId(), activity);
        }
        activity.startActivity(intent);

    }
    
    /**
     * Binds a sticky post row showing only its question text; a null text is shown as empty so
     * recycled rows are cleared.
     */
    private View getStickView(final int position, View convertView) {
        StickViewHolder holder;
        if (convertView == null) {
            holder = new StickViewHolder();

            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.item_question_history_stick, null);

            holder.btnBackground = (Button) convertView.findViewById(R.id.btnItemQuestionHistoryStickBackground);
            holder.imageStick = (ImageView) convertView.findViewById(R.id.imageStick);
            holder.textStick = (TextView) convertView.findViewById(R.id.textStick);

            convertView.setTag(holder);
        } else {
            holder = (StickViewHolder) convertView.getTag();
        }

        // Rebound on every call because the position differs when the view is recycled; the owner
        // check matches openPost.
        holder.btnBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = posts.get(position).getUser();
                Intent intent = new Intent(activity, user == null || user.getUserId() !=
                        UserInfo.getInstance().getUserId() ? QuestionDiscusBoardActivity.class :
                        QuestionDetailActivity.class);
                // The share source is 4 when the host activity's analytics name contains OFFICIAL,
                // otherwise 3.
                intent.putExtra(
                    "SHARE_FROM",
                        activity.getAnalyticsName().contains("OFFICIAL") ? 4 : 3
                );
                intent.putExtra("POST", (Parcelable) posts.get(position));
                intent.putExtra("FLAG_FILIERED", filtered);
                activity.startActivity(intent);
            }
        });
        String text = posts.get(position).getQuestionInformation();
        if(text != null) {
            holder.textStick.setText(text);
        } else {
            holder.textStick.setText("");
        }

        return convertView;
    }

    /**
     * The ticker and its animators are set up only when the view is first inflated; a recycled
     * spam view keeps the animators already stored in the fields.
     */
    private View getSpamView(View convertView) {
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.item_question_square_spam, null);
            final TextView one = (TextView) convertView.findViewById(R.id.tvQuestionSquareSpam1);
            final TextView two = (TextView) convertView.findViewById(R.id.tvQuestionSquareSpam2);

            Button background = (Button) convertView.findViewById(R.id.btnItemQuestionSquareSpamBackground);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(
                            new Intent(activity, QuestionSquareActivity.class)
                                    .putExtra("CURRENT_TYPE", 102));
                }
            });
            
            // At least two spams are needed because each cycle shows the current and the next
            // entry.
            if(spams.size() >= 2) {
                currentSpam = spams.get(0);

                // The slide distance is 25dp converted to pixels for this screen.
                final float dist = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 25,
                        activity.getResources().getDisplayMetrics());
                // Upper line slides out by the distance while the lower line slides in from the
                // distance to its rest position, both over 700ms.
                spamAnimUp = ObjectAnimator.ofFloat(one, "translationY", 0, 0 - dist);
                spamAnimUp.setDuration(700);

                spamAnimDown = ObjectAnimator.ofFloat(two, "translationY", dist, 0);
                spamAnimDown.setDuration(700);

                // Texts change at the start of each upward slide; when it ends it restarts after
                // 1500ms unless animationsStopped is set.
                spamAnimUp.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Same size-two guard as above, because spams may have been replaced since
                        // the animators were built.
                        if(spams != null && spams.size() >= 2) {
                            if (spamIndex >= spams.size()) {
                                spamIndex = 0;
                            }

                            // The upper line shows the entry the lower line showed last cycle, so
                            // the slide looks continuous. With two spams A and B: index 0 shows A
                            // over B, index 1 shows B over A, then the index wraps and the pattern
                            // repeats.
                            one.setText(buildSpamText(currentSpam));

                            // remember get the next spam before index++
                            currentSpam = spams.get(spamIndex + 1 < spams.size() ? spamIndex + 1 : 0);
                            // The lower line shows the entry after spamIndex, wrapping to 0 at the
                            // end of the list.
                            two.setText(buildSpamText(currentSpam));

                            spamIndex++;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Animator.cancel also calls onAnimationEnd, so this flag is what stops
                        // the loop from restarting itself.
                        if (animationsStopped) {
                            return;
                        }
                        // Later cycles wait 1500ms; the first cycle starts at once because no
                        // delay has been set yet.
                        spamAnimUp.setStartDelay(1500);
                        spamAnimUp.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                spamAnimDown.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (animationsStopped) {
                            return;
                        }
                        spamAnimDown.setStartDelay(1500);
                        spamAnimDown.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // Both halves start together and then restart independently, each on its own
                // delay.
                spamAnimUp.start();
                spamAnimDown.start();

                // Counts the initial start as one step of the rotation.
                spamIndex++;
            }
        }
        
        return convertView;
    }

    /**
     * Clears the stop flag first so the end listeners resume looping; animators not built yet are
     * skipped.
     */
    public void startAnimations() {
        animationsStopped = false;
        if(spamAnimUp != null && spamAnimDown != null) {
            spamAnimUp.start();
            spamAnimDown.start();
        }

        if(talksAnimLeft != null && talksAnimRight != null) {
            talksAnimLeft.start();
            talksAnimRight.start();
        }
    }

    /**
     * Sets the stop flag before cancelling, because cancel fires onAnimationEnd, which would
     * otherwise restart each animator.
     */
    public void cancelAnimations() {
        animationsStopped = true;
        if(spamAnimUp != null && spamAnimDown != null) {
            spamAnimUp.cancel();
            spamAnimDown.cancel();
        }

        if(talksAnimLeft != null && talksAnimRight != null) {
            talksAnimLeft.cancel();
            talksAnimRight.cancel();
        }
    }

    public void setLoadFailed(boolean loadFailed) {
        this.loadFailed = loadFailed;
    }

    public void setRetryListener(QuestionSquareFragment.RetryCallback retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Builds the money-talks row once per inflated view; its contents are refreshed each time the
     * left animation starts.
     */
    private View getMoneyTalksView(View convertView) {
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.item_question_square_money_talks, null);
            final Button button = (Button) convertView.findViewById(R.id.btnScanAnsweredQuestion);
            final View emptyPanel = convertView.findViewById(R.id.rlEmptyPanel);
            final ImageView emptyImage = (ImageView) convertView.findViewById(R.id.ivEmpty);
            final TextView emptyText = (TextView) convertView.findViewById(R.id.tvEmpty);
            final View contentFirst = convertView.findViewById(R.id.contentFirst);
            final View contentSecond = convertView.findViewById(R.id.contentSecond);

            // The button label comes from preferences with a built-in default.
            teacherButtonText = PreferenceStore.getInstance().getString(
                    MutableDocEntity.DOC_POST_TEACH,
                    "发帖问老师");
            button.setText(teacherButtonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.startPageByName(
                            "send_post_to_teacher_click_" +
                            ObtezoUtils.toAnalyticsText(teacherButtonText),
                            activity
                    );
                    Intent intent = new Intent(activity, SeekForHelpDirectlyActivity.class);
                    activity.startActivity(intent);
                }
            });
            // set state
            int showEntrance = PreferenceStore.getInstance().getInt(
                    "is_show_question_entry",
                    1
            );

            // A stored value of 0 hides the ask-teacher entry; any other value, including the
            // default 1, shows it.
            if(showEntrance == 0) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }

            // Both card panels open the square with type 103.
            contentFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(
                            new Intent(activity, QuestionSquareActivity.class)
                                    .putExtra("CURRENT_TYPE", 103));
                }
            });

            contentSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(
                            new Intent(activity, QuestionSquareActivity.class)
                                    .putExtra("CURRENT_TYPE", 103));
                }
            });

            // animation for first and second
            float width = ObtezoUtils.getScreenWidth();
            // Cards travel a full screen width so the outgoing one leaves the screen entirely.
            Logger.logDebug(TAG, "Screen width " + width);
            // The first panel slides out to the left while the second slides in from the right,
            // both over 500ms.
            talksAnimLeft = ObjectAnimator.ofFloat(contentFirst, "translationX", 0, -width);
            talksAnimLeft.setDuration(500);

            talksAnimRight = ObjectAnimator.ofFloat(contentSecond, "translationX", width, 0);
            talksAnimRight.setDuration(500);

            talksAnimLeft.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Load failure takes priority: both panels are hidden and the retry panel
                    // calls retryListener when it is not null.
                    if(loadFailed) {
                        contentFirst.setVisibility(View.GONE);
                        contentSecond.setVisibility(View.GONE);
                        emptyPanel.setVisibility(View.VISIBLE);

                        // set empty view
                        emptyImage.setBackgroundResource(R.drawable.loading7);
                        emptyText.setText("加载失败，点击重试");
                        emptyPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(retryListener != null) {
                                    retryListener.onRetry();
                                }
                            }
                        });
                    } else if(flyingInfos == null || flyingInfos.isEmpty()) {
                        // No cards yet, so the loading panel runs its frame animation.
                        contentFirst.setVisibility(View.GONE);
                        contentSecond.setVisibility(View.GONE);

                        emptyPanel.setVisibility(View.VISIBLE);
                        emptyImage.setBackgroundResource(R.drawable.progress_round);
                        // Cast is valid because progress_round is set as the background just
                        // above.
                        AnimationDrawable drawable = (AnimationDrawable) emptyImage.getBackground();
                        drawable.start();
                        emptyText.setText("加载中...");
                    } else {
                        contentFirst.setVisibility(View.VISIBLE);
                        contentSecond.setVisibility(View.VISIBLE);
                        emptyPanel.setVisibility(View.GONE);

                        // Wraps the index when the list has shrunk or the end was reached.
                        if(flyingIndex >= flyingInfos.size()) {
                            flyingIndex = 0;
                        }

                        // The first panel shows flyingIndex and the second the entry after it,
                        // wrapping to 0. With three cards the pairs go 0/1, 1/2, 2/0, then the
                        // index resets.
                        FlyingInfo info = flyingInfos.get(flyingIndex);
                        bindFlyingInfo(info, contentFirst);

                        info = flyingInfos.get(flyingIndex + 1 < flyingInfos.size() ? flyingIndex + 1 : 0);
                        bindFlyingInfo(info, contentSecond);

                        flyingIndex++;
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The same stop flag as the spam ticker; later cycles wait 4500ms.
                    if (animationsStopped) {
                        return;
                    }
                    talksAnimLeft.setStartDelay(4500);
                    talksAnimLeft.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            talksAnimRight.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animationsStopped) {
                        return;
                    }
                    talksAnimRight.setStartDelay(4500);
                    talksAnimRight.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // start animation
            talksAnimLeft.start();
            // Both start right away, then loop independently through their end listeners.
            talksAnimRight.start();
        }

        return convertView;
    }

    /**
     * Builds one ticker line; a missing spam, user, name or tag gives the fixed fallback text.
     */
    private SpannableString buildSpamText(Post spam) {
        String name = null;
        String filterText = null;
        if(spam != null && spam.getUser() != null) {
            name = spam.getUser().getUserName();
            filterText = spam.getFilteredTag();
        }

        SpannableString text;
        // TextUtils.isEmpty treats both null and "" as empty.
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(filterText)) {
            text = new SpannableString("作业写累了吗？点这里看看吧");
        } else {
            text = new SpannableString(name + "刚刚发了一个" + filterText);
            ForegroundColorSpan span = new ForegroundColorSpan(highlightColor);

            // Only the user name, from index 0 to its length, is coloured.
            text.setSpan(span, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return text;
    }

    /**
     * Prepends begin in green, followed by a space, before the content and parses the result as
     * HTML.
     */
    private Spanned buildColoredHtml(String begin, String content) {
        // Define HTML template
        String html = "<font color='#4fbe00'>" + begin + " </font>" + content;
        return Html.fromHtml(html);
    }

    /**
     * Fills one card panel from a FlyingInfo and wires both avatars and names to profile screens.
     */
    private void bindFlyingInfo(FlyingInfo info, View convertView) {
        VView questionerIcon = (VView) convertView.findViewById(R.id.ivQuestioner);
        TextView questionerName = (TextView) convertView.findViewById(R.id.tvQuestionerName);
        TextView questionContent = (TextView) convertView.findViewById(R.id.tvQuestionerContent);

        VView answerIcon = (VView) convertView.findViewById(R.id.ivAnswer);
        TextView answerName = (TextView) convertView.findViewById(R.id.tvAnswerName);
        TextView answerContent = (TextView) convertView.findViewById(R.id.tvAnswerContent);

        ImageView answerTag = (ImageView) convertView.findViewById(R.id.ivAnswerTag);
        ImageView adoptedFlag = (ImageView) convertView.findViewById(R.id.ivAdopted);
        TextView seekTime = (TextView) convertView.findViewById(R.id.tvSeekTime);

        // Each side's highlight text is shown in green ahead of its content.
        questionContent.setText(buildColoredHtml(info.getSeekHighlightContent(), info.getSeekContent()));
        questionerName.setText(info.getSeekUserName());
        AvatarLoader.showAvatar(questionerIcon, info.getSeekPhotoUrl(), VView.V.DEFAULT);

        answerContent.setText(buildColoredHtml(info.getAnswerHighlightContent(), info.getAnswerContent()));
        answerName.setText(info.getAnswerUserName());
        AvatarLoader.showAvatar(answerIcon, info.getAnswerPhotoUrl(), VView.V.DEFAULT);

        // The adopted mark appears only when the adopted status is exactly 1.
        if(info.getAdoptedStatus() != 1) {
            adoptedFlag.setVisibility(View.GONE);
        } else {
            adoptedFlag.setVisibility(View.VISIBLE);
        }

        // The answer tag image is loaded only when a gold-teacher image address is present;
        // otherwise the view keeps whatever image it already had.
        if(!TextUtils.isEmpty(info.getAnswerGoldTeacher())) {
            ImageLoadHelper.displayImageCached(answerTag, info.getAnswerGoldTeacher(), true);
        }
        seekTime.setText(info.getSeekTimeStr());

        // User objects are built from the card's fields so the profile listeners can open profiles
        // directly.
        User questioner = new User(
                info.getSeekUserId(), info.getSeekUserName(), info.getSeekPhotoUrl(),
                info.getSeekUserCertify(), info.getSeekUserStar());
        ProfileClickListener questionerListener = new ProfileClickListener(
                questioner, activity);
        // The answerer is built with 0 for the two numeric fields that the questioner fills with
        // certify and star values.
        User answerer = new User(info.getAnswerUserId(), info.getAnswerUserName(), info.getAnswerPhotoUrl(), 0, 0);
        ProfileClickListener answererListener = new ProfileClickListener(
                answerer, activity);

        questionerIcon.setOnClickListener(questionerListener);
        questionerName.setOnClickListener(questionerListener);

        answerIcon.setOnClickListener(answererListener);
        answerName.setOnClickListener(answererListener);

    }


    /**
     * Opens the per-user database, sets the post's reply visibility to 4 and closes the database
     * again on each call.
     */
    private void recordPostRead(long postId) {
        LoadingPageDao dao = LoadingPageDao.getInstance(activity,
                activity.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        dao.updateReplyVisibility(postId, 4);
        dao.closeDatabase();
    }

    /**
     * Caches child views of a post row so recycled views skip findViewById.
     */
    static class PostViewHolder {
        LinearLayout background;
        VView userIcon;
        ImageButton questionThumb;
        TextView userName;
        TextView time;
        TextView gradeAndSubject;
        Button downloadButton;
        TextView description;
        ImageView bonusIcon;
        TextView bonusText;
        TextView replyCount;
        ImageView redPoint;
        ImageView solvedMarker;

        FcloverView fclover;
        TextView tips;
        LinearLayout arrow;
        LinearLayout replyNow;
    }

    /**
     * Caches child views of a sticky row.
     */
    static class StickViewHolder {
        Button btnBackground;
        ImageView imageStick;
        TextView textStick;
    }

    /**
     * Placeholder post that fills spams until real entries arrive through setSpams.
     */
    class FakeSpam extends Post {
        public FakeSpam() {
            super();
            // Empty name and tag values mean buildSpamText can fall back to its default line.
            setUser(0, "", "", 0, 0, true);
            setFilteredTag("");
        }
    }


}
