/*
 * A ViewGroup that places children one after another along its orientation and wraps to a new line
 * when the next child would pass the available length, or when a child's params ask for a break.
 * onMeasure does all the placement work and stores each child's left/top in its FlowLayoutParams.
 * onLayout only applies those stored positions with the measured sizes, so it depends on a
 * preceding measure pass. Spacing comes from each child's params when set, otherwise from the
 * layout-wide values read from styled attributes. Optional debug markers are drawn after each
 * child.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import unnamed.AppStyleable;

/**
 * A view group that places its children in lines along its orientation and starts a new
 * line when a child does not fit or asks for one.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Orientation values match the integer read from attribute index 2.
     */
    public static final int HORIZONTAL = 0;

    public static final int VERTICAL = 1;

    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    private int orientation = HORIZONTAL;

    private boolean debugDraw = false;

    public FlowLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Measures the children and adjusts the view according if it is
     * vertical or horizontal.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get all the padding.
        int paddingWidth = getPaddingRight() + getPaddingLeft();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Resolve the given width and height specs.
        int width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        int height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The rest of the measure pass works along the main axis: width for HORIZONTAL, height for
        // VERTICAL.
        int mode;
        int availableSpace;
        if (orientation == HORIZONTAL) {
            mode = widthMode;
            availableSpace = width;
        } else {
            mode = heightMode;
            availableSpace = height;
        }

        // Thickness of the current line with and without the spacing across it.
        int lineThicknessWithSpacing = 0;
        int lineThickness = 0;

        // Where the next child starts along the current line, and where the line starts.
        int nextPosition = 0;
        int linePosition = 0;

        // The longest line and the overall thickness of all lines.
        int maxLineLength = 0;
        int totalThickness = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                // The cast relies on checkLayoutParams having forced every child's params to
                // FlowLayoutParams.
                FlowLayoutParams lp = (FlowLayoutParams) childView.getLayoutParams();

                // Measure the child respecting the padding and parent measure spec.
                childView.measure(getChildMeasureSpec(widthMeasureSpec, paddingWidth, lp.width),
                        getChildMeasureSpec(heightMeasureSpec, paddingHeight, lp.height));

                // Per-child spacing overrides the layout defaults through the two helpers below.
                int horizontalSpace = getHorizontalSpacing(lp);
                int verticalSpace = getVerticalSpacing(lp);
                int childWidth = childView.getMeasuredWidth();
                int childHeight = childView.getMeasuredHeight();

                // Size and spacing along the line, thickness and spacing across it.
                int size;
                int space;
                int thickness;
                int crossSpace;

                if (orientation == HORIZONTAL) {
                    size = childWidth;
                    space = horizontalSpace;
                    thickness = childHeight;
                    crossSpace = verticalSpace;
                } else {
                    size = childHeight;
                    space = verticalSpace;
                    thickness = childWidth;
                    crossSpace = horizontalSpace;
                }

                // lineLength is where this child ends on the current line, and nextPosition adds
                // the trailing spacing. With 50 px children, 10 px spacing and 120 px available:
                // child 1 ends at 50 (next 60), child 2 ends at 110 (next 120), and child 3 would
                // end at 170, so it wraps.
                int lineLength = nextPosition + size;
                nextPosition = lineLength + space;
                // No wrapping happens under UNSPECIFIED, because there is no limit to compare
                // against. A newLine flag on the first child only adds 0, since no line thickness
                // has accumulated yet.
                if (lp.newLine
                        || (mode != MeasureSpec.UNSPECIFIED && lineLength > availableSpace)) {
                    // Start a new line with this child.
                    lineThickness = thickness;
                    // The new line starts after the previous line's thickest child plus its cross
                    // spacing. For the wrapped child above, lineLength becomes 50 and nextPosition
                    // becomes 60.
                    linePosition += lineThicknessWithSpacing;
                    lineThicknessWithSpacing = thickness + crossSpace;
                    nextPosition = space + size;
                    lineLength = size;
                }

                // A line's thickness grows to its thickest child, so shorter children sit at the
                // line's start edge.
                lineThicknessWithSpacing = Math.max(lineThicknessWithSpacing, crossSpace + thickness);
                lineThickness = Math.max(lineThickness, thickness);

                // Store the position of the view.
                int left;
                int top;
                if (orientation == HORIZONTAL) {
                    // The child's start is its end position minus its size, offset by padding.
                    left = getPaddingLeft() + lineLength - size;
                    top = getPaddingTop() + linePosition;
                } else {
                    left = getPaddingLeft() + linePosition;
                    // In a vertical layout, size equals childHeight, so this is the same
                    // start-position rule applied along the column.
                    top = getPaddingTop() + lineLength - childHeight;
                }

                lp.setPosition(left, top);
                maxLineLength = Math.max(maxLineLength, lineLength);
                // Total thickness excludes the cross spacing after the last line.
                totalThickness = linePosition + lineThickness;
            }
        }

        // Add the padding to the measured content.
        if (orientation == HORIZONTAL) {
            width = maxLineLength + getPaddingLeft() + getPaddingRight();
            height = totalThickness + getPaddingBottom() + getPaddingTop();
        } else {
            width = maxLineLength + getPaddingBottom() + getPaddingTop();
            height = totalThickness + getPaddingLeft() + getPaddingRight();
        }

        if (orientation == HORIZONTAL) {
            // resolveSize uses the spec size under EXACTLY, caps the content size under AT_MOST,
            // and keeps the content size under UNSPECIFIED.
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(height, widthMeasureSpec),
                    resolveSize(width, heightMeasureSpec));
        }
    }


    /**
     * The child's own spacing wins whenever it was given in XML, including 0. Only UNSET (-1)
     * falls back to the layout value.
     */
    private int getVerticalSpacing(FlowLayoutParams lp) {
        return lp.hasVerticalSpacing() ? lp.verticalSpacing : verticalSpacing;
    }

    private int getHorizontalSpacing(FlowLayoutParams lp) {
        return lp.hasHorizontalSpacing() ? lp.horizontalSpacing : horizontalSpacing;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Coordinates come from the last measure pass and already include padding, so the bounds
        // passed in are not used.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            FlowLayoutParams lp = (FlowLayoutParams) childView.getLayoutParams();
            childView.layout(lp.left, lp.top, lp.left + childView.getMeasuredWidth(),
                    lp.top + childView.getMeasuredHeight());
        }
    }


    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Markers are drawn after the child so they appear on top of it.
        boolean more = super.drawChild(canvas, child, drawingTime);
        drawDebugMarkers(canvas, child);
        return more;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other types makes ViewGroup convert them through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return createLayoutParams(p);
    }

    protected FlowLayoutParams createDefaultLayoutParams() {
        return new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT,
                FlowLayoutParams.WRAP_CONTENT);
    }

    public FlowLayoutParams createLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    protected FlowLayoutParams createLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p);
    }

    /**
     * Attribute indices follow the styleable order: 0 horizontal spacing, 1 vertical spacing, 2
     * orientation, 3 debug flag. recycle runs in finally, so the TypedArray is released even if
     * reading throws.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, AppStyleable.ViewStyleable.FlowLayout);

        try {
            horizontalSpacing = a.getDimensionPixelSize(0, 0);
            verticalSpacing = a.getDimensionPixelSize(1, 0);
            orientation = a.getInteger(2, HORIZONTAL);
            debugDraw = a.getBoolean(3, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Per-child spacing is marked with horizontalPaint and layout-wide spacing with verticalPaint.
     * Forced line breaks get a short tick drawn with linePaint. Paints are created on every call,
     * but only while debugDraw is on.
     */
    private void drawDebugMarkers(Canvas canvas, View view) {
        if (debugDraw) {
            Paint horizontalPaint = createPaint(0xFFFFFF00);
            Paint verticalPaint = createPaint(0xFF00FF00);
            Paint linePaint = createPaint(0xFFFF0000);
            FlowLayoutParams lp = (FlowLayoutParams) view.getLayoutParams();
            // Draws an arrow across the gap after the child's right edge, with two 4 px head
            // strokes.
            if (lp.horizontalSpacing > 0) {
                float x = view.getRight();
                float y = view.getTop() + view.getHeight() / 2.0f;
                canvas.drawLine(x, y, x + lp.horizontalSpacing, y, horizontalPaint);
                canvas.drawLine(x + lp.horizontalSpacing - 4.0f, y - 4.0f,
                        x + lp.horizontalSpacing, y, horizontalPaint);
                canvas.drawLine(x + lp.horizontalSpacing - 4.0f, y + 4.0f,
                        x + lp.horizontalSpacing, y, horizontalPaint);
            } else if (horizontalSpacing > 0) {
                float x = view.getRight();
                float y = view.getTop() + view.getHeight() / 2.0f;
                canvas.drawLine(x, y, x + horizontalSpacing, y, verticalPaint);
                canvas.drawLine(x + horizontalSpacing - 4.0f, y - 4.0f,
                        x + horizontalSpacing, y, verticalPaint);
                canvas.drawLine(x + horizontalSpacing - 4.0f, y + 4.0f,
                        x + horizontalSpacing, y, verticalPaint);
            }

            // Same arrow, pointing down across the gap below the child.
            if (lp.verticalSpacing > 0) {
                float x = view.getLeft() + view.getWidth() / 2.0f;
                float y = view.getBottom();
                canvas.drawLine(x, y, x, y + lp.verticalSpacing, horizontalPaint);
                canvas.drawLine(x - 4.0f, y + lp.verticalSpacing - 4.0f,
                        x, y + lp.verticalSpacing, horizontalPaint);
                canvas.drawLine(x + 4.0f, y + lp.verticalSpacing - 4.0f,
                        x, y + lp.verticalSpacing, horizontalPaint);
            } else if (verticalSpacing > 0) {
                float x = view.getLeft() + view.getWidth() / 2.0f;
                float y = view.getBottom();
                canvas.drawLine(x, y, x, y + verticalSpacing, verticalPaint);
                canvas.drawLine(x - 4.0f, y + verticalSpacing - 4.0f,
                        x, y + verticalSpacing, verticalPaint);
                canvas.drawLine(x + 4.0f, y + verticalSpacing - 4.0f,
                        x, y + verticalSpacing, verticalPaint);
            }

            // A 12 px tick at the child's leading edge marks a forced line break.
            if (lp.newLine) {
                if (orientation == HORIZONTAL) {
                    float x = view.getLeft();
                    float y = view.getTop() + view.getHeight() / 2.0f;
                    canvas.drawLine(x, y - 6.0f, x, y + 6.0f, linePaint);
                } else {
                    float x = view.getLeft() + view.getWidth() / 2.0f;
                    float y = view.getTop();
                    canvas.drawLine(x - 6.0f, y, x + 6.0f, y, linePaint);
                }
            }
        }
    }

    private Paint createPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(2.0f);
        return paint;
    }

    public static class FlowLayoutParams extends ViewGroup.LayoutParams {

        /**
         * -1 marks spacing not given in XML, so a real spacing of -1 px would count as unset.
         */
        private static int UNSET = -1;

        private int horizontalSpacing = UNSET;
        private int verticalSpacing = UNSET;
        private boolean newLine = false;

        // Position computed while measuring.
        private int left;
        private int top;

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        public FlowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            readAttributes(context, attrs);
        }

        /**
         * Only width and height come over from p. Spacing stays UNSET and newLine stays false.
         */
        public FlowLayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public boolean hasHorizontalSpacing() {
            return horizontalSpacing != UNSET;
        }

        public boolean hasVerticalSpacing() {
            return verticalSpacing != UNSET;
        }

        public void setPosition(int left, int top) {
            this.left = left;
            this.top = top;
        }

        /**
         * Indices follow the styleable order: 0 newLine, 1 horizontal spacing, 2 vertical spacing.
         */
        private void readAttributes(Context context, AttributeSet attrs) {
            TypedArray a = context.obtainStyledAttributes(
                    attrs, AppStyleable.ViewStyleable.FlowLayout_LayoutParams);

            try {
                horizontalSpacing = a.getDimensionPixelSize(1, UNSET);
                verticalSpacing = a.getDimensionPixelSize(2, UNSET);
                newLine = a.getBoolean(0, false);
            } finally {
                a.recycle();
            }
        }

    }

}
