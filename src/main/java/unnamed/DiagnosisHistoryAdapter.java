/*
 * Binds assessment report rows to a list view, showing grade and subject names from
 * EducationLabels and the creation time. Reports come from the constructor, are replaced by
 * setReports and are extended by appendReports. Tapping a row opens DiagnosisStatisticsActivity
 * with the report's URL and the filter flag off.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.DiagnosisStatisticsActivity;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo.ReportPojo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 测评报告 历史 适配器
 */

public class DiagnosisHistoryAdapter extends BaseAdapter {

    private Context context;

    private List<ReportPojo> reports;
    /**
     * Each instance has its own formatter, which shows month, day and time but no year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public DiagnosisHistoryAdapter(Context context, List<ReportPojo> reports) {
        this.context = context;
        this.reports = reports;
    }

    @Override
    public int getCount() {
        return reports != null ? reports.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getReportAt(position);
    }

    public ReportPojo getReportAt(int position) {
        // Null for a null list or for a position at or past the end.
        return reports != null && position < reports.size() ? reports.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiagnosisViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_diagnosis_history, null);

            holder = new DiagnosisViewHolder();
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
            holder.titleView = (TextView) convertView.findViewById(R.id.diagnosis_hisotry_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.diagnosis_hisotry_time);

            convertView.setTag(holder);
        }

        holder = (DiagnosisViewHolder) convertView.getTag();

        final ReportPojo report = getReportAt(position);
        if (report != null) {
            // The grade and subject names are separated by three spaces.
            holder.titleView.setText(EducationLabels.getGradeName(report.grade)
                    + "   " + EducationLabels.getSubjectName(report.subject));
            // create_time is in seconds; multiplying by 1000L makes the product a long, so large
            // timestamps are not cut to int range.
            String time = dateFormat.format(new Date(report.create_time * 1000L));
            holder.timeView.setText(time);

            // The listener is set again on every bind, so a recycled row always opens the report
            // it currently shows.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DiagnosisStatisticsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("TARGET_URL", report.report_url);
                    bundle.putBoolean("HAS_FILTER", false);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    class DiagnosisViewHolder {
        RelativeLayout itemLayout;
        TextView titleView;
        TextView timeView;
    }

    /**
     * A null list is accepted here; getCount then reports no rows.
     */
    public void setReports(List<ReportPojo> reports) {
        this.reports = reports;
        notifyDataSetChanged();
    }

    public void appendReports(List<ReportPojo> reports) {
        this.reports.addAll(reports);
        notifyDataSetChanged();
    }
}
