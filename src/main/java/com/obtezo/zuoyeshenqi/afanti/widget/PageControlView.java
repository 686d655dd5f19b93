/*
 * Builds a row of ImageView dots inside this LinearLayout and rebuilds all of them each time a
 * page is selected. Callers set the dot count first. Unless manual images are on, they must also
 * set the normal and selected image resources before calling setCurrentPage, which throws
 * otherwise. Beyond 30 pages the row is split into windows of 30, so only the current window's
 * dots are drawn and the selected index is taken modulo 30. In the full-row and short-list cases,
 * background mode sets the images as each dot's background instead of its image.
 */
package com.obtezo.zuoyeshenqi.afanti.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import unnamed.AppStyleable;

/**
 * Row of page indicator dots.
 * Unless manual images are turned on, the normal and selected dot images must be set before showing a page.
 */
public class PageControlView extends LinearLayout {

    /**
     * Most dots shown at once, and the window size used for paging.
     */
    private static final int MAX_VISIBLE_DOTS = 30;
    private Context context;
    private int count;
    /**
     * -1 marks an image not set yet; setCurrentPage checks both ids for it.
     */
    private int selectedResId = -1;
    private int dotMargin = 0;
    private int dotSize = 0;
    private boolean useBackground = false;
    private int normalResId = -1;
    // if set to 'true', then developer should set the normal dot or selected one by themselves.
    private boolean manualImages = false;

    public PageControlView(Context context) {
        super(context);
        setContext(context);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 is the dot margin and 1 the dot size, both in pixels from getDimension; missing
        // values stay 0.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleable.ViewStyleable.PageControlView);
        dotMargin = (int) a.getDimension(0, 0);
        dotSize = (int) a.getDimension(1, 0);
        a.recycle();
        setContext(context);
    }

    /**
     * The third argument is taken as the dot margin, not a style, and no styled attributes are
     * read here, so the dot size stays 0.
     */
    public PageControlView(Context context, AttributeSet attrs, int dotMargin) {
        super(context, attrs);
        setContext(context);
        this.dotMargin = dotMargin;
    }

    public void setManualImages(boolean manualImages) {
        this.manualImages = manualImages;
    }

    public int getCount() {
        return count;
    }

    /**
     * Only stores the count; the dots change on the next setCurrentPage.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void setImageResources(int normal, int selected) {
        normalResId = normal;
        selectedResId = selected;
    }

    /**
     * Sets the count the same way setCount does; dots are rebuilt only by setCurrentPage.
     */
    public void setTotal(int totalPages, int currentPage) {
        count = totalPages;
    }

    public void setGap(int dotMargin) {
        this.dotMargin = dotMargin;
    }

    public void setBackgroundMode(boolean use) {
        useBackground = use;
    }

    /**
     * index is zero-based. The check is skipped in manual mode because dots then get no image at
     * all.
     */
    public void setCurrentPage(int index) {
        if (!manualImages && (normalResId == -1 || selectedResId == -1)) {
            throw new ExpressionPageControlException("plase init  image source id ..");
        }
        refreshDots(index);

    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void refreshDots(int index) {
        // Clearing first keeps the row from growing with each call.
        removeAllViews();
        // Past 30 pages, if index falls in a last window of fewer than 30 pages, only count % 30
        // dots are drawn; otherwise a full row of 30. With 70 pages, index 65 gives 10 dots with the sixth
        // selected, and index 10 gives 30 dots with the eleventh selected.
        if (count > MAX_VISIBLE_DOTS) {
            if ((count - index / MAX_VISIBLE_DOTS * MAX_VISIBLE_DOTS) < MAX_VISIBLE_DOTS) {
                for (int i = 0; i < count % MAX_VISIBLE_DOTS; i++) {
                    ImageView dotImage = new ImageView(context);
                    // Each dot is dotSize square with weight 1, so the layout shares spare space
                    // along its orientation equally between the dots.
                    LayoutParams lp = new LayoutParams(dotSize,
                            dotSize,
                            1
                    );
                    // A zero margin leaves the default margins as they are.
                    if (dotMargin != 0) {
                        lp.setMargins(dotMargin, 0, dotMargin, 0);
                    }
                    dotImage.setLayoutParams(lp);
                    // Reduces index to its place in the window; after the first pass it is below
                    // 30, so it changes only once.
                    if (index >= MAX_VISIBLE_DOTS) {
                        index %= MAX_VISIBLE_DOTS;
                    }
                    // This branch always sets the image, whatever the background mode.
                    if (!manualImages) {
                        if (index == i) {
                            dotImage.setImageResource(selectedResId);
                        } else {
                            dotImage.setImageResource(normalResId);
                        }
                    }
                    addView(dotImage);
                }
            } else {
                for (int i = 0; i < MAX_VISIBLE_DOTS; i++) {
                    ImageView dotImage = new ImageView(context);
                    LayoutParams lp = new LayoutParams(dotSize,
                            dotSize,
                            1
                    );
                    if (dotMargin != 0) {
                        lp.setMargins(dotMargin, 0, dotMargin, 0);
                    }
                    dotImage.setLayoutParams(lp);
                    if (index >= MAX_VISIBLE_DOTS) {
                        index %= MAX_VISIBLE_DOTS;
                    }
                    if (!manualImages) {
                        if (index == i) {
                            if (useBackground) {
                                dotImage.setBackgroundResource(selectedResId);
                            } else {
                                dotImage.setImageResource(selectedResId);
                            }

                        } else {
                            if (useBackground) {
                                dotImage.setBackgroundResource(normalResId);
                            } else {
                                dotImage.setImageResource(normalResId);
                            }

                        }
                    }
                    addView(dotImage);
                }
            }
        } else {
            // At most 30 pages: one dot per page, and none is selected when index is outside 0 to
            // count - 1.
            for (int i = 0; i < count; i++) {
                ImageView dotImage = new ImageView(context);
                LayoutParams lp = new LayoutParams(dotSize,
                        dotSize,
                        1
                );
                if (dotMargin != 0) {
                    lp.setMargins(dotMargin, 0, dotMargin, 0);
                }
                dotImage.setLayoutParams(lp);
                if (!manualImages) {

                    if (index == i) {
                        if (useBackground) {
                            dotImage.setBackgroundResource(selectedResId);
                        } else {
                            dotImage.setImageResource(selectedResId);
                        }

                    } else {
                        if (useBackground) {
                            dotImage.setBackgroundResource(normalResId);
                        } else {
                            dotImage.setImageResource(normalResId);
                        }
                    }
                }
                addView(dotImage);
            }

        }

    }

    /**
     * Extends NullPointerException, so it is unchecked and callers need no throws clause.
     */
    class ExpressionPageControlException extends NullPointerException {

        private static final long serialVersionUID = 1L;

        public ExpressionPageControlException(String detailMessage) {
            super();

        }
    }
}
