/*
 * Screen callbacks for the calling, waiting-for-teacher and connected states, plus a readiness
 * check.
 */
package unnamed;

public interface WhiteBoardController {

    void showCallingStatus();

    void showWaitingTeacher();

    void showConnected();

    void checkReadyState();

}
