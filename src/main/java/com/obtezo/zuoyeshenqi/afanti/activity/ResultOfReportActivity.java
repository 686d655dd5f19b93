/*
 * Shows the result of a practice run. It reads the total, capable and incapable counts and the
 * subject from the intent extras, fills the header texts and draws a two-slice pie chart of
 * capable against incapable. It then pops in one to five stars based on capable / total. Control
 * runs onCreate → setupChart → setupPieData → animateStars → showResultMessage, so the views and
 * counts must be set before setupChart runs. setupShare builds a message quoting the total and
 * wires four share buttons to one ShareManager, which also receives WeChat results through
 * onEvent.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.utils.Legend;
import com.obtezo.toptutor.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.ChartEntry;
import unnamed.ChartHighlight;
import unnamed.PieChartData;
import unnamed.PieChartDataSet;
import unnamed.ShareInfo;
import unnamed.ShareManager;
import unnamed.Subscribe;
import unnamed.ToastUtils2;
import unnamed.WxResultEvent;

public class ResultOfReportActivity extends BackActionBarActivity {
    private static final String TAG = "ResultOfReportActivity *** ";
    private PieChart pieChart;

    private int total;
    private int incapable;
    private int capable;

    private ImageView starOne;
    private ImageView starTwo;
    private ImageView starThree;
    private ImageView starFour;
    private ImageView starFive;

    private ImageView closeButton;

    private String subject;
    private TextView subjectText;
    private TextView countText;
    private TextView resultText;

    private ImageView shareQqButton;
    private ImageView shareQzoneButton;
    private ImageView shareWeChatButton;
    private ImageView shareWeChatCircleButton;

    private ShareManager shareHelper;
    /**
     * Labels follow the order of the chart entries and colors: index 0 is the capable slice and
     * index 1 the incapable slice.
     */
    private String[] legendLabels = {"会", "不会"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();

        pieChart = (PieChart) findViewById(R.id.pieChart);
        starOne = (ImageView) findViewById(R.id.ivResultStarOne);
        starTwo = (ImageView) findViewById(R.id.ivResultStarTwo);
        starThree = (ImageView) findViewById(R.id.ivResultStarThree);
        starFour = (ImageView) findViewById(R.id.ivResultStarFour);
        starFive = (ImageView) findViewById(R.id.ivResultStarFive);
        countText = (TextView) findViewById(R.id.tvCount);
        subjectText = (TextView) findViewById(R.id.tvSubject);
        resultText = (TextView) findViewById(R.id.tvShowResult);
        pieChart = (PieChart) findViewById(R.id.pieChart);

        // getExtras is used without a null check, so the activity must be launched with extras;
        // missing int keys read as 0 and a missing SUBJECT reads as null.
        Bundle params = getIntent().getExtras();
        total = params.getInt("TOTAL");
        incapable = params.getInt("INCAPABLE");
        capable = params.getInt("CAPABLE");
        subject = params.getString("SUBJECT");

        countText.setText(total + "");
        subjectText.setText(subject + "练习");

        setupChart();
        setupShare();
        setupCloseButton();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_practice_result;
    }

    private void setupCloseButton() {
        closeButton = (ImageView) findViewById(R.id.closePannel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupChart() {
        pieChart.setHoleColorTransparent(true);
        pieChart.setDescription("");
        pieChart.setDrawYValues(false);
        pieChart.setDrawXValues(false);
        pieChart.setDrawCenterText(false);
        pieChart.setDrawHoleEnabled(true);

        pieChart.setUsePercentValues(false);

        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(true);
        pieChart.animateXY(1500, 1500);

        setupPieData();

        Legend legend = pieChart.getLegend();
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        legend.setTextColor(
                getResources().getColor(R.color.result_report_text_color)
        );
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(5f);
    }

    private void setupPieData() {
        ArrayList<ChartEntry> yValues = new ArrayList<>();
        ArrayList<String> xValues = new ArrayList<>();

        // Both counts are scaled by the same total, so the slice shares stay capable : incapable;
        // with total 10, capable 7 and incapable 3 the values are 70 and 30, drawn as 70% and 30%.
        yValues.add(new ChartEntry(capable * total, 0));
        yValues.add(new ChartEntry(incapable * total, 1));
        xValues.add(legendLabels[0 % legendLabels.length]);
        xValues.add(legendLabels[1 % legendLabels.length]);
        if (capable == 0 || incapable == 0) {
            pieChart.setDrawYValues(false);
        }
        PieChartDataSet dataSet = new PieChartDataSet(yValues, "");
        dataSet.setSliceSpace(1f);

        // Colors pair with entries by index: the capable color goes to entry 0 and the incapable
        // color to entry 1.
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.result_report_capable));
        colors.add(getResources().getColor(R.color.result_report_incapable));

        dataSet.setColors(colors);

        PieChartData data = new PieChartData(xValues, dataSet);

        pieChart.setData(data);
        pieChart.highlightValue((ChartHighlight) null);
        pieChart.invalidate();

        animateStars();
    }

    /**
     * Sets the praise text and returns the star count from capable / total: exactly 1 gives 5,
     * above 0.8 gives 4, above 0.6 gives 3, above 0.4 gives 2, and anything lower gives 1.
     * Example: 8 of 10 gives the double 0.8, which equals new BigDecimal(0.8), so compareTo
     * returns 0, not 1; it falls to the 0.6 branch with 3 stars and the percent text. total must
     * be non-zero, because 0/0 is NaN, a positive count over 0 is infinite, and the BigDecimal
     * double constructor throws NumberFormatException for both.
     */
    private int showResultMessage() {
        double percent = 1.0d * capable / (1.0d * total);
        AppLog.logWarning(TAG, "reality percent is " + percent);
        // new BigDecimal(double) keeps the exact binary value, as do the thresholds below, so each
        // comparison gives the same answer as comparing the doubles directly.
        BigDecimal percentageVal = new BigDecimal(percent);
        int starCount;
        if (percentageVal.compareTo(new BigDecimal(1.0)) == 0) {
            resultText.setText("好棒哦！");
            starCount = 5;
        } else if (percentageVal.compareTo(new BigDecimal(0.8)) == 1) {
            resultText.setText("不错哦！");
            starCount = 4;
        } else if (percentageVal.compareTo(new BigDecimal(0.6)) == 1) {
            resultText.setText(getPercentText() + "哦！继续努力！");
            starCount = 3;
        } else if (percentageVal.compareTo(new BigDecimal(0.4)) == 1) {
            resultText.setText(getPercentText() + "哦！继续努力！");
            starCount = 2;
        } else if (percentageVal.compareTo(new BigDecimal(0.2)) == 1) {
            resultText.setText(getPercentText() + "哦！继续努力！");
            starCount = 1;
        } else {
            resultText.setText("加油哦！");
            starCount = 1;
        }

        return starCount;
    }

    /**
     * Stars are listed in display order so star i gets offset 300·i; showResultMessage returns 1
     * to 5, which keeps every index inside this five-entry list.
     */
    private void animateStars() {
        List<View> stars = new ArrayList<>();
        stars.add(starOne);
        stars.add(starTwo);
        stars.add(starThree);
        stars.add(starFour);
        stars.add(starFive);

        int starCount = showResultMessage();

        for (int i = 0; i < starCount; i++) {
            animateStar(stars.get(i), i);
        }
    }

    /**
     * Makes the star visible, then plays the scale animation with an overshoot; the fifth star (i
     * = 4) starts 1200 ms after the first. Stars not passed here keep the visibility given by the
     * layout.
     */
    private void animateStar(View view, int i) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_anim_star);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(1000);
        anim.setStartOffset(300 * i);

        view.setVisibility(View.VISIBLE);

        view.startAnimation(anim);
    }

    /**
     * Formats capable / total as a percentage; raising the minimum fraction digits to 1 also
     * raises the maximum to 1, so 0.75 becomes 75.0% under an English locale.
     */
    private String getPercentText() {
        double percent = 1.0d * capable / (1.0d * total);
        NumberFormat percentInstance = NumberFormat.getPercentInstance();
        percentInstance.setMinimumFractionDigits(1);
        return percentInstance.format(percent);
    }

    /**
     * The share text includes total, so this must run after the extras are read, and the buttons
     * are wired only once shareHelper exists because their handlers call it.
     */
    private void setupShare() {
        shareQqButton = (ImageView) findViewById(R.id.ivQQ);
        shareQzoneButton = (ImageView) findViewById(R.id.ivQQZone);
        shareWeChatButton = (ImageView) findViewById(R.id.ivWeChat);
        shareWeChatCircleButton = (ImageView) findViewById(R.id.ivWeChatCircle);

        ShareInfo shareInfo = new ShareInfo.ShareInfoBuilder("http://m.quizapp.example/",
                "刷100新题，不如练10道错题！",
                "我刚用小题宝错题本练习了" + total + "道我的错题，老师再也不用担心我的学习了。")
                .setIconRes(R.drawable.review_report_share_icon)
                .build();

        shareHelper = new ShareManager(this, shareInfo, new ShareManager.ShareListener() {
            @Override
            public void onShareStarted(int type) {

            }

            // Only a successful share gives feedback, as a long toast; the start, failure and
            // cancel callbacks do nothing.
            @Override
            public void onShareSucceeded(int type) {
                ToastUtils2.showLong("分享成功");
            }

            @Override
            public void onShareFailed() {

            }

            @Override
            public void onShareCancelled() {

            }
        });

        setupShareListeners();
    }

    /**
     * QQ and Qzone both go through the QQ share object; the two WeChat buttons use the same WeChat
     * share object and differ only in the int passed to share.
     */
    private void setupShareListeners() {
        shareQqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareHelper.getQqShare().shareToQq();
            }
        });
        shareQzoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareHelper.getQqShare().shareToQzone();
            }
        });
        shareWeChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareHelper.getWeixinShare().share(0);
            }
        });
        shareWeChatCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareHelper.getWeixinShare().share(1);
            }
        });
    }

    /**
     * Hands each WxResultEvent delivered to this subscriber to the share manager; shareHelper is
     * set in onCreate, before any share can start.
     */
    @Subscribe
    public void onEvent(WxResultEvent event) {
        shareHelper.onEvent(event);
    }
}
