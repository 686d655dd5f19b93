/*
 * Feeds a list whose position 0 is a header (banner pager, section grid and red packet strip),
 * position 1 is a scrolling row of subject tabs, and every later position is one teacher. The
 * constructor and refreshData copy counts, banners, sections and the red packet remind out of a
 * TutorHomeInfo, and work out whether any teacher is free. createView then binds whichever row
 * kind the position maps to. The banner pager and tab scroll view are stored in fields as those
 * rows are built, so startBannerLoop, stopBannerLoop and the scroll methods only act once those
 * rows exist. Tab clicks update selectedTab and go to TabListener, and apply clicks go to the
 * TeacherBinder.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BonusActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.GetRedPacketActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RechargeCardsActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.fragment.TeachersMainFragment;
import com.obtezo.zuoyeshenqi.afanti.pojo.RedPacketPojo;
import com.obtezo.zuoyeshenqi.afanti.pojo.Section;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinButton;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.obtezo.zuoyeshenqi.afanti.view.FixedImageView;
import com.obtezo.zuoyeshenqi.afanti.widget.banner.AutoLoopViewPager;
import com.obtezo.zuoyeshenqi.afanti.widget.banner.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Rows are built in createView, the SkinAwareAdapter hook, and the three view types let the list
 * recycle header, tab and teacher rows in separate pools.
 */
public class TeachersAdapter extends SkinAwareAdapter {
    /**
     * getItemViewType returns only these three values, and the list sizes its recycle pools from
     * getViewTypeCount, so typeCount has to stay equal to the number of row kinds.
     */
    private final int typeCount = 3;
    private final int typeHeader = 0;
    private final int typeTab = 1;
    private final int typeTeacher = 2;
    final String tag = "TeachersItemAdapter";

    /**
     * Tab labels in display order; an index here is also the selectedTab value and the id that
     * bindTabs gives the matching tab view.
     */
    private String[] subjects;
    private BackActionBarActivity activity;
    /**
     * Teacher rows start at list position 2, so teachers.get(i) is shown at position i + 2;
     * refreshData replaces the whole list.
     */
    public List<Teacher> teachers;
    private LayoutInflater inflater;
    private TabListener tabListener;
    private TeachersFilter dataProvider;
    public List<Banner> banners;
    private List<Section> sections;
    private SectionAdapter sectionAdapter;
    /**
     * The red packet remind: a null value or an empty title hides both strips, and its getCount
     * value picks what a click on the strip opens.
     */
    private ProductInfo headerInfo;
    private TutorHomeInfo pageData;
    public int itemCount;
    /**
     * Index into subjects. It is reset to 0 by setSubjects and changed by a tab click or
     * setSelectedTab.
     */
    private int selectedTab = 0;
    private int screenWidth = 0;
    /**
     * Pixel width of one tab, worked out from screenWidth in the constructor and again in
     * setSubjects.
     */
    private int tabWidth = 0;
    /**
     * These views are looked up when the header or tab row is created and stay null until then, so
     * every public method that uses them checks for null first except scrollTo.
     */
    private HorizontalScrollView tabScrollView;
    private AutoLoopViewPager bannerPager;
    private RelativeLayout bannerLayout;
    private CirclePageIndicator bannerIndicator;
    private GridView sectionGrid;
    /**
     * Set by scrollTo; getScrollX and getScrollY read the live scroll view instead of these.
     */
    private int scrollX;
    private int scrollY;
    private String title;
    /**
     * Read on every header bind, so a change shows after the next notifyDataSetChanged.
     */
    public boolean hideHeader;
    private DisplayImageOptions headerImageOptions;
    private DisplayImageOptions playbackImageOptions;
    private String applyButtonText;
    private TeacherBinder applyListener;
    private WhiteBoardExtraData extraData;
    /**
     * True when no teacher has status 1; bindTabTip shows its tip only while this holds and
     * viewMode is 1.
     */
    private boolean noAvailableTeacher;
    /**
     * Counts copied from the TutorHomeInfo; they keep their old values when refreshData gets a
     * null page.
     */
    public int attentionNum;
    public int tutorNum;
    public int onlineAttentionNum;
    public int onlineTutorNum;
    /**
     * Only mode 1 shows the tab tip; any other value hides it.
     */
    private int viewMode;
    private String selectedSubject;

