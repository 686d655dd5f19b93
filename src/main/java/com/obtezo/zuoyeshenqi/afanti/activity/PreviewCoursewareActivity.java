/*
 * Shows a lesson's courseware as a full-screen gallery of images that the user swipes through,
 * with a seek bar and an "n/total" counter. loadMaterial fetches JSON on a worker thread and hands
 * it back to the main thread, where it is parsed; showMaterial then builds an ImagePagerAdapter
 * over the image URLs. The pager and the seek bar keep each other in step through currentIndex.
 * The top and bottom bars hide themselves 3 seconds after they are shown or after a seek ends, by
 * the chain hideRunnable, then handler message, then onHideTimeout; tapping a photo toggles them.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.ClassMaterial;
import com.obtezo.zuoyeshenqi.afanti.pojo.MaterialImages;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BitmapUtil;
import unnamed.ConnectionManager;
import unnamed.JsonHelper;
import unnamed.ToastUtils2;

/**
 * 预览课件页面，支持横向滑动图片预览
 *
 */
public class PreviewCoursewareActivity extends BackActionBarActivity {

	/**
	 * Zero-based index of the image on screen. It follows the seek bar's progress and is reset to
	 * 0 each time material is shown.
	 */
	private int currentIndex;
	private String title;
	private String classRecordId;
	private ViewPager photoPager;
	private TextView progressText;
	private SeekBar seekBar;
	private RelativeLayout topBar;
	private RelativeLayout bottomBar;

	/**
	 * Whether the top and bottom bars are visible. The auto-hide path and photo taps both read it
	 * to decide what to do.
	 */
	private boolean controlsShown;
	private Button backButton;
	private ImageButton noNetworkButton;
	private ImagePagerAdapter adapter;

	/**
	 * Set only after a successful parse; its count supplies the total in the "n/total" text.
	 */
	private MaterialImages materialImages;

	/**
	 * Raw response written by the loader thread and read on the main thread; null or empty is
	 * treated as a failed load.
	 */
	private String materialJson;
	/**
	 * True while a finger is on the seek bar, so the auto-hide timeout leaves the bars up during a
	 * drag.
	 */
	private boolean userSeeking;
	private final int hideDelayMillis = 3000;
	/**
	 * The what code that the handler routes to onHideTimeout.
	 */
	private final int hideMessage = 1000;
	/**
	 * Shared by the tap listeners of every page, so the 500 ms debounce holds across page swipes
	 * too.
	 */
	private long lastClickTime;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_preview_courseware;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		hideActionBar();

