/*
 * Turns each headset-plug broadcast into a speakerphone setting on the shared RTC manager.
 */
package com.obtezo.zuoyeshenqi.afanti.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AgoraRtcManager;

/**
 * Registered by the whiteboard screens for ACTION_HEADSET_PLUG: with a headset plugged in the
 * voice goes to it; without one, to the speaker.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The state extra is 1 when a headset is plugged in; a missing extra reads as 0, counts as
        // unplugged and turns the speaker on.
        boolean pluggedIn = intent.getIntExtra("state", 0) == 1;
        AgoraRtcManager.getInstance().setSpeakerphoneEnabled(!pluggedIn);
    }
}