    /**
     * info may be null, in which case banners, sections and headerInfo stay null, so the header
     * hides its banner area and its red packet strips.
     */
    public TeachersAdapter(BackActionBarActivity activity, List<Teacher> teachers, TabListener tabListener, TeachersFilter data, TutorHomeInfo info) {
        super(activity);
        this.activity = activity;
        this.teachers = teachers;
        inflater = LayoutInflater.from(activity);
        this.tabListener = tabListener;
        dataProvider = data;
        pageData = info;


        if (pageData != null) {
            attentionNum = info.getAttentionNum();
            tutorNum = info.getTutorNum();
            onlineAttentionNum = info.getOnlineAttentionNum();
            onlineTutorNum = info.getOnlineTutorNum();
            banners = info.getBannerList();
            banners = info.getBannerList();
            sections = info.getSectionList();
            headerInfo = info.getRedPacketRemind();
        }

        headerImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.teachers_item_head_bg)
                .showImageForEmptyUri(R.drawable.teachers_item_head_bg)
                .showImageOnFail(R.drawable.teachers_item_head_bg)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();

        playbackImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.wb_playback_default)
                .showImageForEmptyUri(R.drawable.wb_playback_default)
                .showImageOnFail(R.drawable.wb_playback_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
        activity.getSharedPreferences("FIRST_PREFERENCES_2_0_0", Context.MODE_PRIVATE);
        // The apply button label comes from the preference store under this key, with the string
        // resource as the default when nothing is stored.
        applyButtonText = PreferenceStore.getInstance().
                getString("whiteborad_button_text",
                        activity.getResources().getString(R.string.teachers_item_apply_traing));
        // The tab tip shows only while no teacher has status 1, the free state the teacher
        // rows enable. A null or empty list counts as having no free teacher.
        noAvailableTeacher = true;
        if (teachers != null) {
            for (Teacher teacher : teachers) {
                if (teacher.getCurrentWbStatus() == 1) {
                    noAvailableTeacher = false;
                }
            }
        }
        if (teachers == null || teachers.size() == 0) {
            noAvailableTeacher = true;
        }
        // The width is measured once here, and setSubjects divides this same value later. With six
        // tabs per screen, a 1080 px wide display gives tabWidth 180.
        screenWidth = getScreenWidth(activity);
        //一屏显示的tabs数
        tabWidth = screenWidth / 6;
        selectedTab = 0;
    }


    /**
     * Puts the selection and the scroll back on the first tab. Fewer than six subjects share the
     * whole width (4 subjects on 1080 px gives 270 each), while six or more keep one sixth each
     * and scroll. It does not call notifyDataSetChanged, so the tabs are rebuilt at the next bind.
     */
    public void setSubjects(String[] subjects) {
        this.subjects = subjects;
        selectedTab = 0;
        if (tabScrollView != null) {
            tabScrollView.scrollTo(0, 0);
        }
        if (subjects.length < 6) {
            tabWidth = screenWidth / subjects.length;
        } else {
            tabWidth = screenWidth / 6;
        }
    }

    /**
     * When subjects is unset or selectedTab is past its end, this returns a fixed default label,
     * which also ends up in the tip text and in onSubjectSelected.
     */
    public String getCurrentSubject() {
        if (subjects != null && selectedTab < subjects.length) {
            return subjects[selectedTab];
        }
        return "数学";
    }

    /**
     * Only stores the mode; bindTabTip reads it the next time the tab row is bound.
     */
    public void setViewMode(int mode) {
        viewMode = mode;
    }

    public void setApplyListener(TeacherBinder listener) {
        applyListener = listener;
    }

    public void setExtraData(WhiteBoardExtraData data) {
        extraData = data;
    }

    /**
     * Supplies an empty WhiteBoardExtraData when none was set, so the bundle built for
     * TeacherInfoActivity gets a non-null value under "wbExtraData".
     */
    private WhiteBoardExtraData getExtraData() {
        return extraData == null ? new WhiteBoardExtraData() : extraData;
    }

    /**
     * Does nothing until the header row has been created and bannerPager assigned.
     */
    public void startBannerLoop() {
        if (bannerPager != null) {
            bannerPager.startAutoScroll();
        }
    }

    /**
     * Same null guard as startBannerLoop; safe to call before the header exists.
     */
    public void stopBannerLoop() {
        if (bannerPager != null) {
            bannerPager.stopAutoScroll();
        }
    }

    @Override
    public int getViewTypeCount() {
        return typeCount;
    }

    /**
     * The mapping is fixed: 0 is the header, 1 is the tabs, and anything from 2 up is a teacher,
     * whether or not the teacher list is long enough.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return typeHeader;
        }
        if (position == 1) {
            return typeTab;
        }
        return typeTeacher;
    }

    /**
     * At least 2 even with a null or empty teacher list, so the header and tabs still show. For
     * example, 5 teachers gives 7 rows.
     */
    @Override
    public int getCount() {
        return teachers != null ? teachers.size() + 2 : 2;
    }

    /**
     * The two fixed rows and any index past the list give null. Otherwise the index is shifted
     * back by 2, so position 5 returns teachers.get(3).
     */
    @Override
    public Object getItem(int position) {
        return teachers != null && position >= 2 && position - 2 < teachers.size() ? teachers.get(position - 2) : null;
    }

    /**
     * Ids are the positions themselves, so they do not follow a teacher when the list is
     * reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each branch inflates its layout only when no recycled view is given, and keeps its holder in
     * the view tag. Because view types keep pools apart, the tag cast in each branch matches the
     * layout it came from.
     */
    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == typeHeader) {
            HeaderHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_teachers_main_header, null);
                holder = createHeaderHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }

            // Both calls build new adapters for the pager and the grid on every header bind. They
            // use the fields filled in createHeaderHolder, so they act on the most recently
            // inflated header.
            setupBanner(banners);
            setupSectionGrid();
            // The red packet area is bound only when the remind has a non-empty title; otherwise
            // it is hidden, so a recycled header drops a packet the answer no longer offers.
            if (headerInfo != null && !TextUtils.isEmpty(headerInfo.getTitle())) {
                bindHeader(holder);
            } else {
                holder.labelTipLayout.setVisibility(View.GONE);
                holder.labelTipLayout2.setVisibility(View.GONE);
            }

            // Visibility is set both ways so a recycled header takes on the current hideHeader
            // value.
            if (hideHeader) {
                holder.headerLayout.setVisibility(View.GONE);
            } else {
                holder.headerLayout.setVisibility(View.VISIBLE);
            }
        } else if (getItemViewType(position) == typeTab) {
            // tabScrollView is reassigned below on every bind, so scroll calls reach whichever tab
            // row view the list most recently bound.
            TabHolder tabHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_teacher_main_tab, null);
                tabHolder = createTabHolder(convertView);
                convertView.setTag(tabHolder);
            } else {
                tabHolder = (TabHolder) convertView.getTag();
            }
            tabScrollView = tabHolder.scrollView;
            // bindTabs clears and rebuilds the tab views on each bind, which is how a new subject
            // array or a new selectedTab shows up.
            bindTabs(subjects, tabHolder);
            bindTabTip(tabHolder);
        } else {
            TeacherHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_teachers_new, null);
                holder = createTeacherHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (TeacherHolder) convertView.getTag();
            }

            if (teachers != null && position - 2 >= 0 && position - 2 < teachers.size()) {
                // The bounds check above guards against a list that shrank while the list view
                // still asked for an old position.
                final Teacher teacher = teachers.get(position - 2);
            /* ------------- 映射数据 ---------------*/
                AvatarLoader.showAvatarImage(holder.avatar, teacher.getImageUrl(), position);
                holder.nameText.setText(teacher.getTeacherName());
                // The rating is divided by 10.0 to give one decimal place, so a rating of 47 shows
                // as "4.7".
                holder.starText.setText("" + teacher.getRating() / 10.0);
                // The badge appears for a level rank of 3 or more.
                holder.badge.setVisibility(teacher.getLevelRank() >= 3 ? View.VISIBLE : View.GONE);

                // The level text is hidden when empty, so a recycled row does not keep an earlier
                // teacher's level.
                if (!TextUtils.isEmpty(teacher.getLevelName())) {
                    holder.levelText.setVisibility(View.VISIBLE);
                    holder.levelText.setText(teacher.getLevelName());
                } else {
                    holder.levelText.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(teacher.getPriceText())) {
                    // Price and address are joined directly with no separator, and both are
                    // dropped when the price text is empty.
                    holder.priceText.setText(teacher.getPriceText() + teacher.getAddress());
                } else {
                    holder.priceText.setText("");
                }
                if (teacher.getCommentTagText() != null && !teacher.getCommentTagText().isEmpty()) {
                    holder.teacherGradeText.setText(teacher.getCommentTagText());
                } else {
                    holder.teacherGradeText.setText("");
                }
                if (teacher.getDescription() != null && !teacher.getDescription().isEmpty()) {
                    holder.descText.setVisibility(View.VISIBLE);
                    holder.descText.setText(teacher.getDescription());
                } else {
                    holder.descText.setVisibility(View.GONE);
                }
                if (teacher.getGrade() != null && !teacher.getGrade().isEmpty()) {
                    holder.gradeText.setText(teacher.getGrade());
                } else {
                    holder.gradeText.setText("");
                }
                if (teacher.getSubject() != null && !teacher.getSubject().isEmpty()) {
                    holder.subjectText.setText(teacher.getSubject());
                } else {
                    holder.subjectText.setText("");
                }

                // Each status value also sets the background, text colour and label. Any value
                // other than 1 or 2 takes the third branch, so only status 1 leaves the button
                // clickable.
                if (teacher.getCurrentWbStatus() == 1) {//空闲
                    holder.applyButton.setEnabled(true);
                    holder.applyButton.setBackgroundResource(R.drawable.skin_normal_tutor_normal);
                    holder.applyButton.setTextColor(activity.getResources().getColor(R.color.teacher_apply_btn_normal_text_color));
                    holder.applyButton.setText(applyButtonText);
                } else if (teacher.getCurrentWbStatus() == 2) {//在线服务
                    holder.applyButton.setEnabled(false);
                    holder.applyButton.setBackgroundResource(R.drawable.skin_normal_tutor_busy);
                    holder.applyButton.setTextColor(activity.getResources().getColor(R.color.teacher_apply_btn_normal_text_color));
                    holder.applyButton.setText(activity.getString(R.string.teachers_item_busy));
                } else {//离线
                    holder.applyButton.setEnabled(false);
                    holder.applyButton.setBackgroundResource(R.drawable.skin_normal_tutor_disable);
                    holder.applyButton.setTextColor(activity.getResources().getColor(R.color.teacher_apply_btn_offline_text_color));
                    holder.applyButton.setText(activity.getString(R.string.teachers_item_outline));
                }
            /* ------------- 添加监听 ---------------*/
                holder.itemLayout.setTag(teacher);
                // The teacher rides in the view tag and is read back at click time, so a recycled
                // row opens the teacher it was last bound to, not the one in effect when the
                // listener was made.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A null tag skips the click, so nothing starts without a teacher.
                        Teacher tag = (Teacher) v.getTag();
                        if (tag != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("wbExtraData", getExtraData());
                            Intent intent = new Intent();
                            intent.setClass(activity, TeacherInfoActivity.class);
                            intent.putExtras(bundle);
                            // The teacher's id is added as its own extra next to the bundle that
                            // carries the extra data.
                            intent.putExtra("user_id", tag.getUserId());
                            activity.startActivity(intent);
                        }
                    }
                });

                holder.applyButton.setTag(teacher);
                // Apply also reads its teacher from the tag; the button is passed along so the
                // binder can change it.
                holder.applyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Teacher teacherTag = (Teacher) v.getTag();
                        // With no TeacherBinder set, pressing apply does nothing.
                        if (applyListener != null) {
                            applyListener.bindTeacher(teacherTag, (Button) v);
                        }
                    }
                });
            } else {
                // A position with no matching teacher keeps its row but hides it.
                holder.itemLayout.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Banner and section views go into adapter fields, not the holder. Each new header inflation
     * replaces them, and setupBanner and setupSectionGrid then work on that header.
     */
    private HeaderHolder createHeaderHolder(View convertView) {
        HeaderHolder holder = new HeaderHolder();
        bannerLayout = (RelativeLayout) convertView.findViewById(R.id.banner_layout);
        bannerPager = (AutoLoopViewPager) convertView.findViewById(R.id.banner_viewpager);
        bannerIndicator = (CirclePageIndicator) convertView.findViewById(R.id.banner_indicator);
        sectionGrid = (GridView) convertView.findViewById(R.id.section_list);
        // The remaining lookups fill the holder; bindHeader reads the two label strips and
        // hideHeader toggles headerLayout.
        holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.teachers_header_ll_main);
        holder.labelTipLayout = (RelativeLayout) convertView.findViewById(R.id.teachers_label_tip_layout);
        holder.labelTipText = (TextView) convertView.findViewById(R.id.teachers_label_tip_txt);
        holder.labelSubTipText = (TextView) convertView.findViewById(R.id.teachers_label_sub_tip_txt);
        holder.labelButton = (TextView) convertView.findViewById(R.id.teachers_label_btn);
        holder.labelTipLayout2 = (RelativeLayout) convertView.findViewById(R.id.teachers_label_tip_layout2);
        holder.labelTipText2 = (TextView) convertView.findViewById(R.id.teachers_label_tip_txt2);
        holder.discoveryLayout = (RelativeLayout) convertView.findViewById(R.id.discovery_layout);
        holder.discoverTopLayout = (RelativeLayout) convertView.findViewById(R.id.discover_top_layout);
        holder.discoverMore = (TextView) convertView.findViewById(R.id.discover_more);
        holder.discoveryStudentName = (TextView) convertView.findViewById(R.id.discovery_student_name);
        holder.playbackLayout = (LinearLayout) convertView.findViewById(R.id.discovery_playback_layout);
        holder.playbackCoverPlay = (ImageView) convertView.findViewById(R.id.discovery_playback_cover_play);
        holder.playbackCover = (ImageView) convertView.findViewById(R.id.discovery_playback_cover);
        holder.playbackTime = (TextView) convertView.findViewById(R.id.discovery_playback_time);
        holder.playbackDesc = (TextView) convertView.findViewById(R.id.discovery_playback_desc);
        holder.discoverTeacherLayout = (LinearLayout) convertView.findViewById(R.id.discover_teacher_layout);
        holder.discoveryTeacherIcon = (CircleImageView) convertView.findViewById(R.id.discovery_teacher_icon);
        holder.teachersBadge = (ImageView) convertView.findViewById(R.id.discovery_teachers_badge);
        holder.teachersName = (TextView) convertView.findViewById(R.id.discovery_teachers_name);
        holder.teachersGrade = (TextView) convertView.findViewById(R.id.discovery_teachers_grade);
        holder.teachersSubject = (TextView) convertView.findViewById(R.id.discovery_teachers_subject);
        holder.teachersPrice = (TextView) convertView.findViewById(R.id.discovery_teachers_price);
        holder.teachersLevel = (TextView) convertView.findViewById(R.id.discovery_teachers_level);
        holder.trainingButton = (SkinButton) convertView.findViewById(R.id.discovery_btn_traing);
        return holder;
    }

    /**
     * Looks up each teacher row view once per inflated row so later binds skip findViewById.
     */
    private TeacherHolder createTeacherHolder(View convertView) {

        TeacherHolder holder = new TeacherHolder();
        holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_teachers_rl_main);
        holder.avatar = (CircleImageView) convertView.findViewById(R.id.item_teachers_iv_headImg);
        holder.nameText = (TextView) convertView.findViewById(R.id.item_teachers_tv_name);
        holder.starText = (TextView) convertView.findViewById(R.id.item_teachers_tv_star);
        holder.applyButton = (SkinButton) convertView.findViewById(R.id.item_teachers_btn_traing);
        holder.teacherGradeText = (TextView) convertView.findViewById(R.id.item_teachers_tv_teacher_grade);
        holder.descText = (TextView) convertView.findViewById(R.id.item_teachers_tv_des);
        holder.gradeText = (TextView) convertView.findViewById(R.id.item_teachers_tv_grade);
        holder.subjectText = (TextView) convertView.findViewById(R.id.item_teachers_tv_subject);
        holder.priceText = (TextView) convertView.findViewById(R.id.item_teachers_price);
        holder.badge = (ImageView) convertView.findViewById(R.id.item_teachers_badge);
        holder.levelText = (TextView) convertView.findViewById(R.id.item_teachers_level);
        holder.commentTagText = (TextView) convertView.findViewById(R.id.item_teachers_comment_tag);
        return holder;
    }

    /**
     * The scroll view and container are what bindTabs fills and scrolls, and the tip views are
     * what bindTabTip binds.
     */
    private TabHolder createTabHolder(View convertView) {
        TabHolder holder = new TabHolder();
        holder.scrollView = (HorizontalScrollView) convertView.findViewById(R.id.subject_tabs_scroll);
        holder.tabContainer = (LinearLayout) convertView.findViewById(R.id.subject_tabs_layout);
        holder.tipLayout = (RelativeLayout) convertView.findViewById(R.id.teachers_main_tab_tip_layout);
        holder.tipText = (TextView) convertView.findViewById(R.id.teachers_main_tab_tip);
        return holder;
    }

    /**
     * Hides the banner area when the list is null or empty, or when ChannelChecker says so.
     * Otherwise it puts in a fresh BannerAdapter on every call.
     */
    private void setupBanner(List<Banner> banners) {

        if (banners != null && banners.size() != 0) {
            if (ChannelChecker.isBannerHiddenChannel()) {
                bannerLayout.setVisibility(View.GONE);
            } else {
                bannerLayout.setVisibility(View.VISIBLE);
                bannerPager.setDirection(1500);
                bannerPager.setBoundaryCaching(true);
                BannerAdapter bannerAdapter = new BannerAdapter(activity, banners);
                bannerPager.setAdapter(bannerAdapter);
                // Only more than one banner turns on swiping, auto scroll and the indicator; a
                // single banner is shown fixed with scrolling turned off.
                if (this.banners.size() > 1) {
                    bannerPager.setCanScroll(true);
                    bannerPager.setAutoScrollDurationFactor(10.0);
                    bannerPager.setInterval(5000L);
                    bannerPager.startAutoScroll();
                    bannerIndicator.setViewPager(bannerPager);
                } else {
                    bannerPager.setCanScroll(false);
                }
            }
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A new SectionAdapter is made from the current sections on every header bind, so the grid
     * follows the latest refreshData.
     */
    private void setupSectionGrid() {
        sectionAdapter = new SectionAdapter(activity, sections);
        sectionGrid.setAdapter(sectionAdapter);

    }

    /**
     * The mode is set before the refresh, so the notifyDataSetChanged inside refreshData already
     * binds the tip with the new mode.
     */
    public void updateWithMode(TutorHomeInfo pageData, List<Teacher> teachers, int mode) {
        viewMode = mode;
        refreshData(pageData, teachers);
    }


    /**
     * The teacher list is replaced even when pageData is null. A null page keeps the previous
     * counts, banners, sections and remind.
     */
    public void refreshData(TutorHomeInfo pageData, List<Teacher> teachers) {
        this.teachers = teachers;
        if (pageData != null) {
            this.pageData = pageData;
            attentionNum = this.pageData.getAttentionNum();
            tutorNum = this.pageData.getTutorNum();
            onlineAttentionNum = this.pageData.getOnlineAttentionNum();
            onlineTutorNum = this.pageData.getOnlineTutorNum();
            banners = this.pageData.getBannerList();
            banners = this.pageData.getBannerList();
            sections = this.pageData.getSectionList();
            headerInfo = this.pageData.getRedPacketRemind();
        }
        // Same free-teacher check as the constructor: any status 1 clears the flag, and a null or
        // empty list sets it.
        noAvailableTeacher = true;
        if (this.teachers != null) {
            for (Teacher teacher : this.teachers) {
                if (teacher.getCurrentWbStatus() == 1) {
                    noAvailableTeacher = false;
                }
            }
        }
        if (this.teachers == null || this.teachers.size() == 0) {
            noAvailableTeacher = true;
        }

        // Rebinding every row picks up the new teachers, header data and tip state.
        notifyDataSetChanged();
    }

    /**
     * Expects headerInfo to be non-null with a non-empty title, as checked in createView. A
     * non-empty remark shows the first strip with title, remark and tag; otherwise the second
     * strip shows the title only.
     */
    private void bindHeader(HeaderHolder holder) {
        if (!TextUtils.isEmpty(headerInfo.getRemark())) {
            holder.labelTipLayout.setVisibility(View.VISIBLE);
            holder.labelTipLayout2.setVisibility(View.GONE);

            holder.labelTipText.setText(headerInfo.getTitle());
            holder.labelSubTipText.setText(headerInfo.getRemark());
            holder.labelButton.setText(headerInfo.getTag());
            holder.labelButton.setVisibility(TextUtils.isEmpty(headerInfo.getTag()) ? View.GONE : View.VISIBLE);

            holder.labelTipLayout.setOnClickListener(headerClickListener);
            // The tag button only gets the click action when getScore() is 1. Otherwise the
            // listener is set to null, which clears one left on a recycled header.
            holder.labelButton.setOnClickListener(headerInfo.getScore() == 1 ? headerClickListener : null);
        } else {
            // Showing one strip and hiding the other in each branch keeps a recycled header from
            // showing both.
            holder.labelTipLayout.setVisibility(View.GONE);
            holder.labelTipLayout2.setVisibility(View.VISIBLE);

            holder.labelTipText2.setText(headerInfo.getTitle());

            holder.labelTipLayout2.setOnClickListener(headerClickListener);
        }
    }

    /**
     * Reads headerInfo when clicked rather than when bound, so it acts on the remind from the
     * latest refreshData.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // getCount picks the action: 0 login check, 1 red packet, 2 recharge page, 3 page at
            // the author URL, 4 bonus, 5 recharge cards; any other value does nothing.
            switch (headerInfo.getCount()) {
                // The static flag is set before the login check, so it stays set even when the
                // check fails and the method returns.
                case 0:
                    TeachersMainFragment.loadingGrades = true;
                    if (!ObtezoUtils.checkLoginOrRegister(activity)) {
                        return;
                    }
                    break;
                // The red packet request is filled from remind fields: publisher as id, summary as
                // title, image URL as content.
                case 1:
                    RedPacketPojo pack = new RedPacketPojo();
                    pack.autoRequest = 1;
                    pack.whereBy = 2;
                    pack.id = headerInfo.getPublisher();
                    pack.title = headerInfo.getSummary();
                    pack.content = headerInfo.getImageUrl();

                    Intent intent = new Intent(activity, GetRedPacketActivity.class);
                    intent.putExtra("red_packet_activity", pack);
                    activity.startActivity(intent);
                    break;
                case 2:
                    // The recharge URL comes from the preference store, with the ChargeActivity
                    // constant as the default.
                    String rechargeUrl = PreferenceStore.getInstance().getString("whiteborad_recharge_url", ChargeActivity.HUAWEI_PAY_URL);

                    Intent rechargeIntent = new Intent(activity, BrowserNewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("TARGET_URL", rechargeUrl);
                    rechargeIntent.putExtras(bundle);
                    activity.startActivity(rechargeIntent);
                    break;
                case 3:
                    // The author field is used as the target URL, and an empty one opens nothing.
                    if (!TextUtils.isEmpty(headerInfo.getAuthor())) {
                        Bundle authorBundle = new Bundle();
                        authorBundle.putString("TARGET_URL", headerInfo.getAuthor());
                        activity.startActivity(new Intent(activity, BrowserNewActivity.class).putExtras(authorBundle));
                    }
                    break;
                case 4:
                    Intent bonusIntent = new Intent(activity, BonusActivity.class);
                    activity.startActivity(bonusIntent);
                    break;
                // Case 5 runs on into default, which only breaks, so it starts nothing else.
                case 5:
                    Intent rechargeCardsIntent = new Intent(activity, RechargeCardsActivity.class);
                    activity.startActivity(rechargeCardsIntent);
                default:
                    break;
            }
        }
    };

    /**
     * A null subjects array leaves the existing tabs as they are. Otherwise every tab is removed
     * and rebuilt with the current tabWidth.
     */
    private void bindTabs(String[] subjects, final TabHolder holder) {
        if (subjects != null) {
            holder.tabContainer.removeAllViews();
            for (int i = 0; i < subjects.length; i++) {
                final String subject = subjects[i];
                LinearLayout.LayoutParams layoutParams = null;

                TextView textView = new TextView(activity);
                textView.setTextAppearance(activity, R.style.top_category_scroll_view_item_text);
                textView.setGravity(Gravity.CENTER);
                // The view id is set to the tab index so the click handler can recover which tab
                // it is from v.getId().
                textView.setId(i);
                textView.setText(subject);
                textView.setBackgroundResource(R.drawable.tab_indicator);
                textView.setTextColor(activity.getResources().getColorStateList(R.color.tab_item_txt_color));

                layoutParams = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);

                // Only the tab at selectedTab starts selected, so a rebuild after setSelectedTab
                // moves the highlight.
                if (selectedTab == i) {
                    textView.setSelected(true);
                }
                // The handler reads the index from the view id and the label from the captured
                // subject, and reaches the container through the holder it was built with.
                textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    @SuppressLint("ResourceType")
                    public void onClick(View v) {
                        // Scrolls so the clicked tab lands third from the left. With tabWidth 180,
                        // tapping tab 4 scrolls to 360. Tabs 0 and 1 do not scroll.
                        if (v.getId() >= 2) {
                            holder.scrollView.scrollTo((v.getId() - 2) * tabWidth, 0);
                        }
                        // selectedTab changes right away, so getCurrentSubject and the tip use the
                        // new subject before any rebind.
                        selectedTab = v.getId();

                        // Every child is set selected or not, so exactly one tab is highlighted
                        // after a click.
                        for (int childIndex = 0; childIndex < holder.tabContainer.getChildCount(); childIndex++) {
                            View child = holder.tabContainer.getChildAt(childIndex);
                            if (childIndex != selectedTab) {
                                child.setSelected(false);
                            } else {
                                child.setSelected(true);
                            }
                        }
                        // The listener gets the index and the label; a null listener only skips
                        // the callback.
                        if (tabListener != null) {
                            tabListener.onTabSelected(selectedTab, subject);
                        }
                    }
                });
                // Each tab goes in at its own index with the fixed width and full height.
                holder.tabContainer.addView(textView, i, layoutParams);

            }
        }
    }

    /**
     * Runs on every tab row bind, so the tip's visibility follows viewMode and noAvailableTeacher
     * after each refresh.
     */
    private void bindTabTip(final TabHolder holder) {
        if (viewMode == 1) {
            holder.tipLayout.setVisibility(noAvailableTeacher ? View.VISIBLE : View.GONE);
            // The tip text is built on each bind from getCurrentSubject, so it changes with the
            // selected tab once the row is rebound.
            holder.tipText.setText("没老师? 喊" + getCurrentSubject() + "老师上线");
            holder.tipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tip hides itself and reports the subject only when the login check
                    // passes; otherwise it stays visible.
                    if (ObtezoUtils.checkLoginOrRegister(activity)) {
                        v.setVisibility(View.GONE);
                        if (tabListener != null) {
                            tabListener.onSubjectSelected(getCurrentSubject());
                        }
                    }
                }
            });
        } else {
            holder.tipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the width in pixels of the window's default display.
     */
    public final int getScreenWidth(Activity activity) {
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    /**
     * Rebinding rebuilds the tabs with the new highlight, but the tab strip is not scrolled to it.
     */
    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
        notifyDataSetChanged();
    }

    /**
     * Returns 0 until a tab row has been bound.
     */
    public int getScrollX() {
        return tabScrollView != null ? tabScrollView.getScrollX() : 0;
    }

    public int getScrollY() {
        return tabScrollView != null ? tabScrollView.getScrollY() : 0;
    }

    /**
     * Unlike the getters, this needs a bound tab row, because tabScrollView is used without a null
     * check.
     */
    public void scrollTo(int scrollX, int scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        tabScrollView.scrollTo(scrollX, scrollY);
    }

    /**
     * View references for one inflated header, kept in its tag; createHeaderHolder fills them and
     * bindHeader reads the label strips.
     */
    static class HeaderHolder {
        LinearLayout headerLayout;

        ImageView headerImage;
        RelativeLayout labelTipLayout;
        TextView labelTipText;
        TextView labelSubTipText;
        TextView labelButton;

        RelativeLayout labelTipLayout2;

        TextView labelTipText2;

        //发现老师布局
        RelativeLayout discoveryLayout;
        RelativeLayout discoverTopLayout;
        TextView discoverMore;
        TextView discoveryStudentName;
        //视频布局
        LinearLayout playbackLayout;
        ImageView playbackCoverPlay;
        ImageView playbackCover;
        TextView playbackTime;
        TextView playbackDesc;
        //老师布局
        LinearLayout discoverTeacherLayout;
        CircleImageView discoveryTeacherIcon;
        ImageView teachersBadge;
        TextView teachersName;
        TextView teachersGrade;
        TextView teachersSubject;
        TextView teachersPrice;
        TextView teachersLevel;
        SkinButton trainingButton;
    }

    /**
     * View references for one teacher row, found once in createTeacherHolder and reused on every
     * rebind.
     */
    static class TeacherHolder {
        LinearLayout itemLayout;
        CircleImageView avatar;
        TextView nameText;
        TextView starText;
        SkinButton applyButton;
        TextView teacherGradeText;
        TextView descText;
        TextView gradeText;
        TextView subjectText;
        TextView priceText;
        ImageView badge;
        TextView levelText;
        TextView commentTagText;
    }

    /**
     * Tab row views; the scroll view found here also becomes tabScrollView on each bind.
     */
    static class TabHolder {
        HorizontalScrollView scrollView;
        LinearLayout tabContainer;
        RelativeLayout tipLayout;
        TextView tipText;
    }


    /**
     * onTabSelected fires on each tab click with the index and label. onSubjectSelected fires from
     * the tip after the login check passes.
     */
    public interface TabListener {
        void onTabSelected(int index, String subject);

        void onSubjectSelected(String subject);
    }

    /**
     * A pager adapter that reuses page views: destroyItem puts removed pages in a queue and
     * instantiateItem takes from it before inflating. Each page view is also its own key object.
     */
    class BannerAdapter extends PagerAdapter {
        private List<Banner> banners;
        private Context context;
        private LayoutInflater inflater;
        /**
         * Holds page views that have left the pager, ready to be rebound at another position.
         */
        private Queue<View> recycledViews = new LinkedList<View>();
        private int startPosition = Integer.MAX_VALUE;
        private DisplayImageOptions imageOptions;

        /**
         * Keeps its own reference to the list; getCount and image loading use it, while openBanner
         * reads the outer class's field.
         */
        public BannerAdapter(Context context, List<Banner> banners) {
            super();
            this.context = context;
            this.banners = banners;
            this.inflater = LayoutInflater.from(context);

            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.question_thumb_background)
                    .showImageForEmptyUri(R.drawable.question_thumb_background)
                    .showImageOnFail(R.drawable.question_thumb_background)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .build();
        }

        /**
         * One page per banner, with no extra pages added for looping.
         */
        @Override
        public int getCount() {
            return banners.size();
        }

        /**
         * instantiateItem returns the page view itself, so identity is enough to match view and
         * key.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // A reused view keeps its id and has its image and click target set again below.
            View v = recycledViews.poll();
            if (v == null) {
                v = inflater.inflate(R.layout.item_banner, null);
                v.setId(startPosition++);
            }

            FixedImageView imageView = (FixedImageView) v.findViewById(R.id.banner_view);
            // The listener is replaced on every instantiate, so a reused view opens the banner at
            // its new position.
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openBanner(position);
                }
            });

            // Images load with a shared placeholder for loading, empty URIs and failures.
            ImageLoadHelper.displayImageWithConfig(imageView, banners.get(position).image_url, imageOptions);
            container.addView(v);
            return v;
        }

        /**
         * The view is queued before being removed, so the next instantiateItem can take it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = (View) object;
            recycledViews.add(v);
            container.removeView(v);
        }

        /**
         * Builds the bundle and hands it to ActivityRouter along with the banner's target activity
         * id.
         */
        private void openBanner(int position) {
            Banner banner = TeachersAdapter.this.banners.get(position);
            Bundle bundle = new Bundle();
            // POST_ID is only added for a positive id, and TARGET_URL only when it is non-null.
            if (banner.post_id > 0) {
                bundle.putLong("POST_ID", banner.post_id);
            }
            if (banner.target_url != null) {
                bundle.putString("TARGET_URL", banner.target_url);
            }
            bundle.putString("SHARE_TITLE", banner.share_title);
            bundle.putString("SHARE_CONTENT", banner.share_content);
            bundle.putString("SHARE_TARGET_URL", banner.share_target_url);
            bundle.putString("SHARE_IMAGE", banner.share_image);
            // Both flags are true only when the field equals 1; any other value gives false.
            bundle.putBoolean("SHARE_ABLE", banner.share == 1);
            bundle.putBoolean("NEED_LOGIN", banner.need_login == 1);
            bundle.putString("SHARE_ORIGIN_IMAGE", banner.share_origin_image);

            // ActivityRouter picks the destination from the target activity id; this adapter does
            // no routing of its own.
            ActivityRouter.startTarget(context, banner.target_activity_id, bundle);
        }
    }
}
