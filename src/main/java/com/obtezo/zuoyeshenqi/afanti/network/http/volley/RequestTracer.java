/*
 * Builds analytics event names from an EXPLAIN constant's text plus a stage suffix and passes each
 * name to Analytics.startPageByName along with the caller's name provider. The four methods differ
 * only in the suffix they append: "_click" with a tag, "_begin", "_success" or "_failure".
 */
package com.obtezo.zuoyeshenqi.afanti.network.http.volley;

import unnamed.Analytics;
import unnamed.AnalyticsNameProvider;

public class RequestTracer{

    public enum EXPLAIN{
        SUBMIT("submit_answer"),
        RESPONSE("square_response"),
        SQUARE("refresh_square"),
        COACH("one_coach");

        private String explain = "";

        public String getExplain() {
            return explain;
        }

        private EXPLAIN(String explain) {
            this.explain = explain;
        }

    }

    public static void logClick(EXPLAIN type,AnalyticsNameProvider provider,String tag){
        // The tag follows a space, not an underscore, so a COACH click with tag "a" becomes
        // "one_coach_click a", and a null tag becomes the text "null".
        Analytics.startPageByName(type.getExplain() + "_click " + tag,provider);
    }

    public static void logBegin(EXPLAIN type,AnalyticsNameProvider provider){
        Analytics.startPageByName(type.getExplain() + "_begin",provider);
    }

    public static void logSuccess(EXPLAIN type,AnalyticsNameProvider provider){
        Analytics.startPageByName(type.getExplain() + "_success",provider);
    }

    public static void logFailure(EXPLAIN type,AnalyticsNameProvider provider){
        Analytics.startPageByName(type.getExplain() + "_failure",provider);
    }

}
