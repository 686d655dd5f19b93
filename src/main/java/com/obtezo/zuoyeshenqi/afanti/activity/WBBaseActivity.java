/*
 * Abstract base for whiteboard screens: it keeps the WhiteBoardController handed in through
 * setWhiteBoard and a connected flag, fixes two layout options, and leaves readiness, pause,
 * resume, open, enter, connection info and package reminders to subclasses. The numeric constants
 * are shared names for event codes and states used by those subclasses and their callers.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import unnamed.WhiteBoardController;

public abstract class WBBaseActivity extends BackActionBarActivity {

    public static final String QUESTION_IMAGE_KEY = "QuestionImage";
    public static final int EVENT_CODE_1 = 1;
    public static final int EVENT_CODE_2 = 2;
    public static final int EVENT_CODE_3 = 3;
    public static final int EVENT_CODE_4 = 4;
    public static final int EVENT_CODE_5 = 5;
    public static final int EVENT_CODE_6 = 6;
    public static final int EVENT_CODE_7 = 7;
    public static final int EVENT_CODE_8 = 8;
    public static final int EVENT_CODE_9 = 9;
    public static final int EVENT_CODE_10 = 10;
    public static final int EVENT_CODE_11 = 11;
    public static final int EVENT_CODE_12 = 12;
    public static final int EVENT_CODE_13 = 13;
    public static final int EVENT_CODE_14 = 14;
    public static final int EVENT_CODE_100 = 100;
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    /**
     * Null until setWhiteBoard is called, so subclasses must not use it earlier.
     */
    protected WhiteBoardController whiteBoard;
    /**
     * Volatile so a change made on one thread is seen by reads on other threads; it starts false
     * and nothing in this class sets it.
     */
    public volatile boolean connected = false;

    /**
     * 绑定白板
     *
     * @param whiteBoard 白板对象
     */
    public void setWhiteBoard(WhiteBoardController whiteBoard) {
        this.whiteBoard = whiteBoard;
    }

    @Override
    protected boolean useDefaultRootLayout() {
        // Fixed for every subclass: the default root layout is used and adaptation is off.
        return true;
    }

    @Override
    protected boolean useAdaptation() {
        return false;
    }

    public abstract boolean isWhiteBoardReady();

    public abstract void onWhiteBoardPause();

    public abstract void onWhiteBoardResume();

    public abstract void onWhiteBoardOpen();

    public abstract void onWhiteBoardEnter();

    public abstract WhiteBoardConnectInfo getConnectInfo();

    public abstract void onConnectInfo(WhiteBoardConnectInfo connectInfo);

    public abstract void handlePackageRemind(int code, WhiteBoardConnectInfo.PackageRemind packageRemind);
}
