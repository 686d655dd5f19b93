// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.charts.PieChart (not served in
// this version): a plain View that draws the slices it is given, with an optional hole and a legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.utils.Legend;

import java.util.List;

import unnamed.ChartEntry;
import unnamed.ChartHighlight;
import unnamed.PieChartData;
import unnamed.PieChartDataSet;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private PieChartData data;
    private String description = "";
    private boolean holeTransparent;
    private boolean drawHole = true;
    private boolean drawYValues = true;
    private boolean drawXValues = true;
    private boolean drawCenterText = true;
    private boolean usePercentValues;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A transparent hole draws no hole at all in this stub, so the slices fill the centre, whereas
     * MPAndroidChart clears the hole area so that what lies behind the chart shows through.
     */
    public void setHoleColorTransparent(boolean transparent) {
        holeTransparent = transparent;
    }

    /**
     * The description is kept but never drawn in this stub, whereas MPAndroidChart draws it in a
     * corner of the chart.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    /**
     * This flag and the centre-text flag are kept but never read by onDraw, so no slice shows its
     * x label and no centre text appears, unlike MPAndroidChart.
     */
    public void setDrawXValues(boolean enabled) {
        drawXValues = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /**
     * With no touch handling here the flag has no effect, whereas MPAndroidChart lets the user
     * turn the pie by dragging when rotation is enabled.
     */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /** The stand-in draws the final state at once. */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieChartData data) {
        this.data = data;
        invalidate();
    }

    public PieChartData getData() {
        return data;
    }

    /** The stand-in draws no highlight. */
    public void highlightValue(ChartHighlight highlight) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) {
            return;
        }
        PieChartDataSet set = data.getDataSet();
        List<ChartEntry> entries = set.getEntries();
        float sum = 0;
        for (ChartEntry e : entries) {
            sum += e.getVal();
        }
        float density = getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth() * 0.6f, getHeight()) - 8 * density;
        if (sum <= 0 || size <= 0) {
            return;
        }
        RectF oval = new RectF(4 * density, (getHeight() - size) / 2, 4 * density + size, (getHeight() + size) / 2);
        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getVal() / sum * 360f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + set.getSliceSpace() / 2, Math.max(0, sweep - set.getSliceSpace()), true, paint);
            if (drawYValues && sweep > 0) {
                double mid = Math.toRadians(angle + sweep / 2);
                String text = usePercentValues ? Math.round(entries.get(i).getVal() / sum * 100) + "%"
                        : String.valueOf(entries.get(i).getVal());
                paint.setColor(Color.WHITE);
                paint.setTextSize(12 * density);
                canvas.drawText(text, oval.centerX() + (float) Math.cos(mid) * size / 3,
                        oval.centerY() + (float) Math.sin(mid) * size / 3, paint);
            }
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(holeTransparent ? Color.TRANSPARENT : Color.WHITE);
            if (!holeTransparent) {
                canvas.drawCircle(oval.centerX(), oval.centerY(), size / 4, paint);
            }
        }
        // Legend to the right of the chart: one colour box and label per slice.
        paint.setTextSize(legend.getTextSize() * density);
        float x = oval.right + 12 * density;
        float lineHeight = paint.getTextSize() + legend.getYEntrySpace() * density;
        float y = legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART_CENTER
                ? oval.centerY() - lineHeight * entries.size() / 2 + paint.getTextSize() : oval.top + paint.getTextSize();
        List<String> labels = data.getXVals();
        for (int i = 0; i < entries.size() && labels != null && i < labels.size(); i++) {
            paint.setColor(set.getColor(i));
            canvas.drawRect(x, y - paint.getTextSize(), x + paint.getTextSize(), y, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(labels.get(i), x + paint.getTextSize() * 1.5f, y, paint);
            y += lineHeight;
        }
    }
}