		// initViews must come first: initData sets text on backButton and a listener on seekBar.
		initViews();
		initData();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.preview_back_btn);
		topBar = (RelativeLayout) findViewById(R.id.preview_top_bar);
		bottomBar = (RelativeLayout) findViewById(R.id.preview_bottom_bar);
		photoPager = (ViewPager) findViewById(R.id.preview_photos_viewpager);
		photoPager.setOnPageChangeListener(pageChangeListener);
		seekBar = (SeekBar) findViewById(R.id.preview_seekbar);
		progressText = (TextView) findViewById(R.id.preview_process);
		noNetworkButton = (ImageButton) findViewById(R.id.no_network);
		// The retry button re-runs the whole load, progress dialog included.
		noNetworkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMaterial();
			}
		});

		// A null listener still marks the bars clickable, so taps on them are consumed instead of
		// reaching the photo's toggle listener underneath.
		topBar.setOnClickListener(null);
		bottomBar.setOnClickListener(null);
	}

	private void initData() {
		// The starting intent must carry extras; the title becomes the back button's label.
		title = getIntent().getExtras().getString("title");
		classRecordId = getIntent().getExtras().getString("class_record_id");
		controlsShown = true;

		backButton.setText(title);
		seekBar.setOnSeekBarChangeListener(new ProgressChangeListener());

		loadMaterial();
	}

	private void loadMaterial() {
		showProgressDialog("加载中...");
		// Created on the calling main thread, so loadRunnable runs there and may touch views.
		final Handler handler = new Handler();
		final Runnable loadRunnable = new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				// An empty response means the request failed, so the retry button replaces the
				// pager.
				if (TextUtils.isEmpty(materialJson)) {
					noNetworkButton.setVisibility(View.VISIBLE);
					photoPager.setVisibility(View.GONE);
				} else {
					try {
						JSONObject rootObj = new JSONObject(materialJson);
						int status = rootObj.getInt("status");
						String msg = rootObj.getString("msg");
						JSONObject dataObject = rootObj.optJSONObject("data");

						// Status 0 is success; any other status shows the server's msg as a toast
						// and leaves the screen as it was.
						if (status == 0) {
							if (!dataObject.has("lesson_material")) {
								noNetworkButton.setVisibility(View.VISIBLE);
								photoPager.setVisibility(View.GONE);
							} else {
								// Only material_images from the parsed ClassMaterial is kept.
								ClassMaterial material = JsonHelper.fromJson(dataObject.getString("lesson_material"), ClassMaterial.class);
								materialImages = material.material_images;
								showMaterial(materialImages);
							}
						} else {
							ToastUtils2.showLong(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		// The network call runs off the main thread; its result is handed back through
		// handler.post.
		new Thread() {
			@Override
			public void run() {
				materialJson = ConnectionManager.getInstance().getLessonMaterial(classRecordId);
				handler.post(loadRunnable);
			}
		}.start();

	}

	private void showMaterial(MaterialImages images) {
		if (images == null) {
			noNetworkButton.setVisibility(View.VISIBLE);
			photoPager.setVisibility(View.GONE);
		} else {
			noNetworkButton.setVisibility(View.GONE);
			photoPager.setVisibility(View.VISIBLE);

			currentIndex = 0;
			int numberOfImages = images.count;
			// With max set to count-1, progress runs over the same 0-based range as pager
			// positions. For example, 5 images give max 4, and progress 2 shows "3/5".
			seekBar.setMax(numberOfImages - 1);
			seekBar.setProgress(currentIndex);
			adapter = new ImagePagerAdapter(this, images.image_urls);
			photoPager.setAdapter(adapter);

			// Makes the bars visible and starts the 3-second auto-hide countdown.
			showControls();
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		// Changing progress here fires onProgressChanged with fromUser false, which updates the
		// text without moving the pager again.
		@Override public void onPageSelected(int position) {seekBar.setProgress(position);}
		@Override public void onPageScrollStateChanged(int state) {}
	};

	private class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			currentIndex = progress;
			updateProgressText(currentIndex + 1, materialImages.count);
			// Only drags move the pager. Changes that come from the pager itself are skipped,
			// which prevents a feedback loop.
			if (fromUser) {
				photoPager.setCurrentItem(currentIndex);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			userSeeking = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			userSeeking = false;
			handler.removeCallbacks(hideRunnable);
			// Restarting the timer on release keeps the bars up for a full 3 seconds after a seek.
			handler.postDelayed(hideRunnable, hideDelayMillis);
		}
	}

	private void updateProgressText(int current, int total) {
		progressText.setText((current) + "/" + total);
	}

	/**
	 * Runs on the main thread, so onHideTimeout can change view visibility.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case hideMessage:
				onHideTimeout();
				break;
			}
		}
	};

	/**
	 * Checks controlsShown before sending; onHideTimeout checks again, adding userSeeking, because
	 * the state can change while the message is queued.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (controlsShown)
				handler.sendEmptyMessage(hideMessage);
		}
	};

	private void onHideTimeout() {
		if (controlsShown && !userSeeking) {
			hideControls();
		}
	}

	private void showControls() {
		topBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		controlsShown = true;
		// Removing any pending runnable before posting leaves at most one countdown, so repeated
		// shows restart it rather than stacking.
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, hideDelayMillis);
	}

	/**
	 * Does not cancel a pending timer; when that timer fires it finds controlsShown false and does
	 * nothing.
	 */
	public void hideControls() {
		topBar.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
		controlsShown = false;
	}

	public void onClickBack(View v) {
		this.finish();
	}

	/**
	 * One page per image URL. Pages removed by the pager are queued and reused in FIFO order
	 * instead of being inflated again.
	 */
	class ImagePagerAdapter extends PagerAdapter {
		private Context context;
		private List<String> imageUrls;
		private LayoutInflater inflater;
		private DisplayImageOptions displayOptions;
		private Queue<View> recycledViews = new LinkedList<>();
		private int nextViewId = 0;

		public ImagePagerAdapter(Context context, List<String> imageUrls) {
			this.context = context;
			this.imageUrls = imageUrls;
			inflater = LayoutInflater.from(context);
			// Images are cached in memory and on disk, EXIF orientation is applied, and RGB_565
			// uses 2 bytes per pixel instead of the 4 of ARGB_8888.
			displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key object for each page is the page view itself, as returned by
			// instantiateItem.
			return view == object;
		}

		public Object instantiateItem(ViewGroup view, int position) {
			// A recycled view is reused if one is queued; otherwise a new one is inflated and
			// given the next sequential id.
			View pageView = recycledViews.poll();
			if (pageView == null) {
				pageView = inflater.inflate(R.layout.item_preview_courseware, null);
				pageView.setId(nextViewId++);
			}
			final ImageView loadingView = (ImageView) pageView.findViewById(R.id.loading_imgView);
			ImageView photoView = (ImageView) pageView.findViewById(R.id.loading_preview_photo);
			// Toggles the bars, ignoring taps that come within 500 ms of the last accepted one.
			// For example, taps at 1000 ms and 1300 ms toggle only once.
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long time = System.currentTimeMillis();
					if (time - lastClickTime < 500) // filter the fast click
						return;
					lastClickTime = time;
					if (controlsShown) {
						hideControls();
					} else {
						showControls();
					}
				}
			});
			// The spinner animates while the image loads and is hidden on failure or completion;
			// on completion the bitmap is set on the photo view.
			BitmapUtil.displayImageInternal(imageUrls.get(position), photoView, displayOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					loadingView.setVisibility(View.VISIBLE);
					AnimationDrawable loadingDrawable = (AnimationDrawable)loadingView.getBackground();
					loadingDrawable.start();
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					loadingView.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					view.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
					((ImageView)view).setImageBitmap(bitmap);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			}, null);
			view.addView(pageView);
			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			View recycleView = (View)object;
			// Queued before removal so the next instantiateItem can reuse this view.
			recycledViews.add(recycleView);
			view.removeView(recycleView);
		}
	}

	public View createPageView() {
		return new ImageView(PreviewCoursewareActivity.this);
	}
}
