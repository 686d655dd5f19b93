/*
 * Base fragment for one page of a message list. Each subclass supplies the message type strings, a
 * page type number, an adapter and the empty-state texts, and the base class handles loading,
 * paging and the empty view. onCreateView resets the paging state, binds the views, loads the
 * first page through MessageUtil into pendingItems and copies it into items, then creates the
 * adapter and calls setupViews. Because of that order, setupViews can rely on listView, adapter
 * and items being ready. Scrolling to the end fetches further pages with the same pageStates
 * cursor, and insertNewItems puts newer messages at the front. MessageHeaderFragment adds header
 * rows with unread badges and runs a MessagePuller sync, and MessageFeedsFragment sends reply
 * clicks to a ReplyPublishView.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.annotation.LayoutRes;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.FeedsMessageActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MessageActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ViewFriendsActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCommentEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.widget.ReplyPublishView;
import com.obtezo.zuoyeshenqi.afanti.fragment.MessagePagerFragment;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

/**
 * {@link Fragment} show different types of messages
 */
public abstract class MessageListFragment extends Fragment {
    /**
     * Limit passed to MessageUtil for each page load.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Combined types counted for the question badge in the message header.
     */
    private static final String[] ALL_MESSAGE_TYPES = {String.valueOf(3), String.valueOf
            (4), String.valueOf(5), String.valueOf
            (11)};
    private static final String[] QUESTION_TYPES = {String.valueOf(3)};
    /**
     * The two answer-related types shown by AnswerMessageFragment.
     */
    private static final String[] ANSWER_TYPES = {String.valueOf(4), String.valueOf(5)};
    private static final String[] FRIEND_TYPES = {String.valueOf(11)};
    private static final String[] FOLLOW_TYPES = {String.valueOf(12)};
    /**
     * Type counted for the friends badge; it is also the type passed to markRead when that header
     * row is clicked.
     */
    private static final String[] FRIEND_REQUEST_TYPES = {String.valueOf(7)};
    /**
     * Types 13 and 14 are the reply and upvote kinds that FeedMessage parses.
     */
    private static final String[] FEEDS_TYPES = {String.valueOf(13), String.valueOf
            (14)};
    protected BackActionBarActivity activity;
    protected PullToRefreshListView listView;
    protected MessageListAdapter adapter;
    protected TextView emptyTextView, emptyHintTextView, titleHintTextView;
    protected String emptyText, emptyHint, titleHint;
    protected ImageView emptyImageView;
    protected Intent jumpIntent;
    /**
     * Set in onCreateView before bindViews; until then updateEmptyState does nothing, so early
     * calls never touch unbound views.
     */
    private boolean viewCreated = false;
    /**
     * Scratch list that loadItems fills; its contents are then appended to items.
     */
    public ArrayList<MessageItem> pendingItems = new ArrayList<>();
    /**
     * Paging cursor handed to MessageUtil on every load; onCreateView seeds it before the first
     * one.
     */
    ArrayList<Integer> pageStates = new ArrayList<>();
    /**
     * The same list is handed to each adapter's constructor, so changes to it show once
     * notifyDataSetChanged runs.
     */
    protected ArrayList<MessageItem> items = new ArrayList<>();
    /**
     * Result of the last loadItems call, true once no older message is left; insertNewItems also
     * reads it when items is empty.
     */
    boolean hasMore = false;

    /**
     * Answer-type messages shown with a MessageMyReplyAdapter; the empty hint opens MainActivity on a
     * chosen tab.
     */
    public static class AnswerMessageFragment extends MessageListFragment {
        @Override
        protected void setupViews() {
            emptyText = LeshangxueApplication.getGlobalContext().getResources().getString(R.string
                    .message_reply_empty);
            emptyHint = "回答问题>";
            titleHint = null;
            // Target of the empty-state hint: MainActivity opened on the square tab.
            jumpIntent = new Intent(getActivity(), MainActivity.class).putExtra("TARGET_TAB",
                    ActivityRouter.getTabName(ActivityRouter.TARGET_SQUARE));
            updateEmptyState();
        }

