package com.obtezo.zuoyeshenqi.afanti.diagnosis;

import com.obtezo.zuoyeshenqi.afanti.activity.BaseBrowserActivity;

/**
 * Shows a diagnosis report page: the browser screen loading the report's TARGET_URL.
 */
public class DiagnosisStatisticsActivity extends BaseBrowserActivity {
}
