// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.charts.RadarChart (not served in
// this version): a plain View that draws the web, the axis labels and the data polygon it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.List;

import unnamed.DataSet;
import unnamed.Entry;
import unnamed.Highlight;
import unnamed.LineData;

public class RadarChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XLabels xLabels = new XLabels();
    private final YLabels yLabels = new YLabels();
    private final Legend legend = new Legend();
    private LineData data;
    /**
     * Description, unit, value text color, y values, y labels, highlighting and the legend are
     * only stored and never drawn here, whereas MPAndroidChart's radar chart draws the
     * description, the legend and, when enabled, the values and y labels.
     */
    private String description = "";
    private String unit = "";
    private boolean drawUnits;
    private int valueTextColor = 0xFF000000;
    private boolean drawYValues = true;
    private boolean highlightEnabled = true;
    private boolean drawYLabels = true;
    private float webLineWidth = 2.5f;
    private float webLineWidthInner = 1.5f;
    private int webColor = 0xFF7A7A7A;
    private int webColorInner = 0xFF7A7A7A;
    private int webAlpha = 150;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDrawUnitsInChart(boolean enabled) {
        drawUnits = enabled;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setDrawYLabels(boolean enabled) {
        drawYLabels = enabled;
    }

    public void setWebLineWidth(float width) {
        webLineWidth = width;
    }

    public void setWebColor(int color) {
        webColor = color;
    }

    public void setWebColorInner(int color) {
        webColorInner = color;
    }

    public void setWebLineWidthInner(float width) {
        webLineWidthInner = width;
    }

    public void setWebAlpha(int alpha) {
        webAlpha = alpha;
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public YLabels getYLabels() {
        return yLabels;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** The stand-in draws no highlight. */
    public void highlightValues(Highlight[] highlights) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getXVals() == null || data.getXVals().size() < 3) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        List<String> labels = data.getXVals();
        int axes = labels.size();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 24 * density;
        if (radius <= 0) {
            return;
        }
        float max = 0;
        DataSet set = data.getDataSet();
        if (set != null) {
            for (Entry e : set.getEntries()) {
                max = Math.max(max, e.getVal());
            }
        }
        // The web: spokes and one ring per label count.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(webColor);
        paint.setAlpha(webAlpha);
        paint.setStrokeWidth(webLineWidth * density);
        for (int i = 0; i < axes; i++) {
            canvas.drawLine(cx, cy, x(cx, radius, i, axes), y(cy, radius, i, axes), paint);
        }
        paint.setColor(webColorInner);
        paint.setAlpha(webAlpha);
        paint.setStrokeWidth(webLineWidthInner * density);
        int rings = Math.max(1, yLabels.getLabelCount());
        for (int r = 1; r <= rings; r++) {
            float rr = radius * r / rings;
            Path ring = new Path();
            for (int i = 0; i <= axes; i++) {
                float px = x(cx, rr, i % axes, axes);
                float py = y(cy, rr, i % axes, axes);
                if (i == 0) ring.moveTo(px, py); else ring.lineTo(px, py);
            }
            canvas.drawPath(ring, paint);
        }
        // The data polygon.
        if (set != null && max > 0 && !set.getEntries().isEmpty()) {
            Path shape = new Path();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float rr = radius * e.getVal() / max;
                float px = x(cx, rr, e.getXIndex(), axes);
                float py = y(cy, rr, e.getXIndex(), axes);
                if (first) shape.moveTo(px, py); else shape.lineTo(px, py);
                first = false;
            }
            shape.close();
            paint.setColor(set.getColor());
            if (set.isDrawFilled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(85);
                canvas.drawPath(shape, paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(shape, paint);
        }
        // Axis labels.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(xLabels.getTextColor());
        paint.setTextSize(xLabels.getTextSize() * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < axes; i++) {
            canvas.drawText(labels.get(i), x(cx, radius + 12 * density, i, axes), y(cy, radius + 12 * density, i, axes), paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private static float x(float cx, float r, int i, int n) {
        return cx + (float) (r * Math.sin(2 * Math.PI * i / n));
    }

    private static float y(float cy, float r, int i, int n) {
        return cy - (float) (r * Math.cos(2 * Math.PI * i / n));
    }
}
