/*
 * A one-time guide screen shown before NewFavoriteListActivity. Once the preference flag is false,
 * it forwards straight to the list. Otherwise it builds one ViewPager page per GUIDE_IMAGES entry,
 * and adds indicator dots only when there is more than one image. On the last page the user leaves
 * through the start button, a leftward fling or the back key. Every exit goes through
 * goToFavoriteList, which clears the flag, opens the list with the IS_FROM_NEW_FAVORITE_GUIDE
 * extra and finishes this screen.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.GuidePagerAdapter2;

public class NewFavoriteGuideActivity extends BackActionBarActivity {
	/**
	 * With a single image, hasMultiplePages is false, so no dots are built; page 0 is also the
	 * last page, so the start button is visible at once.
	 */
	private final static int[] GUIDE_IMAGES = { R.drawable.new_favorite_list_guide_01 };
	/**
	 * onActivityResult does not compare against this code; it only checks the result code.
	 */
	private final static int REQUEST_CODE = 55;
	private GestureDetector gestureDetector;
	private Button startButton;
	private ViewGroup pointsContainer;
	private int currentPage = 0;
	private final int pageCount = GUIDE_IMAGES.length;
	private ArrayList<ImageView> pointViews;
	private ArrayList<View> guideViews;

	@Override
	public void onCreate(Bundle savedState) {
		// The flag defaults to true, so the guide shows on the first visit;
		// openActivityAndMarkGuide later stores false.
		if (!AppPreferences.getInstance()
				.getBoolean("APP_FIRST_INTO_NEW_FAVORITE_ACTIVITY",
						true)) {
			startActivity(new Intent(this, NewFavoriteListActivity.class));
			finish();
		}
		super.onCreate(savedState);

		hideActionBar();

		gestureDetector = new GestureDetector(this, new FlingListener());
		ViewPager viewPager = (ViewPager) findViewById(R.id.guideViewPager);
		guideViews = new ArrayList<>();
		for (int i = 0; i < pageCount; i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.item_new_favorite_list_guide, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.imvItemNewFavoriteGuide);
			imageView.setImageResource(GUIDE_IMAGES[i]);
			guideViews.add(view);
		}

		startButton = (Button) findViewById(R.id.btGuide);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToFavoriteList();
			}
		});

		if (hasMultiplePages()) {
			pointsContainer = (ViewGroup) findViewById(R.id.guidePoints);
			pointViews = new ArrayList<>();
			FrameLayout.LayoutParams lp;
			// Converts dp to pixels for the current screen: 5dp of side padding and 21x11dp per
			// dot.
			int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
							.getDisplayMetrics());

			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 21, getResources()
							.getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 11, getResources()
							.getDisplayMetrics());

			for (int i = 0; i < pageCount; i++) {
				ImageView point = new ImageView(NewFavoriteGuideActivity.this);
				lp = new FrameLayout.LayoutParams(
						width, height);
				point.setLayoutParams(lp);
				point.setBackgroundColor(Color.argb(0, 255, 255, 255));
				point.setPadding(padding, 0, padding, 0);
				pointViews.add(point);
				// The first dot starts as current to match setCurrentItem(0) below.
				if (i == 0) {
					pointViews.get(i).setImageResource(R.drawable.point_current);
				} else {
					pointViews.get(i).setImageResource(
							R.drawable.point_unselected);
				}
				pointsContainer.addView(pointViews.get(i));
			}
		}

		viewPager.setAdapter(new GuidePagerAdapter2(guideViews));
		viewPager.setCurrentItem(0);
		viewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.logError("CLICKING PAGER", "" + viewPager.getCurrentItem());
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int page) {
				selectPage(page);
			}
		});

		// The page listener is registered after setCurrentItem(0), so the first page's button and
		// dot state is applied here directly.
		selectPage(0);
	}

	@Override
	protected boolean useDefaultRootLayout() {
		return true;
	}

	private void selectPage(int page) {
		currentPage = page;
		// The start button only shows on the last page; with pageCount 1, page 0 is that page.
		if (currentPage == pageCount - 1) {
			startButton.setVisibility(View.VISIBLE);
		} else {
			startButton.setVisibility(View.GONE);
		}

		if (hasMultiplePages()) {
			for (int i = 0; i < pageCount; i++) {
				if (page == i) {
					pointViews.get(i).setImageResource(R.drawable.point_current);
				} else {
					pointViews.get(i).setImageResource(
							R.drawable.point_unselected);
				}
			}
		}
	}

	private boolean hasMultiplePages() {
		return GUIDE_IMAGES.length > 1;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_new_favority_guide;
	}

	/**
	 * Same steps as dispatchTouchEvent: a gesture the detector consumes is turned into
	 * ACTION_CANCEL before the normal dispatch, so child views drop it.
	 */
	public boolean handleTouch(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(event);
	}

	class FlingListener extends GestureDetector.SimpleOnGestureListener {
		private FlingListener() {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Only fires on the last page, for a mostly horizontal fling whose start x minus end x
			// is at least 100 px. For example, x going 500 to 350 with a y change of 20 gives 150,
			// which is at least 100 and larger than 20, so the list opens.
			if (currentPage == pageCount - 1
					&& Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY()
					- e2.getY())
					&& ((e1.getX() - e2.getX() <= -100)
					|| (e1.getX() - e2.getX() >= 100)) && e1
					.getX() - e2.getX() >= 100) {
				goToFavoriteList();
				return true;
			}
			return false;
		}
	}
	private void openActivityAndMarkGuide(Class<?> activity) {
		// The flag is written and applied before the list starts, so later launches skip the
		// guide.
		AppPreferences.getInstance()
				.putBoolean(
						"APP_FIRST_INTO_NEW_FAVORITE_ACTIVITY",
						false).applyChanges();
		startActivityForResult(
				(new Intent(this, activity)).putExtra(
						"IS_FROM_NEW_FAVORITE_GUIDE", true),
				REQUEST_CODE);
	}

	private void goToFavoriteList() {
		openActivityAndMarkGuide(NewFavoriteListActivity.class);
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the fling detector before any child view sees it.
		if (gestureDetector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
			goToFavoriteList();
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// super.onKeyDown is not called, so the default back handling does not run; the key
			// returns true only for the menu key.
			goToFavoriteList();
		}
		return keyCode == KeyEvent.KEYCODE_MENU;
	}
}