        @Override
        protected String[] getMessageTypes() {
            return ANSWER_TYPES;
        }

        @Override
        protected MessageListAdapter createAdapter() {
            // getParentFragment must return a MessagePagerFragment or null, otherwise this cast
            // throws.
            return new MessageMyReplyAdapter(items, activity, (MessagePagerFragment) getParentFragment());
        }

        @Override
        protected int getPageType() {
            // Page type sent to MessageUtil with every load for this page.
            return 2;
        }
    }

    /**
     * Question messages (type 3) with page type 1. Each list refresh also marks items that storage
     * already records as read.
     */
    public static class QuestionMessageFragment extends MessageListFragment {
        @Override
        protected void setupViews() {
            emptyText = LeshangxueApplication.getGlobalContext().getResources().getString(R.string
                    .message_question_empty);
            titleHint = null;
            emptyHint = null;
            updateEmptyState();
        }

        @Override
        protected MessageListAdapter createAdapter() {
            return new MessageMyQuestionAdapter(items, activity, (MessagePagerFragment) getParentFragment());
        }

        @Override
        protected String[] getMessageTypes() {
            return QUESTION_TYPES;
        }

        @Override
        protected int getPageType() {
            return 1;
        }

        @Override
        public void notifyListChanged() {
            super.notifyListChanged();
            // Runs after the base class has refreshed the adapter and empty state.
            markReadItemsHandled();
        }

        /**
         * Marks the items that the local storage already records as read.
         */
        public void markReadItemsHandled() {
            // Makes one store lookup per loaded item.
            for (MessageItem item : items) {
                // Read state is looked up by the item's message id (kept in its postId field) in
                // the current user's store.
                if (LoadingPageDao.getInstance(activity, "video_storage",
                        UserInfo.getInstance().userID).isMessageRead(item.getPostId())) {
                    item.markHandled();

                }
            }

        }
    }

    /**
     * System messages (type "1") with page type 3. By default the list's padding and dividers are
     * removed.
     */
    public static class SystemMessageFragment extends MessageListFragment {
        @Override
        protected void setupViews() {
            emptyText = LeshangxueApplication.getGlobalContext().getResources().getString(R.string
                    .message_system_empty);
            titleHint = null;
            emptyHint = null;
            updateEmptyState();
            // Subclasses return false here to keep the layout's padding and dividers.
            if (shouldClearPadding()) {
                listView.getRefreshableView().setPadding(0, 0, 0, 0);
                listView.setPadding(0, 0, 0, 0);
                listView.getRefreshableView().setDividerHeight(0);
            }
        }

        @Override
        protected MessageListAdapter createAdapter() {
            return new MessageSystemAdapter(items, activity, (MessagePagerFragment) getParentFragment());
        }

        protected boolean shouldClearPadding() {
            return true;
        }

        @Override
        protected String[] getMessageTypes() {
            return new String[]{"1"};
        }

        @Override
        protected int getPageType() {
            return 3;
        }

    }

    /**
     * Reuses the system page setup and page type, but shows type 11 with a MessageReferAdapter and
     * keeps the padding.
     */
    public static class FriendMessageFragment extends SystemMessageFragment {

        @Override
        protected boolean shouldClearPadding() {
            return false;
        }

        @Override
        protected MessageListAdapter createAdapter() {
            return new MessageReferAdapter(items, activity, (MessagePagerFragment) getParentFragment());
        }

        @Override
        protected String[] getMessageTypes() {
            return FRIEND_TYPES;
        }
    }

    /**
     * Type 12 page whose adapter actions trigger a list refresh.
     */
    public static class FollowMessageFragment extends SystemMessageFragment {
        @Override
        protected void setupViews() {
            super.setupViews();
            // The adapter is already set by the time setupViews runs, because onCreateView calls
            // createAdapter first.
            if (adapter != null) {
                adapter.setReplyListener(new MessageListAdapter.OnItemActionListener() {
                    @Override
                    public void onItemAction(MessageItem item) {
                        notifyListChanged();
                    }
                });
            }
        }

