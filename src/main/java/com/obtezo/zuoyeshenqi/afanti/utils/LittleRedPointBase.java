package com.obtezo.zuoyeshenqi.afanti.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import unnamed.AppLog;
import unnamed.AppPreferences;

/**
 * Base for red-point badges. Every count change sends a local broadcast, and subclasses decide
 * visibility.
 */
public abstract class LittleRedPointBase {
    protected String spKey;
    protected boolean flagged;
    protected int redCount;


    protected Straterty strategy;

    public enum Straterty {
        // 点一下全部删除
        DELETE_AFTER_TOUCH_ALL,
        // 点进去就删除
        DELETE_AFTER_ENTER
    }

    public LittleRedPointBase(Straterty strategy) {
        this.strategy = strategy;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
        // The in-memory flag is always updated, but it is persisted and broadcast only on change.
        // The default is true, so a missing key with false is written.
        if (AppPreferences.getInstance().getBoolean(spKey, true) != flagged) {
            AppPreferences.getInstance().putBoolean(spKey, this.flagged).applyChanges();
            this.sendRedPointBroadcast();
        }
    }

    public void setRedsToMax() {
        redCount = 999;
        this.sendRedPointBroadcast();
    }

    public void setReds(int reds) {
        AppLog.logDebug("redpoint", "setReds:" + reds);
        redCount = reds;
        this.sendRedPointBroadcast();
    }

    public void incrementReds() {
        redCount += 1;
        this.sendRedPointBroadcast();
    }

    public void decrementReds() {
        AppLog.logDebug("redpoint", "before:" + spKey + ", reds:" + redCount);
        redCount -= 1;
        AppLog.logDebug("redpoint", "after :" + spKey + ", reds:" + redCount);
        this.sendRedPointBroadcast();
    }

    public void clearReds() {
        redCount = 0;
        this.sendRedPointBroadcast();
    }

    public void onLinked(LittleRedPointBase secondaryPoint) {}

    public void onRefresh() {}

    public void sendRedPointBroadcast() {
        // Only receivers registered with LocalBroadcastManager for this action get it. Receivers
        // registered system-wide do not.
        Intent intent = new Intent("com.obtezo.zuoyeshenqi.afanti.utils.redpoint");
        LocalBroadcastManager.getInstance(LeshangxueApplication.getGlobalContext()).sendBroadcast(intent);
    }


    public abstract boolean isVisible();
}
