/*
 * Binds a list of Course objects into rows inflated from item_live_layout and caches each row's
 * child views in a CourseViewHolder stored as the row tag. getView reuses or builds the holder,
 * looks up the course through the bounds-checked getCourse, and then lets bindCourse fill the
 * name, tags, brief, teacher, price block and cover. It also attaches click listeners. The row and
 * teacher area open BrowserNewActivity with a share bundle from shareCourse, and the teacher icon
 * and name open TeacherInfoActivity with the teacher id. The course list is held by reference:
 * setCourses swaps it, addCourses and addCoursesUnique append to it, and each then calls
 * notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.Course;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class CourseAdapter2 extends BaseAdapter {
	private List<Course> courses;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * One set of options serves every cover load. It uses the same placeholder while loading, for
	 * an empty URI and on failure, caches in memory and on disk, and decodes as RGB_565 to halve
	 * bitmap memory against ARGB_8888.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

	public CourseAdapter2(Context context, List<Course> courses) {
		this.context = context;
		this.courses = courses;
		inflater = LayoutInflater.from(context);
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.question_thumb_background) // 設置圖片在下載期間显示的圖片
				.showImageForEmptyUri(R.drawable.question_thumb_background)// 設置圖片Uri爲空或是錯誤的時候顯示的圖片
				.showImageOnFail(R.drawable.question_thumb_background)// 設置圖片加載/解碼過程中錯誤時候显示的圖片
				.cacheInMemory(true)// 設置下載的圖片是否緩存在内存中
				.cacheOnDisk(true)// 設置下載的圖片是否緩存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return courses.size();
	}

	@Override
	public Object getItem(int index) {
		return getCourse(index);
	}

	public Course getCourse(int index) {
		// Returns null instead of throwing for an index below zero or at or past the size, and
		// getView binds nothing when it gets null.
		return (index >= 0 && index < courses.size()) ? courses.get(index)	: null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourseViewHolder holder;
		if (null == convertView) {
			holder = new CourseViewHolder();
			// Inflating with a null parent means the layout_ attributes on the item layout's root
			// are not resolved against the list.
			convertView = inflater.inflate(R.layout.item_live_layout, null);
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_live_layout);
			holder.classNumView = (TextView) convertView.findViewById(R.id.item_live_course_num);
			holder.coverView = (ImageView) convertView.findViewById(R.id.item_live_course_cover);
			holder.nameView = (TextView) convertView.findViewById(R.id.item_live_course_name);
			holder.tagsLayout = (LinearLayout) convertView.findViewById(R.id.item_live_course_tags);
			holder.briefView = (TextView) convertView.findViewById(R.id.item_live_course_brief);
			holder.teacherLayout = (RelativeLayout) convertView.findViewById(R.id.item_live_teacher_layout);
			holder.teacherIcon = (CircleImageView) convertView.findViewById(R.id.item_live_teacher_icon);
			holder.teacherNameView = (TextView) convertView.findViewById(R.id.item_live_teacher_name);
			holder.priceView = (TextView) convertView.findViewById(R.id.item_live_teacher_price);
			holder.buyNumView = (TextView) convertView.findViewById(R.id.item_live_course_buy_num);
			holder.priceIconView = (ImageView) convertView.findViewById(R.id.item_live_teacher_price_icon);
			holder.vipIcon = (ImageView) convertView.findViewById(R.id.iv_vip);
			holder.oldPriceView = (TextView) convertView.findViewById(R.id.tv_old_price);
			// The strike-through is set once when the row is created, because the paint keeps the
			// flag across recycling; setFlags replaces the paint's whole flag set with this one
			// value.
			holder.oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.saleInfoLayout = (LinearLayout) convertView.findViewById(R.id.ll_sale_info);
			holder.hourView = (TextView) convertView.findViewById(R.id.tv_sale_hour);
			holder.minuteView = (TextView) convertView.findViewById(R.id.tv_sale_minute);
			holder.secondView = (TextView) convertView.findViewById(R.id.tv_sale_second);
			convertView.setTag(holder);
		} else {
			holder = (CourseViewHolder) convertView.getTag();
		}
		// When no course exists for the position, the row is returned as inflated or as last
		// bound, with its previous listeners.
		final Course course = getCourse(position);
		if (null != course) {
			bindCourse(course,holder);
			// Listeners are set again on every bind so that a recycled row's handlers capture the
			// current final course and not the one it showed before.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareCourse(course);
				}
			});
			holder.teacherLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareCourse(course);
				}
			});
			holder.teacherIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The teacher icon and the teacher name both open the teacher page with the
					// same "user_id" extra, while the surrounding teacherLayout opens the share
					// page instead.
					Intent intent = new Intent(context, TeacherInfoActivity.class);
					intent.putExtra("user_id", course.getTeacherId());
					context.startActivity(intent);
				}
			});
			holder.teacherNameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, TeacherInfoActivity.class);
					intent.putExtra("user_id", course.getTeacherId());
					context.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	private void shareCourse(Course course) {
		// The page URL is appended to BASE_URL with the course id; for id 42 it ends
		// "course-detail.html?courseId=42". The share target gets "&ADTAG=live.detail.share"
		// added, while TARGET_URL stays the plain page.
		String url = ObtezoUtils.BASE_URL + "/web/m/161026/course-detail.html?courseId=" + course.getCourseId();
		Bundle bundle = new Bundle();
		bundle.putString("SHARE_TITLE", course.getCourseName() + "【学习宝】");
		bundle.putString("SHARE_CONTENT", "学习宝直播课，名师阵容，全面提高成绩，快来看看吧~");
		bundle.putString("SHARE_TARGET_URL", url + "&ADTAG=live.detail.share");
		bundle.putString("SHARE_IMAGE", course.getCoverUrl());
		bundle.putBoolean("SHARE_ABLE", true);
		bundle.putString("TARGET_URL", url);
		context.startActivity(new Intent(context, BrowserNewActivity.class).putExtras(bundle));
	}

	/**
	 * Filled once per inflated row in getView and then reused through the view tag.
	 */
	static class CourseViewHolder {
		public RelativeLayout itemLayout;
		public ImageView coverView;
		public TextView nameView;
		public LinearLayout tagsLayout;
		public TextView classNumView;
		public TextView briefView;
		public RelativeLayout teacherLayout;
		public CircleImageView teacherIcon;
		public TextView teacherNameView;
		public TextView priceView;
		public TextView buyNumView;
		public TextView extraView;
		public ImageView priceIconView;
		public TextView oldPriceView;
		public ImageView vipIcon;
		public LinearLayout saleInfoLayout;
		public TextView hourView;
		public TextView minuteView;
		public TextView secondView;
	}

	private void bindCourse(Course course, CourseViewHolder holder) {
		if (!TextUtils.isEmpty(course.getCourseName())) {
			holder.nameView.setText(course.getCourseName());
		}
		// Recycled rows still hold the previous course's tags, so they are cleared first. The
		// subject is always the first tag, followed by one tag view per entry of getTags().
		holder.tagsLayout.removeAllViews();
		LinearLayout subjectTag = (LinearLayout) inflater.inflate(R.layout.item_live_tag, null);
		TextView subjectText = (TextView) subjectTag.findViewById(R.id.live_tag_txt);
		subjectText.setText(course.getSubject());
		holder.tagsLayout.addView(subjectTag);
		for (int i = 0; i < course.getTags().length; i++) {
			LinearLayout tagView = (LinearLayout) inflater.inflate(R.layout.item_live_tag, null);
			TextView tagText = (TextView) tagView.findViewById(R.id.live_tag_txt);
			tagText.setText(course.getTags()[i]);
			holder.tagsLayout.addView(tagView);
		}
		if (!TextUtils.isEmpty(course.getBrief())) {
			holder.briefView.setText(course.getBrief());
			// The selected state follows status == 1 in both branches, whether or not there is a
			// brief.
			holder.briefView.setSelected(course.getStatus() == 1);
		} else {
			holder.briefView.setText("");
			holder.briefView.setSelected(course.getStatus() == 1);
		}
		AvatarLoader.showAvatarImage(holder.teacherIcon, course.getTeacherImageUrl(), -1);
		if (!TextUtils.isEmpty(course.getTeacherName())) {
			holder.teacherNameView.setText(course.getTeacherName());
		}
		// The three optional price views are hidden first so that a recycled row starts from a
		// known state; only the branches below show them again.
		holder.oldPriceView.setVisibility(View.GONE);
		holder.vipIcon.setVisibility(View.GONE);
		holder.saleInfoLayout.setVisibility(View.GONE);
		// Status 3 shows the ended label in the finish colour at 12dip with no price icon. Every
		// other status uses the price colour at 20dip.
		if (course.getStatus() == 3) {
			holder.priceIconView.setVisibility(View.GONE);
			holder.priceView.setTextColor(ResourceUtils.getColor(R.color.live_item_finish_color));
			holder.priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			holder.priceView.setText("已结束");
		} else {
			holder.priceIconView.setVisibility(View.VISIBLE);
			holder.priceView.setTextColor(ResourceUtils.getColor(R.color.live_item_price_color));
			holder.priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			if (!TextUtils.isEmpty(course.getPrice())) {
				holder.priceView.setText(course.getPrice());
			}
			// A package course takes precedence over a sale. It shows the VIP icon and the normal
			// price. A course on sale instead shows "原价 " plus the normal price struck through,
			// the sale price and the countdown.
			if (course.getIsPackageCourse() == 1) {
				holder.vipIcon.setVisibility(View.VISIBLE);
				holder.priceView.setText(course.getPrice());
			} else if (course.getIsOnsale() == 1) {
				holder.oldPriceView.setVisibility(View.VISIBLE);
				holder.saleInfoLayout.setVisibility(View.VISIBLE);
				holder.oldPriceView.setText("原价 " + course.getPrice());
				holder.priceView.setText(course.getOnsaleInfo().getOnsalePrice());
				setCountdown(holder.hourView, holder.minuteView, holder.secondView, course.getOnsaleInfo().getOnsaleTimeLeft());
			}
		}
		// The count is concatenated into a string with its suffix, so setText receives text and
		// not an int resource id.
		holder.buyNumView.setText(course.getBuyNum() + "人报名");
		// Only courses of type 1 show the lesson count; other types hide the view.
		if (course.getType() == 1) {
			holder.classNumView.setVisibility(View.VISIBLE);
			holder.classNumView.setText(course.getClassNum() + "次课");
		} else {
			holder.classNumView.setVisibility(View.GONE);
		}
		// An empty cover URL hides the image view rather than showing the placeholder.
		if (!TextUtils.isEmpty(course.getCoverUrl())) {
			holder.coverView.setVisibility(View.VISIBLE);
			BitmapUtil.displayImageWithConfig(holder.coverView, course.getCoverUrl(), imageOptions);
		} else {
			holder.coverView.setVisibility(View.GONE);
		}
	}

	// date:时间差，单位秒
	public void setCountdown(TextView hourView, TextView minuteView, TextView secondView, long secondsLeft) {
		// Splits a count of seconds into hours, minutes and seconds and pads each with a leading
		// zero when it is below 10. For 3725 seconds, h=1, m=2 and s=5 give "01", "02" and "05".
		// Hours are not wrapped, so 90000 seconds shows "25".
		long s = secondsLeft % 60;
		long m = secondsLeft / 60 % 60;
		long h = secondsLeft / 60 / 60;
		hourView.setText(h < 10 ? "0" + h : "" + h);
		minuteView.setText(m < 10 ? "0" + m : "" + m);
		secondView.setText(s < 10 ? "0" + s : "" + s);
	}

	/**
	 * 重置数据，刷新界面
	 */
	public void setCourses(List<Course> courses) {
		// Keeps the caller's list itself. Later addCourses or addCoursesUnique calls add into that
		// same list.
		this.courses = courses;
		this.notifyDataSetChanged();
	}

	/**
	 * 添加数据，刷新界面
	 */
	public void addCourses(List<Course> courses) {
		// Appends in place to the list currently held, which may be one passed in by a caller.
		this.courses.addAll(courses);
		this.notifyDataSetChanged();
	}

	public List<Course> getCourses() {
		return courses;
	}

	/**
	 * A null or empty batch returns without a refresh. Each course is checked against the list
	 * after earlier ones were added, so a duplicate inside the same batch is skipped as well. One
	 * refresh follows the whole batch.
	 */
	public void addCoursesUnique(List<Course> courses) {
		if (courses == null || courses.size() == 0)
			return;
		for (Course course : courses) {
			if (containsCourse(course) == false) {
				this.courses.add(course);
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 数组中是否有指定元素
	 */
	public boolean containsCourse(Course course) {
		// Membership uses List.indexOf, so it depends on Course.equals; a null course or a null
		// list yields false.
		if (course == null || courses == null)
			return false;
		if (courses.indexOf(course) != -1) {
			return true;
		}
		return false;
	}
}
