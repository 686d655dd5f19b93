/*
 * Turns whiteboard session milestones into analytics event names and passes each one to
 * EventTracker through record; track and recordEvent are plain aliases of record. Names join a
 * fixed prefix with the ids, so startWb(7) and startRecord(7) both log "wb_start_7", and
 * setTutorRecordId and setRecordId both log "wb_session_<id>".
 */
package unnamed;

/**
 * Records the steps of a whiteboard tutoring session as analytics events (EventTracker): the
 * screens log named steps, and the session start, restart and the current record are events too.
 */
public class StatisticsManager {
    private static final StatisticsManager instance = new StatisticsManager();

    public static StatisticsManager getInstance() {
        return instance;
    }

    public static void record(String name) {
        EventTracker.track(name);
    }

    public static void track(String name) {
        record(name);
    }

    public static void recordEvent(String name) {
        record(name);
    }

    public void setTutorRecordId(int tutorRecordId) {
        record("wb_session_" + tutorRecordId);
    }

    public void setRecordId(int recordId) {
        record("wb_session_" + recordId);
    }

    public void startWb(int tutorRecordId) {
        record("wb_start_" + tutorRecordId);
    }

    /**
     * The sessionId is joined by string concatenation, so restartWb(7, null) logs
     * "wb_restart_7_null".
     */
    public void restartWb(int tutorRecordId, Object sessionId) {
        record("wb_restart_" + tutorRecordId + "_" + sessionId);
    }

    public void startRecord(int recordId) {
        record("wb_start_" + recordId);
    }

    public void restartRecord(int recordId) {
        record("wb_restart_" + recordId);
    }
}
