/*
 * Forwards the older screen's tracking calls to StatisticsManager: log goes to its static record,
 * while onStart and onReconnect go to the shared instance's whiteboard start and restart.
 */
package unnamed;

/**
 * Another name for StatisticsManager, kept for the older whiteboard screen.
 */
public class WhiteBoardTracker {
    private static final WhiteBoardTracker instance = new WhiteBoardTracker();

    public static WhiteBoardTracker getInstance() {
        return instance;
    }

    public static void log(String name) {
        StatisticsManager.record(name);
    }

    public void onStart(int tutorRecordId) {
        StatisticsManager.getInstance().startWb(tutorRecordId);
    }

    public void onReconnect(int tutorRecordId, Object sessionId) {
        StatisticsManager.getInstance().restartWb(tutorRecordId, sessionId);
    }
}
