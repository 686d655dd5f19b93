/*
 * Draws a translucent black overlay over an Activity's decor view, with a transparent circular or
 * oval hole outlined in white around a target view, and places an inflated tip layout beside the
 * hole. show waits the configured delay and attaches the view. On the target's usable global
 * layout it computes the hole centre and radius, then redraws and lays out the tip. onDraw paints
 * the dim layer into an off-screen bitmap and clears the hole with the CLEAR transfer mode before
 * copying the bitmap to the screen. A click anywhere removes the overlay from the decor view and
 * tells the listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

public class TipsView  extends RelativeLayout {

    /**
     * 用于保证视图被布局
     */
    boolean laidOut;
    /**
     * 破洞属性，默认为0
     */
    private int radius = 0;
    /**
     * Hole centre in window coordinates once positioned; after setTargetPoint it first holds an
     * offset from the anchor's top-left corner, which show converts.
     */
    private Point center;
    /**
     * Alpha of the black dim layer on a 0–255 scale, so 100 gives about 39% opacity.
     */
    private int alpha = 100;
    /**
     * 是否明确了破洞位置？
     */
    private boolean explicitPosition;
    /**
     * show dereferences this, so it must be set before show's delayed task runs.
     */
    private View target;
    /**
     * 视图宽度
     */
    private int width;
    /**
     * 视图高度
     */
    private int height;

    private boolean circle;

    /**
     * Chooses the oval's proportions. Wide gives half-width 2r and half-height 4r/3; otherwise
     * they are 4r/3 and r. With r = 30 that is an 120x80 or an 80x60 box.
     */
    private boolean wide;

    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Created once, on the first draw, from that canvas's size, and reused on every later draw.
     */
    private Bitmap buffer;

    private Canvas bufferCanvas;
    private Paint clearPaint;
    private int delay = 0;
    private boolean ready;
    private TipsListener listener;
    private int index;
    private int resourceId;

    public TipsView(Context context) {
        super(context);
        initView();
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /**
     * The click handler casts the context to Activity, so the view must be built with an Activity
     * context.
     */
    private void initView() {
        setVisibility(GONE);
        setBackgroundColor(Color.TRANSPARENT);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
                parent.removeView(TipsView.this);
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint();
        clearPaint = new Paint();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buffer == null) {
            buffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            buffer.eraseColor(0);
            bufferCanvas = new Canvas(buffer);
        }
        // Clearing first wipes the previous frame, so a moved centre leaves no old hole behind.
        bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setAlpha(alpha);
        bufferCanvas.drawRect(0, 0, bufferCanvas.getWidth(), bufferCanvas.getHeight(), fillPaint);
        clearPaint.setColor(Color.WHITE);
        // CLEAR makes every pixel the shape covers fully transparent, punching the hole through
        // the dim layer; the white colour has no effect here.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The bitmap is drawn only inside this branch, so nothing, not even the dim layer, appears
        // until a centre exists.
        if (center != null) {
            int cx = center.x;
            int cy = center.y;
            RectF tmpRectF = new RectF();
            if (wide) {
                tmpRectF.left = cx - radius * 2;
                tmpRectF.top = cy - radius * 4 / 3;
                tmpRectF.right = cx + radius * 2;
                tmpRectF.bottom = cy + radius * 4 / 3;
            } else {
                tmpRectF.left = cx - radius * 4 / 3;
                tmpRectF.top = cy - radius;
                tmpRectF.right = cx + radius * 4 / 3;
                tmpRectF.bottom = cy + radius;
            }
            if (circle) {
                bufferCanvas.drawCircle(cx, cy, radius, clearPaint);
            } else {

                bufferCanvas.drawOval(tmpRectF, clearPaint);
            }
            // The outline goes on the real canvas after the bitmap, so the 3-pixel white stroke
            // sits on top of the hole's edge.
            canvas.drawBitmap(buffer, 0, 0, null);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeWidth(3);
            if (circle) {
                canvas.drawCircle(cx, cy, radius, strokePaint);
            } else {
                canvas.drawOval(tmpRectF, strokePaint);
            }
        }
    }

    public void show(final Activity activity) {
        // The no-argument Handler binds to the calling thread's looper, so show must be called
        // from a thread that has one, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
                parent.addView(TipsView.this);
                setVisibility(VISIBLE);
                // Captures the explicit offset before center is overwritten, so every layout pass
                // adds the anchor position to the original offset, not to an already shifted
                // centre.
                final Point offset = center;
                target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Work repeats on each layout pass until the target has a non-zero size,
                        // and earlier passes still position the hole with whatever size the target
                        // has then.
                        if (!laidOut) {
                            if (target.getHeight() > 0 && target.getWidth() > 0) {
                                laidOut = true;
                            }
                            if (!explicitPosition) {
                                int[] pos = new int[2];
                                target.getLocationInWindow(pos);
                                // Example: a target at (100, 400) sized 200x80 gives centre (200,
                                // 440) and radius 100.
                                int cx = pos[0] + target.getWidth() / 2;
                                int cy = pos[1] + target.getHeight() / 2;
                                Point newCenter = new Point(cx, cy);
                                center = newCenter;
                                radius = target.getWidth() / 2;
                            } else {
                                int[] pos = new int[2];
                                target.getLocationInWindow(pos);
                                int cx = pos[0] + offset.x;
                                int cy = pos[1] + offset.y;
                                Point newCenter = new Point(cx, cy);
                                center = newCenter;
                            }
                            invalidate();
                            // layoutTip reads center and radius, so it must run after they are
                            // assigned.
                            layoutTip();
                        }
                    }
                });
            }
        }, getDelay());

    }


    /**
     * Replaces any earlier tip and picks one of three layouts by index; any other index leaves the
     * overlay with no tip. Each arrow image is measured unconstrained to get its natural height,
     * because it has no parent yet.
     */
    private void layoutTip() {
        removeAllViews();
        ImageView ivTip;
        TextView tvTip;
        RelativeLayout tips = null;
        int height = 0;
        RelativeLayout.LayoutParams rlp = null;
        switch (getIndex()) {
            case 1://方向图片底部对齐圆圈顶部
                tips = (RelativeLayout) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.teacher_guide_1, null);
                ivTip = (ImageView) tips.findViewById(R.id.iv_tips);
                // The skin is applied only when the context implements SkinChangeListener and the
                // skin manager reports loaded; measuring comes after it.
                if (this.getContext() instanceof SkinChangeListener) {
                    ViewSkin skin = SkinManager.getInstance().findViewSkin((SkinChangeListener) this.getContext(), ivTip);
                    if (skin != null && SkinManager.getInstance().isLoaded()) {
                        skin.applyAll();
                    }
                }
                ivTip.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));//计算图片的大小
                height = ivTip.getMeasuredHeight();
                tvTip = (TextView) tips.findViewById(R.id.tv_tips);
                tvTip.setText(Html.fromHtml("<font color='#2C3544'>\u70b9\u51fb\u8fd9\u91cc\uff0c\u9009\u62e9</font><font color='#17A2E0'>\u5b66\u79d1</font>"));
                rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Example: center.y 500, radius 100 and image height 80 give topMargin 500 + 140 −
                // 80 = 560 and rightMargin 50.
                rlp.topMargin = (int) (center.y + 1.4 * radius - height);
                rlp.rightMargin = radius / 2;
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 2://方向图片顶部对齐圆圈底部
                tips = (RelativeLayout) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.teacher_guide_2, null);
                ivTip = (ImageView) tips.findViewById(R.id.iv_tips);
                if (this.getContext() instanceof SkinChangeListener) {
                    ViewSkin skin = SkinManager.getInstance().findViewSkin((SkinChangeListener) this.getContext(), ivTip);
                    if (skin != null && SkinManager.getInstance().isLoaded()) {
                        skin.applyAll();
                    }
                }
                ivTip.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));//计算图片的大小
                height = ivTip.getMeasuredHeight();

                tvTip = (TextView) tips.findViewById(R.id.tv_tips);
                tvTip.setText(Html.fromHtml("<font color='#2C3544'>\u70b9\u51fb\u8fd9\u91cc\uff0c\u4e86\u89e3\u66f4\u591a</font><font color='#17A2E0'>\u8001\u5e08\u8be6\u60c5</font>"));
                rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Example: center.y 500, radius 100 and image height 80 give topMargin 500 + 150 −
                // 80 = 570 and leftMargin 200 / 3 = 66.
                rlp.topMargin = (int) (center.y + 1.5 * radius - height);
                rlp.leftMargin = radius * 2 / 3;
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 3://方向图片水平居中对齐圆圈顶部(多行文字)
                tips = (RelativeLayout) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.teacher_guide_3, null);
                ivTip = (ImageView) tips.findViewById(R.id.iv_tips);
                tvTip = (TextView) tips.findViewById(R.id.tv_tips);
                // The middle coloured segment comes from the preference key
                // whiteborad_button_text, falling back to a built-in default.
                tvTip.setText(Html.fromHtml("<font color='#2C3544'>\u5e26\u7740\u95ee\u9898\uff0c\u300c</font><font color='#17A2E0'>" + AppPreferences.getInstance().getString("whiteborad_button_text", "\u5f00\u59cb\u8f85\u5bfc") + "</font><font color='#2C3544'>\u300d\u5427</font>"));
                if (this.getContext() instanceof SkinChangeListener) {
                    ViewSkin skin = SkinManager.getInstance().findViewSkin((SkinChangeListener) this.getContext(), ivTip);
                    if (skin != null && SkinManager.getInstance().isLoaded()) {
                        skin.applyAll();
                    }
                }
                ivTip.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));//计算图片的大小
                tvTip.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                int tipsH = 0;
                // If measuring the whole layout throws, the exception is logged verbosely and
                // tipsH stays 0.
                try {
                    tips.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    tipsH = tips.getMeasuredHeight();
                } catch (Exception e) {
                    AppLog.logVerbose("ShowTipsView", e.toString());
                }
                int tvH = tvTip.getMeasuredHeight();

                rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Example: center.y 500, radius 100, tipsH 150 and tvH 50 give 500 − 230 − 50 =
                // 220. The halving is done in floating point, and only the final cast truncates.
                rlp.topMargin = (int) ((center.y - 2.3 * radius) - (tipsH - tvH) / 2.0);
                rlp.rightMargin = radius * 2 / 3;
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }
        // tips stays null for an unknown index, so nothing is added.
        if (tips != null) {
            tips.setLayoutParams(rlp);
            this.addView(tips);
        }
    }

    /**
     * These accessors read and write the wide flag that onDraw uses for the oval's shape.
     */
    public boolean getIsLongRudis() {
        return wide;
    }

    public void setIsLongRudis(boolean wide) {
        this.wide = wide;
    }

    public boolean getIsCircle() {
        return circle;
    }

    public void setIsCircle(boolean circle) {
        this.circle = circle;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getResourceId() {
        // Zero means unset and falls back to a default drawable.
        return resourceId==0?R.drawable.teacher_main_tip1:resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public void setTarget(View target) {
        this.target = target;
    }

    /**
     * Makes show treat (cx, cy) as an offset from the anchor's window location instead of centring
     * on the anchor, and keeps this radius instead of half the anchor's width.
     */
    public void setTargetPoint(View anchor, int cx, int cy, int radius) {
        this.explicitPosition = true;
        this.target = anchor;
        this.center = new Point(cx, cy);
        this.radius = radius;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Milliseconds that show passes to postDelayed before attaching the overlay.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setListener(TipsListener listener) {
        this.listener = listener;
    }
}
