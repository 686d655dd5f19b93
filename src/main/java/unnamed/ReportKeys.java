/*
 * Holds string keys for reporting; the three live timeout values end in an underscore and serve as
 * key prefixes.
 */
package unnamed;

public class ReportKeys {
    public static String adRefKey = "ad_ref";
    public static String liveJoinTimeoutPrefix = "live_join_time_out_";
    public static String liveLeaveTimeoutPrefix = "live_leave_time_out_";
    public static String livePlaybackJoinTimeoutPrefix ="live_play_back_join_time_out_";
}