        @Override
        protected String[] getMessageTypes() {
            return new String[]{String.valueOf(12)};
        }
    }

    /**
     * Shows the message type header and, while notifications are disabled, the permission header
     */
    public static class MessageHeaderFragment extends SystemMessageFragment {

        private TextView questionCountView, feedsCountView, friendsCountView;
        /**
         * Non-null only while the permission header is in the list; onResume removes it and clears
         * this field.
         */
        private View permissionHeader;

        @Override
        protected void bindViews(View view) {
            super.bindViews(view);
            // The permission header is added only if notifications are off when the views are
            // bound.
            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                permissionHeader = LayoutInflater.from(activity).inflate(R.layout
                        .header_message_permission, null, false);
                permissionHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            // Opens this app's details page in the system settings so the user can
                            // turn notifications on; any failure is only printed.
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            getActivity().startActivity(intent);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                });
                // Added before the type header, so it sits above it in the list.
                listView.getRefreshableView().addHeaderView(permissionHeader);
            }
            // Inflating with the list as parent but without attaching gives the row list-style
            // layout params, and addHeaderView then adds it.
            View headerView = LayoutInflater.from(activity).inflate(R.layout
                    .header_message_types, listView.getRefreshableView(), false);

            listView.getRefreshableView().addHeaderView(headerView);

            RelativeLayout questionLayout = (RelativeLayout) headerView.findViewById(R.id
                    .rlMessageHeaderQuestion);
            RelativeLayout feedsLayout = (RelativeLayout) headerView.findViewById(R.id
                    .rlMessageHeaderFeeds);
            RelativeLayout friendsLayout = (RelativeLayout) headerView.findViewById(R.id
                    .rlMessageHeaderFriends);
            questionCountView = (TextView) headerView.findViewById(R.id.tvMessageNumHeaderQuestion);
            feedsCountView = (TextView) headerView.findViewById(R.id.tvMessageNumHeaderFeeds);
            friendsCountView = (TextView) headerView.findViewById(R.id.tvMessageNumHeaderFriends);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener serves all three header rows, so the clicked view's id picks
                    // the action.
                    switch (v.getId()) {
                        case R.id.rlMessageHeaderFriends:
                            Intent intent = new Intent(activity, ViewFriendsActivity.class)
                                    .putExtra("IS_FROM_NOTIFICATION", true);
                            getActivity().startActivity(intent);
                            // Opening the friends page marks type 7 read and clears that badge at
                            // once.
                            MessageUtil.getInstance().markRead(7);
                            MessageUtil.updateBadge(0, friendsCountView);
                            break;
                        case R.id.rlMessageHeaderFeeds:
                            // Without a login the feeds page is not opened and its badge stays.
                            if (!ObtezoUtils.checkLoginOrRegister(getContext())) {
                                return;
                            }
                            getActivity().startActivity(new Intent(getActivity(),
                                    FeedsMessageActivity.class));
                            MessageUtil.updateBadge(0, feedsCountView);
                            break;
                        case R.id.rlMessageHeaderQuestion:
                            // The question badge is not cleared here; the next onResume recounts
                            // it.
                            getActivity().startActivity(new Intent(getActivity(), MessageActivity.class));
                            break;
                        default:
                            break;
                    }
                }
            };
            questionLayout.setOnClickListener(clickListener);
            feedsLayout.setOnClickListener(clickListener);
            friendsLayout.setOnClickListener(clickListener);

        }

        @Override
        protected void setupViews() {
            // Applies the system page setup first: type "1" empty text and no padding.
            super.setupViews();
            if (adapter != null) {
                adapter.setReplyListener(new MessageListAdapter.OnItemActionListener() {
                    @Override
                    public void onItemAction(MessageItem item) {
                        notifyListChanged();
                    }
                });

            }
            // Posted to the list's queue, so the sync starts after onCreateView has finished
            // rather than during it.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    loadSystemData();
                }
            });
        }

        /**
         * Shows a progress dialog, registers a one-shot callback on the MessagePuller singleton,
         * then starts the sync. Both outcomes dismiss the dialog and remove the callback.
         */
        private void loadSystemData() {
            activity.showProgressDialog("");
            MessagePuller.getInstance().setListener(new MessagePuller.SyncCallback() {
                @Override
                public void onSuccess() {
                    activity.dismissProgress();
                    MessagePuller.getInstance().clearListener();
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        // getActivity can return null if the fragment was detached before the sync
                        // ended.
                        MessageUtil.clearNotifications(fragmentActivity);
                    }
                }

                @Override
                public void onFailure() {
                    activity.dismissProgress();
                    MessagePuller.getInstance().clearListener();
                }
            });
            MessagePuller.getInstance().startSync();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Drops the permission header once notifications are enabled, for example after the
            // user comes back from the settings page.
            if (permissionHeader != null) {
                if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                    listView.getRefreshableView().removeHeaderView(permissionHeader);
                    permissionHeader = null;
                }
            }
            // The margin is only adjusted when the image sits in a LinearLayout, because its
            // layout params are cast to LinearLayout.LayoutParams.
            if (emptyImageView.getParent() instanceof LinearLayout) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emptyImageView
                        .getLayoutParams();

                // The top margin is the type header's height plus its bottom padding plus the
                // empty-state margin, which places the image below the header rows.
                layoutParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen
                        .message_header_types_height) + activity.getResources().getDimensionPixelSize
                        (R.dimen.message_header_types_padding_bottom) + activity.getResources()
                        .getDimensionPixelSize(R.dimen.message_empty_top_margin);
                if (permissionHeader != null) {
                    // When the permission header is shown, another header height is added to make
                    // room for it.
                    layoutParams.topMargin += activity.getResources().getDimensionPixelSize(R.dimen
                            .message_header_types_height);
                }
                emptyImageView.setLayoutParams(layoutParams);
            }
            refreshHeaderCounts();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Removing the callback on pause stops a sync that ends later from dismissing or
            // clearing anything for this page.
            MessagePuller.getInstance().clearListener();
            activity.dismissProgress();
        }

        public void refreshHeaderCounts() {
            // friendsCountView is set only in bindViews, so it also stands for the other two badge
            // views; before binding, the badges are skipped.
            if (friendsCountView != null) {
                MessageUtil.updateBadge(MessageUtil.getInstance()
                        .countMessages(ALL_MESSAGE_TYPES), questionCountView);

                MessageUtil.updateBadge(MessageUtil.getInstance()
                        .countMessages(FEEDS_TYPES), feedsCountView);

                MessageUtil.updateBadge(MessageUtil.getInstance()
                        .countMessages(FRIEND_REQUEST_TYPES), friendsCountView);
            }
            // A fresh empty list is passed, so only newly loaded messages are put at the front of
            // items.
            insertNewItems(getActivity(), new ArrayList<MessageItem>());
            notifyListChanged();
        }
    }

    /**
     * Show related comments to users
     */
    public static class MessageFeedsFragment extends MessageListFragment implements
            MessageFeedsAdapter.OnReplyClickListener, ReplyPublishView.OnPublishListener {

        /**
         * Bound in bindViews from R.id.rpvMessage; setupViews and onReplyClick need it set.
         */
        private ReplyPublishView replyPublishView;

        @Override
        protected MessageListAdapter createAdapter() {
            MessageFeedsAdapter feedsAdapter = new MessageFeedsAdapter(items, activity,
                    (MessagePagerFragment) getParentFragment());
            // Reply clicks in the adapter come back to this fragment's onReplyClick.
            feedsAdapter.setReplyListener(this);
            return feedsAdapter;
        }

        @Override
        protected void bindViews(View view) {
            super.bindViews(view);
            replyPublishView = (ReplyPublishView) view.findViewById(R.id.rpvMessage);
        }

        @Override
        protected void setupViews() {
            emptyText = LeshangxueApplication.getGlobalContext().getResources().getString(R.string
                    .message_feeds_empty);
            emptyHint = "回首页>";
            titleHint = null;
            jumpIntent = new Intent(getActivity(), MainActivity.class).putExtra("TARGET_TAB",
                    ActivityRouter.getTabName(ActivityRouter.TARGET_SEARCH));
            // With CLEAR_TOP, an existing MainActivity in the task has the activities above it
            // closed instead of a second one being stacked.
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            updateEmptyState();
            listView.setPadding(0, 0, 0, 0);
            listView.getRefreshableView().setDividerHeight(0);
            listView.setBackgroundResource(R.color.background_white);

            replyPublishView.setOnPublishListener(this);

            // The first child of the activity's content frame is handed over as the view to watch
            // for the soft keyboard; this step is skipped if there is no content frame.
            FrameLayout contentLayout = (FrameLayout) activity.findViewById(android.R.id.content);
            if (contentLayout != null) {
                replyPublishView.setSoftKeyboardListener(contentLayout.getChildAt(0));
            }
        }

        @Override
        protected String[] getMessageTypes() {
            return FEEDS_TYPES;
        }

        @Override
        protected int getPageType() {
            return 4;
        }

        @Override
        public void onPublishStart() {
        }

        @Override
        public void onPublishFailed() {
        }

        @Override
        public void onCommentPublished(FeedCommentEntity feedCommentEntity) {
        }

        @Override
        public void onReplyClick(long feedId, long replyCommentId, int replyUserId, String
                replyUserName) {
            // The reply target and the feed are stored so that the next publish from the view goes
            // out as a reply to that comment.
            replyPublishView.setReplyTarget(replyCommentId, replyUserId, replyUserName);
            replyPublishView.setFeedId(feedId);
        }
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * @return true if we can update the visibility
     */
    private boolean canUpdateViews() {
        return viewCreated;
    }

    public void updateEmptyState() {
        if (canUpdateViews()) {
            // A non-empty list hides all four empty-state views. Otherwise the image is shown, and
            // each text view is shown only when its text is non-empty.
            if (items != null && items.size() > 0) {
                emptyImageView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.GONE);
                titleHintTextView.setVisibility(View.GONE);
                emptyHintTextView.setVisibility(View.GONE);
            } else {
                emptyImageView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(emptyText)) {
                    emptyTextView.setVisibility(View.VISIBLE);
                    emptyTextView.setText(emptyText);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(titleHint)) {
                    titleHintTextView.setVisibility(View.VISIBLE);
                    titleHintTextView.setText(titleHint);
                } else {
                    titleHintTextView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(emptyHint)) {
                    emptyHintTextView.setVisibility(View.VISIBLE);
                    emptyHintTextView.setText(emptyHint);
                    emptyHintTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The hint only acts when the host is a MessageActivity or a
                            // FeedsMessageActivity. In a MessageActivity, the answer hint also
                            // closes the host after opening the main screen.
                            if (activity instanceof MessageActivity) {
                                startActivity(jumpIntent);
                                // Of the hints set here, only AnswerMessageFragment's contains
                                // this text.
                                if (emptyHint.contains("回答问题")) {
                                    activity.finish();
                                }
                            } else if (activity instanceof FeedsMessageActivity) {
                                startActivity(jumpIntent);
                            }
                        }
                    });
                } else {
                    emptyHintTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Marks every loaded item handled without touching the adapter, so callers must call
     * notifyListChanged for the change to show.
     */
    public void refreshItems() {
        for (MessageItem item : items) {
            item.markHandled();
        }
    }

    public void notifyListChanged() {
        if (adapter != null) {
            if (items != null) {
                adapter.notifyDataSetChanged();
            }
        }
        updateEmptyState();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // If the host is not a BackActionBarActivity, the cast error is only logged and
            // activity keeps its previous value, which is null on the first attach.
            activity = (BackActionBarActivity) context;
            Logger.logDebug("MessageActivity", "attached " + context.getClass().getName());
        } catch (Exception e) {
            Logger.logVerbose("MessageFragment", "error, " + e);
        }
    }

    /**
     * Get the layout res id for current message page, override it to customize the layout
     *
     * @return the layout res Id, see R.layout.fragment_message as example layout
     */
    protected @LayoutRes
    int getLayoutResId() {
        return R.layout.fragment_message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets paging and lists each time the view is created, so a recreated view starts again
        // from the first page with a cursor of two zeros.
        pageStates.clear();
        items.clear();
        pendingItems.clear();
        pageStates.add(0);
        pageStates.add(0);

        View view = inflater.inflate(getLayoutResId(), container,
                false);
        // Set before bindViews and setupViews, so the updateEmptyState call inside setupViews
        // takes effect.
        viewCreated = true;
        bindViews(view);

        // The first page is loaded synchronously before the adapter exists, so the adapter starts
        // with those items.
        hasMore = loadItems(activity, pageStates, PAGE_SIZE, pendingItems);
        items.addAll(pendingItems);

        adapter = createAdapter();
        listView.setAdapter(adapter);
        // Pull-to-refresh is off, which leaves the scroll listener as the only way to page.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        setupViews();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Nothing loads while the top row is visible. For example, 10 rows that fit on
                // screen with firstVisibleItem 0 never trigger a fetch.
                if (firstVisibleItem == 0) {
                    return;
                }
                // Loads when the last row is visible. For example, first 5, visible 6, total 11
                // gives 11 >= 11, and the next page is fetched.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (!hasMore) {
                        hasMore = loadItems(activity, pageStates, PAGE_SIZE, pendingItems);
                        items.addAll(pendingItems);
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.logDebug("MessageFragmentSystem", "item click:" + position);
                // Rows without a tag ignore clicks.
                if (view.getTag() != null) {
                    // A row with a tag must carry a MessageUtil.ListenerHolder, or this cast
                    // throws. Its listener marks the row's message handled.
                    MessageUtil.ListenerHolder holder = (MessageUtil.ListenerHolder) view.getTag();
                    holder.getListener().onChanged();
                }

            }
        });
        return view;
    }

    protected abstract MessageListAdapter createAdapter();

    protected abstract void setupViews();

    /**
     * Subclasses override this and call super first, because their extra views use listView.
     */
    protected void bindViews(View view) {
        listView = (PullToRefreshListView) view.findViewById(R.id.lvFragmentMessage);
        emptyTextView = (TextView) view.findViewById(R.id.tvFragmentMessageEmpty);
        emptyHintTextView = (TextView) view.findViewById(R.id.tvFragmentMessageEmptyHint);
        titleHintTextView = (TextView) view.findViewById(R.id.tvFragmentMessageTitleHint);
        emptyImageView = (ImageView) view.findViewById(R.id.ivFragmentMessageEmpty);
    }

    protected abstract String[] getMessageTypes();

    public int getUnreadCount() {
        // Counts messages of this page's own types through MessageUtil.
        return MessageUtil.getInstance().countMessages(getMessageTypes());
    }

    public boolean loadItems(Context context, ArrayList<Integer> pageStates, int limit,
                             ArrayList<MessageItem> targetList) {
        // Passes the shared pageStates cursor together with this page's types and page type.
        return MessageUtil.getInstance()
                .loadMessagesByType(context, pageStates, limit, targetList, getMessageTypes(), getPageType());
    }

    /**
     * Fetches messages newer than the first item's time and prepends them. With no items latestTime is
     * -1, and the fetch runs only while hasMore is true.
     */
    public void insertNewItems(Context context, ArrayList<MessageItem> targetList) {
        // For example, if the first item's time is 1500, messages after 1500 are loaded and
        // prepended in the order MessageUtil returns them.
        long latestTime;
        if (items.size() <= 0) {
            latestTime = -1;
        } else {
            latestTime = items.get(0).getTime();
        }
        if (latestTime != -1 || hasMore) {
            MessageUtil.getInstance().loadMessagesSince(context, targetList, getMessageTypes(), latestTime,
                    getPageType());
            // The whole of targetList is prepended, so callers should pass an empty list or its
            // old contents are added again.
            items.addAll(0, targetList);
        }
    }

    protected abstract int getPageType();

    public void scrollToPosition(int position) {
        Logger.logDebug("MessageActivity", "to position:" + position);
        // The position counts header views, which the inner ListView treats as rows.
        listView.getRefreshableView().smoothScrollToPosition(position);
    }
}
